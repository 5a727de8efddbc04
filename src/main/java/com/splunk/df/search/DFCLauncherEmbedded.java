/*
 * Starts the DFC compute job as a Spark application from inside the search process. The
 * constructor checks the cores and SPARK_HOME, writes the DFCParams JSON into the search's
 * dispatch directory, and passes that file's path as the only app argument. It sets executor and
 * driver resources on a SparkLauncher, ships the log config and, where needed, the TLS stores,
 * then adds jars chosen from dfs_packages.list before starting. A state listener calls the
 * caller's onFailure when Spark reports KILLED or FAILED, and finalize kills a started application
 * when the launcher object is collected.
 */
package com.splunk.df.search;

import com.splunk.df.security.DFSSecurityConstants;
import com.splunk.df.security.SSLConfig;
import com.splunk.df.util.DFSException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.apache.spark.launcher.SparkAppHandle;
import org.apache.spark.launcher.SparkLauncher;

public class DFCLauncherEmbedded implements DFSSearchConstants {
	final static Logger logger = Logger.getLogger(DFCLauncherEmbedded.class);

	/**
	 * The system property wins. When it is absent, the constructor falls back to the environment
	 * variable and stores the result in this static field, where later instances reuse it.
	 */
	final static String splunkHome = System.getenv("SPLUNK_HOME");
	static String sparkHome = System.getProperty("SPARK_HOME");

	private SparkAppHandle dfcHandle;
	private SparkLauncher launcher;

	public DFCLauncherEmbedded(int dfcCoresPerExecutor, int dfcNumExecutors, int dfcExecutorMemMbs,
			int dfcDriverMemMbs, int dfcDriverCores, String computeMasterUrl, String dfcMainClass,
			String dfsJar, DFCParams dfcParams, Runnable onFailure) {

		if (dfcCoresPerExecutor < 1) {
			throw new RuntimeException(String.format("Invalid cores per executor: %d", dfcCoresPerExecutor));
		}
		
		if (sparkHome == null) {
			sparkHome = System.getenv("SPARK_HOME");
		}

		if (sparkHome == null) {
			throw new RuntimeException(String.format("SPARK_HOME is not set, pls check server.conf"));
		}

		// The executor path is relative while the driver path is absolute under SPLUNK_HOME, and
		// both are passed to their JVMs as the DISPATCH_DIR system property.
		String executorLogDir = Paths.get("..", "..", dfcParams.getSid()).toString();
		String driverLogDir = Paths.get(System.getenv("SPLUNK_HOME"), "var", "run", "splunk", "dispatch", dfcParams.getSid()).toString();

		if (!new File(sparkHome).exists()) {
			throw new DFSException(logger, "SPARK_HOME is set incorrectly - " + sparkHome);
		}
		
		// Executors start at three quarters of their maximum heap: 4096 MB gives -Xms3072m, and
		// the cast drops any fraction.
		int executorStartMemMbs = (int)(dfcExecutorMemMbs*0.75);
		logger.info(String.format("executor start mem size in mbs: %d", executorStartMemMbs));
		
		logger.info("Using SPARK_HOME=" + sparkHome);

		try {
			String fileName = dfcParams.getSid() + "_dfc_args.txt";
			String filePath = Paths.get(splunkHome, "var", "run", "splunk", "dispatch", dfcParams.getSid(),
					fileName).toString();
			File argsFile = new File(filePath);
			// createNewFile leaves an existing file in place and the PrintWriter then truncates
			// it, so the file holds only the current JSON. A missing dispatch directory raises an
			// IOException that surfaces as a DFSException.
			argsFile.createNewFile();
			PrintWriter pw = new PrintWriter(argsFile);
			pw.println(dfcParams.toJson());
			pw.close();

			// spark.cores.max is the product of cores per executor and number of executors, so 4
			// and 3 give 12, which caps the total cores the app takes.
			launcher = new SparkLauncher().setMainClass(dfcMainClass).setSparkHome(sparkHome)
					.setMaster(computeMasterUrl)
					.setConf("spark.cores.max", String.valueOf(dfcCoresPerExecutor * dfcNumExecutors))
					.setConf("spark.executor.cores", String.valueOf(dfcCoresPerExecutor))
					.setConf("spark.executor.memory", String.format("%dm", dfcExecutorMemMbs))
					.setConf("spark.driver.memory", String.format("%dm", dfcDriverMemMbs))
					.setConf("spark.driver.userClassPathFirst", String.valueOf(true))
					.setConf("spark.driver.cores", String.valueOf(dfcDriverCores))
					.setConf("spark.driver.extraJavaOptions", String.format("-XX:+CMSClassUnloadingEnabled -D%s=%s", 
							"DISPATCH_DIR", driverLogDir)) 
					.setConf("spark.executor.extraJavaOptions", String.format("-Xms%dm -D%s=%s", 
							executorStartMemMbs, "DISPATCH_DIR", executorLogDir)) 
					.setConf("spark.executorEnv.DFS_SEARCH_LOG_CONFIG_ENABLED", String.valueOf(true))  
					.setVerbose(false).addAppArgs(filePath);
		} catch (Exception e) {
			logger.error(String.format("Error launching DFC: %s", e.getMessage()), e);
			throw new DFSException(String.format("Could not launch DFC: %s", e.getMessage()));
		}

		// The log4j config must be available to the compute engine
		launcher.addFile(Paths.get(System.getenv("SPLUNK_HOME"), "etc", "log-dfs-search.cfg").toString());

		// If required copy over the certificates to the compute engine
		SSLConfig sslConfig = SSLConfig.getInstance();
		// Stores are shipped only when TLS is on and neither Spark's own security settings nor
		// per-node certificates are in use. Overridden paths must each be set and point to an
		// existing regular file, or a DFSException is thrown, while the default paths are shipped
		// without checks.
		if (sslConfig.isTlsEnabled() && !sslConfig.isUseSparkSecurityConfigs()
				&& !sslConfig.isUseNodeSpecificCertificates()) {
			if (sslConfig.isOverrideDefaultCertificate()) {
				if (sslConfig.getDFSKeystorePath() == null) {
					logger.error("DFS keystore needs to be configured properly");
					throw new DFSException("Invalid DFS keystore path");
				}

				File ksFile = new File(sslConfig.getDFSKeystorePath());
				if (!(ksFile.exists() && ksFile.isFile())) {
					logger.error("DFS keystore needs to be configured properly");
					throw new DFSException("Invalid DFS keystore path");
				}

				if (sslConfig.getDFSTruststorePath() == null) {
					logger.error("DFS truststore needs to be configured properly");
					throw new DFSException("Invalid DFS truststore path");
				}

				File tsFile = new File(sslConfig.getDFSTruststorePath());
				if (!(tsFile.exists() && tsFile.isFile())) {
					logger.error("DFS truststore needs to be configured properly");
					throw new DFSException("Invalid DFS truststore path");
				}

				launcher.addFile(sslConfig.getDFSKeystorePath());
				launcher.addFile(sslConfig.getDFSTruststorePath());
			} else {
				launcher.addFile(DFSSecurityConstants.DEFAULT_KEYSTORE_PATH);
				launcher.addFile(DFSSecurityConstants.DEFAULT_TRUSTSTORE_PATH);
			}
		}
		
		logger.info(String.format("DFC instance started: cores per executor: %d, "
				+ "executor memory mbs: %s, driver memory mbs: %s, driver cores: %d, total executor cores: %d, num executors: %d", 
				dfcCoresPerExecutor, dfcExecutorMemMbs, dfcDriverMemMbs, dfcDriverCores, 
				dfcCoresPerExecutor * dfcNumExecutors, dfcNumExecutors));

		try {
			logger.debug("Get the main app resource and all the jar files to be "
					+ "submitted with the application.");

			setupLauncherJars(splunkHome);
			// The listener runs on every state change, and KILLED or FAILED triggers onFailure.
			// Any exception during jar setup or start is rethrown wrapped in a RuntimeException.
			dfcHandle = launcher.startApplication(new SparkAppHandle.Listener() {
				@Override
				public void infoChanged(SparkAppHandle hdl) {
					logger.info(String.format("DFC launch info changed: %s", hdl.toString()));
				}

				@Override
				public void stateChanged(SparkAppHandle hdl) {
					SparkAppHandle.State state = hdl.getState();
					logger.info(String.format("DFC launch state changed: %s", state.name()));
					if (state.equals(SparkAppHandle.State.KILLED) || state.equals(SparkAppHandle.State.FAILED)) {
						logger.error(
								String.format("DFC could not be started, state reported: %s", state.toString()));
						onFailure.run();
					}
				}
			});
		} catch (Throwable t) {
			logger.error(String.format("Error launching dfc instance: %s", t.getMessage()));
			throw new RuntimeException(t);
		}
	}

