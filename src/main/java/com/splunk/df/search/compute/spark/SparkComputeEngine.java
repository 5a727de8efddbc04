/*
 * Executes search command trees on Spark by handing each query's starting command to a Transformer
 * from a registry kept in the shared ComputeEngineContext. setContext must run first. It reads
 * cluster sizing values from the context and stores a SparkExecutionHints built from them back
 * into it. It also takes the JavaSparkContext from the context, rejects unsupported Spark versions
 * and fills the transformer registry. executeBatchSearch then gives the chosen transformer a
 * SparkDistributedDataset (given or freshly empty), the query and the context, and returns the
 * dataset it produces.
 */
package com.splunk.df.search.compute.spark;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.visitors.SplFormatter;
import com.splunk.df.search.compute.ComputeEngine;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.Transformer;
import com.splunk.df.search.compute.TransformerRegistry;

import org.apache.log4j.Logger;
import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.scheduler.SparkListener;
import org.apache.spark.scheduler.SparkListenerApplicationEnd;
import org.apache.spark.scheduler.SparkListenerApplicationStart;
import org.apache.spark.scheduler.SparkListenerBlockManagerAdded;
import org.apache.spark.scheduler.SparkListenerBlockManagerRemoved;
import org.apache.spark.scheduler.SparkListenerBlockUpdated;
import org.apache.spark.scheduler.SparkListenerEnvironmentUpdate;
import org.apache.spark.scheduler.SparkListenerExecutorAdded;
import org.apache.spark.scheduler.SparkListenerExecutorMetricsUpdate;
import org.apache.spark.scheduler.SparkListenerExecutorRemoved;
import org.apache.spark.scheduler.SparkListenerJobEnd;
import org.apache.spark.scheduler.SparkListenerJobStart;
import org.apache.spark.scheduler.SparkListenerStageCompleted;
import org.apache.spark.scheduler.SparkListenerStageSubmitted;
import org.apache.spark.scheduler.SparkListenerTaskEnd;
import org.apache.spark.scheduler.SparkListenerTaskGettingResult;
import org.apache.spark.scheduler.SparkListenerTaskStart;
import org.apache.spark.scheduler.SparkListenerUnpersistRDD;

public class SparkComputeEngine implements ComputeEngine, SparkComputeEngineConstants {

	/**
	 * Static so the anonymous listener in the static registerExecutionListener can log through it.
	 */
	static final Logger logger = Logger.getLogger(SparkComputeEngine.class);

	/**
	 * Both stay null until setContext runs; close, isClosed, emptyDataset and both
	 * executeBatchSearch overloads dereference them and throw NullPointerException before that.
	 */
	private JavaSparkContext jsc;
	private ComputeEngineContext ctx;

	
	/**
	 * Reuses the registry already stored under the key executeBatchSearch reads, or creates and
	 * stores one, then registers fifteen transformers keyed by command name, including "unknown"
	 * and "noop". Each is instantiated here by reflection, so one class that fails to load aborts
	 * the whole registration and with it setContext.
	 */
	private static void registerTransformers(ComputeEngineContext ctx) {
		TransformerRegistry tr = (TransformerRegistry) ctx.get("dfs.dataset.transformer.registry");
		if (tr == null) {
			tr = new TransformerRegistry();
			ctx.addContext("dfs.dataset.transformer.registry", tr);
		}
		tr.registerTransformer("stats",
				createTransformer(ctx, "com.splunk.df.search.compute.transformers.StatsTransformer"));
		tr.registerTransformer("sort", createTransformer(ctx, "com.splunk.df.search.compute.transformers.SortTransformer"));
		tr.registerTransformer("head", createTransformer(ctx, "com.splunk.df.search.compute.transformers.HeadTransformer"));
		tr.registerTransformer("join", createTransformer(ctx, "com.splunk.df.search.compute.transformers.JoinTransformer"));
		tr.registerTransformer("fields",
				createTransformer(ctx, "com.splunk.df.search.compute.transformers.FieldsTransformer"));
		tr.registerTransformer("reverse",
				createTransformer(ctx, "com.splunk.df.search.compute.transformers.ReverseTransformer"));
		tr.registerTransformer("table",
				createTransformer(ctx, "com.splunk.df.search.compute.transformers.TableTransformer"));
		tr.registerTransformer("tail", createTransformer(ctx, "com.splunk.df.search.compute.transformers.TailTransformer"));
		tr.registerTransformer("unknown",
				createTransformer(ctx, "com.splunk.df.search.compute.transformers.ExternalTransformerImpl"));
		tr.registerTransformer("union",	createTransformer(ctx, "com.splunk.df.search.compute.transformers.UnionTransformer"));
		tr.registerTransformer("dedup",	createTransformer(ctx, "com.splunk.df.search.compute.transformers.DedupTransformer"));
		tr.registerTransformer("noop",	createTransformer(ctx, "com.splunk.df.search.compute.transformers.NoopTransformer"));
		tr.registerTransformer("rename",	createTransformer(ctx, "com.splunk.df.search.compute.transformers.RenameTransformer"));
		tr.registerTransformer("where",	createTransformer(ctx, "com.splunk.df.search.compute.transformers.WhereTransformer"));
		tr.registerTransformer("eval",	createTransformer(ctx, "com.splunk.df.search.compute.transformers.EvalTransformer"));
	}

