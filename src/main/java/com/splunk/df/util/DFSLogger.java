/*
 * Configures log4j once, on class load, from the first log-dfs-search.cfg source that applies. The
 * first source is the Spark-distributed copy, when the environment flag is true and the file
 * exists. Next comes the etc folder under the home variable, when that variable is set, then the
 * classpath resource. getLogger returns plain log4j loggers, but calling it first forces this
 * setup to run.
 */
package com.splunk.df.util;

import java.io.File;
import java.net.URL;
import java.nio.file.Paths;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.spark.SparkFiles;

public class DFSLogger {
	static DFSLogger logger = new DFSLogger();
	
	static {
		// Reset configs
		LogManager.resetConfiguration();
		
		String logCfg;
		// log-dfs-search.cfg distributed through SparkFiles
		if (Boolean.parseBoolean(System.getenv("DFS_SEARCH_LOG_CONFIG_ENABLED")) && (new File(SparkFiles.get("log-dfs-search.cfg"))).exists() ) {
			logCfg = Paths.get(SparkFiles.get("log-dfs-search.cfg")).toString();
			
			// Use configuration in log-dfs-search.cfg
			PropertyConfigurator.configure(logCfg);
		// SPLUNK_HOME/etc/log-dfs-search.cfg
		} else if ( System.getenv("SPLUNK_HOME") != null && !System.getenv("SPLUNK_HOME").isEmpty() ) {
			// This path is chosen from the variable alone, without checking that the file exists.
			logCfg = Paths.get(System.getenv("SPLUNK_HOME"), "etc", "log-dfs-search.cfg").toString();
			
			// Use configuration in SPLUNK_HOME/etc/log-dfs-search.cfg
			PropertyConfigurator.configure(logCfg);
		// Anywhere else: configuration from the classpath
		} else {
			ClassLoader loader = DFSLogger.class.getClassLoader();
			URL url = loader.getResource("log-dfs-search.cfg");
			
			
			// If the resource is absent, url is null and the toString call below throws during
			// class initialization.
			PropertyConfigurator.configure(url);
			
			logCfg = url.toString();
		}
		
		Logger.getLogger(DFSLogger.class).debug("Using logger " + logCfg);

	}
	public static Logger getLogger(Class clazz) {
		return Logger.getLogger(clazz);
	}
}