	@Override
	public void finalize() {
		try {
			if (dfcHandle != null) {
				dfcHandle.kill();
				logger.error(String.format(
						"Killed DFC process since DFC launcher is getting garbage collected, launcher: %s",
						launcher));
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Reads the jar list from dfs_packages.list and adds the existing jars that
	 * match the whitelisted patterns to the SparkLauncher.
	 * 
	 * @param splunkHome
	 * @throws IOException
	 */
	private void setupLauncherJars(final String splunkHome) throws IOException {

		// Check each listed file under splunk home, whitelisted jars are added
		try {
			// Each line is a path relative to splunkHome, and only entries that exist as regular
			// files and end with "jar" are considered.
			Stream<String> stream = Files.lines(Paths.get(splunkHome, "bin", "jars", "dfs_packages.list"));
			stream.forEach(p -> {
				Path path = Paths.get(splunkHome, p);
				if (Files.isRegularFile(path) && p.endsWith("jar")) {
					addWhiteListedJars(path);
				}
			});
			stream.close();
		} catch (IOException e) {
			logger.error(String.format("Error while loading jars from dfs_packages.list: %s", e.getMessage()));
			throw e;
		}
	}

	private void addWhiteListedJars(Path filePath) {
		String[] whiteListedPatterns = { "^bcpkix-jdk15on(.*)", "^bcprov-jdk15on(.*)", "^commons-ast(.*)",
				"^commons-csv(.*)", "^splunk(.*)", "^t-digest(.*)", "^json-20180130(.*)","antlr4-runtime-4.7.jar","antlr-runtime-3.4.jar","antlr-2.7.7.jar",
				"^guava-(.*)" };
		String filename = filePath.getFileName().toString();

		if (filename.startsWith("dfs")) {
			// A jar whose name starts with "dfs" becomes the main app resource instead of a
			// library jar; if several do, the last one listed wins.
			launcher.setAppResource(filePath.toString());
			logger.info(String.format("DFC app resource to be used: %s", filename));
			return;
		}

		// Pattern.matches needs the whole file name to match, so the leading ^ adds nothing. The
		// first matching pattern adds the jar and ends the search, and names that match no pattern
		// are skipped.
		for (String pattern : whiteListedPatterns) {
			if (Pattern.matches(pattern, filename)) {
				launcher.addJar(filePath.toString());
				logger.debug("Included jar: " + filename);
				return;
			}
		}
		logger.debug(String.format("[skip] filename: %s", filename));
	}
}