	/**
	 * Class.newInstance needs an accessible no-argument constructor; a missing class, a failing
	 * constructor or a class that is not a Transformer all surface as one RuntimeException
	 * wrapping the cause.
	 */
	private static Transformer createTransformer(ComputeEngineContext ctx, String clazz) {
		try {
			Transformer transformer = (Transformer) (Class.forName(clazz).newInstance());
			logger.debug("Created transformer: " + clazz);
			return transformer;
		} catch (Throwable t) {
			logger.error("Could not create trasformer: " + clazz, t);
			throw new RuntimeException("could not create distributed dataset transformer", t);
		}
	}

	@Override
	public void close() {
		logger.debug("Closing spark compute engine");
		jsc.close();
	}

	@Override
	public DistributedDataset executeBatchSearch(DistributedDataset dd, CommandNode query) {

		String cmdName = query.getCommandName();

		logger.debug("Executing batch search with starting command name: " + cmdName);

		// get starter transformer
		Transformer t = ((TransformerRegistry) ctx.get("dfs.dataset.transformer.registry")).getTransformer(query);

		// getTransformer receives the whole query node, not only the logged name; null means
		// nothing matched, and the search fails instead of returning the input unchanged.
		if (t == null) {
			logger.error("Could not find transformer for command: " + cmdName);
			throw new RuntimeException("could not find transformer for command: " + cmdName);
		}

		logger.debug("Found transformer: " + t.name());

		// The starting transformer gets true as its third argument and the shared context, which
		// also carries the execution hints set up in setContext.
		return t.transform(dd, query, true, ctx);
	}

	@Override
	public void setContext(ComputeEngineContext ctx) {
		this.ctx = ctx;
		// Each of these four keys must be present and hold an Integer: Integer.class.cast passes
		// null through and unboxing then throws NullPointerException, while any other type throws
		// ClassCastException.
		int dfcExecutorMemMbs = Integer.class.cast(ctx.get("executor.memory.mbs"));
		int dfcDriverMemMbs = Integer.class.cast(ctx.get("driver.memory.mbs"));
		int numCores = Integer.class.cast(ctx.get("numCores"));
		int coresPerExecutor = Integer.class.cast(ctx.get("cores.per.executor"));
		// Optional, but the stored or default value must be a Long, so an Integer under this key
		// fails the cast.
		long maxReducePartitionSize = Long.class
				.cast(ctx.getOrDefault("MAX_REDUCE_PARTITION_SIZE", DEFAULT_MAX_REDUCE_PARTITION_SIZE));
		SparkExecutionHints seh = new SparkExecutionHints(dfcExecutorMemMbs, dfcDriverMemMbs, numCores, coresPerExecutor,
				maxReducePartitionSize);
		// Stored in the shared context so any code that receives ctx can size partitions from it.
		ctx.addContext("execution.hints", seh);
		jsc = (JavaSparkContext) ctx.get(SDE_JAVA_SPARK_CONTEXT);
		// The version check runs before registration, so an unsupported Spark throws here with ctx
		// and jsc already assigned but no transformers registered by this call.
		checkVersion(jsc);
		registerTransformers(ctx);
		logger.debug("Registered all transformers");
	}

	/**
	 * Attaches a listener that logs job start and end and stage submission and completion at debug
	 * level; every other callback is an empty override.
	 */
	private static void registerExecutionListener(SparkContext sc) {
		sc.addSparkListener(new SparkListener() {

			@Override
			public void onApplicationEnd(SparkListenerApplicationEnd event) {
			}

			@Override
			public void onApplicationStart(SparkListenerApplicationStart event) {
			}

			@Override
			public void onBlockManagerAdded(SparkListenerBlockManagerAdded event) {
			}

			@Override
			public void onBlockManagerRemoved(SparkListenerBlockManagerRemoved event) {
			}

			@Override
			public void onBlockUpdated(SparkListenerBlockUpdated event) {
			}

			@Override
			public void onEnvironmentUpdate(SparkListenerEnvironmentUpdate event) {
			}

			@Override
			public void onExecutorAdded(SparkListenerExecutorAdded event) {
			}

			@Override
			public void onExecutorMetricsUpdate(SparkListenerExecutorMetricsUpdate event) {
			}

			@Override
			public void onExecutorRemoved(SparkListenerExecutorRemoved event) {
			}

			@Override
			public void onJobEnd(SparkListenerJobEnd event) {
				logger.debug(
						String.format("Spark job ended: id: %d, details: %s", event.jobId(), event.toString()));
			}

			@Override
			public void onJobStart(SparkListenerJobStart event) {
				logger.debug(
						String.format("Spark job started: id: %d, details: %s", event.jobId(), event.toString()));

			}

			@Override
			public void onStageCompleted(SparkListenerStageCompleted event) {
				logger.debug(String.format("Spark job stage completed: stage id: %d, stage name: %s, num tasks: %d, status: %s",
						event.stageInfo().stageId(), event.stageInfo().name(), event.stageInfo().numTasks(),
						event.stageInfo().getStatusString()));
			}

			@Override
			public void onStageSubmitted(SparkListenerStageSubmitted event) {
				// stageInfo().details() holds a call-site stack trace for the stage, hence the
				// banner saying it is not an error.
				logger.debug(
						String.format("Spark job stage submitted: stage id: %d, stage name: %s, num tasks: %d, properties: %s, stage info details: \nTHIS IS NOT AN ERROR, IT IS A STACK TRACE OF THE DAG-NODE BEING EXECUTED AS PART OF THIS STAGE!!!!! >>>>>\n%s\n<<<<<",
								event.stageInfo().stageId(), event.stageInfo().name(), event.stageInfo().numTasks(),
								event.properties().toString(), event.stageInfo().details()));
			}

			@Override
			public void onTaskEnd(SparkListenerTaskEnd event) {
			}

			@Override
			public void onTaskGettingResult(SparkListenerTaskGettingResult event) {
			}

			@Override
			public void onTaskStart(SparkListenerTaskStart event) {
			}

			@Override
			public void onUnpersistRDD(SparkListenerUnpersistRDD event) {
			}
		});
	}

	/**
	 * Requires an exact case-insensitive match of the running version against a trimmed
	 * supportedVersions entry: "2.3.0" passes, while "2.3.1" or "2.3" throws.
	 */
	private static void checkVersion(JavaSparkContext jsc) {
		String version = jsc.version();
		for (int i = 0; i < supportedVersions.length; i++) {
			String ver = supportedVersions[i];
			if (ver.trim().equalsIgnoreCase(version))
				return;
		}
		throw new RuntimeException(String.format("Unsupported spark core version: %s", version));
	}

	@Override
	public DistributedDataset emptyDataset() {
		// Each call builds a new dataset bound to the shared context and Spark context.
		return new SparkDistributedDataset(ctx, jsc);
	}

	@Override
	public DistributedDataset executeBatchSearch(CommandNode query) {
		// SplFormatter renders the query to text only for this log line; execution then starts
		// from a fresh empty dataset.
		logger.info(
				String.format("Spark compute engine: executing batch search with query: %s", query.accept(new SplFormatter())));
		DistributedDataset dd = new SparkDistributedDataset(ctx, jsc);
		return executeBatchSearch(dd, query);
	}

	@Override
	public void finalize() {
		// Runs only when the garbage collector finalizes the object and just logs; it does not
		// close the Spark context.
		logger.debug(String.format("Compute engine objct is destroyed"));
	}

	@Override
	public boolean isClosed() {
		// Reports whether the underlying SparkContext is stopped, which becomes true once close()
		// stops it through jsc.close().
		return jsc.sc().isStopped();
	}
}
