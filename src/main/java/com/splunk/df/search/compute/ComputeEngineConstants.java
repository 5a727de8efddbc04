package com.splunk.df.search.compute;

import com.splunk.df.search.DFSSearchConstants;
import com.splunk.df.search.compute.SearchResult.FieldMeta;

/**
 * 
 * High level constants pertinent to execution of a search in a compute engine
 * 
 *
 */
public interface ComputeEngineConstants extends DFSSearchConstants  {
	/**
	 * Only SPARK can be built by ComputeEngineFactory; FLINK and OTHER make it throw.
	 */
	public static enum EngineType {SPARK, FLINK, OTHER};
	
	// some default for memory allotted to executor
	public static final double DEFAULT_EXECUTOR_MEMORY_MBS = 12288;
	/**
	 * 4*1024 gives 4096 MB, a third of the 12288 MB executor default above.
	 */
	public static final double DEFAULT_DRIVER_MEMORY_MBS = 4*1024;
	
	// some high-level keys into the compute engine
	public static final String DFC_EXECUTOR_MEMORY_MBS = "executor.memory.mbs";
	public static final String DFC_DRIVER_MEMORY_MBS = "driver.memory.mbs";
	public static final String EXECUTION_HINTS = "execution.hints";
	
	public static final String SPARK_APPNAME = "SplunkScalableDataComputeInfrastructure"; // hardcoded for spark app name
	/**
	 * Loaded by name through reflection in ComputeEngineFactory, so renaming or moving that class
	 * breaks engine creation without a compile error.
	 */
	public static final String SPARK_COMPUTE_ENGINE_CLASS = "com.splunk.df.search.compute.spark.SparkComputeEngine";
	
	// transformer registry
	public static final String TRANSFORMER_REGISTRY = "dfs.dataset.transformer.registry";
	
	// head imposed limit
	public static final String HEAD_IMPOSED_LIMIT = "headImposedLimit";
	/**
	 * 100000 rows is the head limit used when MAX_HEAD_LIMIT is not set.
	 */
	public static final int DEFAULT_MAX_HEAD_LIMIT = 100000;
	public static final String MAX_HEAD_LIMIT = "MAX_HEAD_LIMIT";
	
	// the index_name field
	public final static FieldMeta INDEX_FIELD_NAME = SearchResult.FieldMeta.newFieldMeta("index");

	// the supported transformations
	public static final String SPLUNK_FIELDS_CMD = "fields";
	public static final String SPLUNK_HEAD_CMD = "head";
	public static final String SPLUNK_JOIN_CMD = "join";
	public static final String SPLUNK_REVERSE_CMD = "reverse";
	public static final String SPLUNK_STATS_CMD = "stats";
	public static final String SPLUNK_SORT_CMD = "sort";
	public static final String SPLUNK_TABLE_CMD = "table";
	public static final String SPLUNK_TAIL_CMD = "tail";
	public static final String SPLUNK_UNION_CMD = "union";
	public static final String SPLUNK_DEDUP_CMD = "dedup";
	public static final String SPLUNK_RENAME_CMD = "rename";
	public static final String SPLUNK_WHERE_CMD = "where";
	public static final String SPLUNK_NOOP_CMD = "noop";
	public static final String SPLUNK_EVAL_CMD = "eval";

	public static final FieldMeta BUCKET_NAME = SearchResult.FieldMeta.newFieldMeta("bucket");
	
	public static final String SPLUNK_UNKNOWN_CMD = "unknown";

	/**
	 * Placeholder for an unknown value and a delimiter for joining fields; both are chosen to be
	 * unlikely inside real data, since a match would corrupt parsing.
	 */
	public static final String UNKNOWN_FIELD_VALUE = "{UKNOWN_FIELD_VALUE}";
	public static final String FIELD_DELIM = "{$$$}";

	// external command metdata registry
	public static final String EXTERNAL_COMMAND_METADATA_REGISTRY = "externalCommandMetdataRegistry";

	// the supported transformations  (values are class names)
	public static final String SPLUNK_EXTERNAL_CMD_TRANSFOMER = "com.splunk.df.search.compute.transformers.ExternalTransformerImpl";
	/**
	 * Fully qualified class names, which must match the transformer classes exactly because they
	 * are kept as strings rather than class references.
	 */
	public static final String SPLUNK_FIELDS_CMD_TRANSFORMER = "com.splunk.df.search.compute.transformers.FieldsTransformer";
	public static final String SPLUNK_HEAD_CMD_TRANSFORMER = "com.splunk.df.search.compute.transformers.HeadTransformer";
	public static final String SPLUNK_JOIN_CMD_TRANSFORMER = "com.splunk.df.search.compute.transformers.JoinTransformer";
	public static final String SPLUNK_REVERSE_CMD_TRANSFORMER = "com.splunk.df.search.compute.transformers.ReverseTransformer";
	public static final String SPLUNK_STATS_CMD_TRANSFORMER = "com.splunk.df.search.compute.transformers.StatsTransformer";
	public static final String SPLUNK_SORT_CMD_TRANSFORMER = "com.splunk.df.search.compute.transformers.SortTransformer";
	public static final String SPLUNK_TABLE_CMD_TRANSFORMER = "com.splunk.df.search.compute.transformers.TableTransformer";
	public static final String SPLUNK_TAIL_CMD_TRANSFORMER = "com.splunk.df.search.compute.transformers.TailTransformer";
	public static final String SPLUNK_UNION_CMD_TRANSFORMER = "com.splunk.df.search.compute.transformers.UnionTransformer";
	public static final String SPLUNK_DEDUP_CMD_TRANSFOMER = "com.splunk.df.search.compute.transformers.DedupTransformer";
	public static final String SPLUNK_RENAME_CMD_TRANSFORMER = "com.splunk.df.search.compute.transformers.RenameTransformer";
	public static final String SPLUNK_WHERE_CMD_TRANSFORMER = "com.splunk.df.search.compute.transformers.WhereTransformer";
	public static final String SPLUNK_NOOP_CMD_TRANSFORMER = "com.splunk.df.search.compute.transformers.NoopTransformer";
	public static final String SPLUNK_EVAL_CMD_TRANSFORMER = "com.splunk.df.search.compute.transformers.EvalTransformer";

	// command/transformer names
	public static final String FIELDS_TRANSFORMER = "FieldsTransformer";
	public static final String HEAD_TRANSFORMER = "HeadTransformer";
	public static final String JOIN_TRANSFORMER = "JoinTransformer";
	public static final String REVERSE_TRANSFORMER = "ReverseTransformer";
	public static final String SEARCH_TRANSFORMER = "SearchTransformer";
	public static final String SORT_TRANSFORMER = "SortTransformer";
	public static final String STATS_TRANSFORMER = "StatsTransformer";
	public static final String TABLE_TRANSFORMER = "TableTransformer";
	public static final String TAIL_TRANSFORMER = "TailTransformer";
	public static final String UNION_TRANSFORMER = "UnionTransformer";
	public static final String WHERE_TRANSFORMER = "WhereTransformer";
	public static final String RENAME_TRANSFORMER = "RenameTransformer";
	public static final String NOOP_TRANSFORMER = "NoopTransformer";
	public static final String NSP_TRANSFORMER = "NSPTransformer";
	public static final String SPLUNK_RDIN_TRANSFORMER = "RdinTransformer";
	public static final String SPLUNK_REST_TRANSFORMER = "SplunkRestTransformer";
	public static final String EXTERNAL_TRANSFORMER = "ExternalTransformer";
	public static final String DEDUP_TRANSFORMER = "DedupTransformer";
	public static final String FSH_TRANSFORMER = "fshTransformer";

	// prestats related constants
	public static final String PRESTATS_PREFIX = "psrsvd_";
	/**
	 * Prestats fields all share the "psrsvd_" prefix, so this one reads "psrsvd_gc"; a changed
	 * prefix renames every field built from it.
	 */
	public static final String PRESTATS_COUNT_FIELD = PRESTATS_PREFIX + "gc";
	public static final String COUNT_FIELD = "count";
	/**
	 * Per-field prefixes are built by plain concatenation, e.g. "psrsvd_ct_" followed by a field
	 * name; each two-letter code has to stay distinct from its siblings, or two aggregates would
	 * write the same field.
	 */
	public static final String PRESTATS_FIELD_COUNT_PREFIX = PRESTATS_PREFIX + "ct_";
	public static final String PRESTATS_FIELD_VALID_COUNT_PREFIX = PRESTATS_PREFIX + "nc_";
	public static final String PRESTATS_FIELD_EARLIEST_PREFIX = PRESTATS_PREFIX + "et_";
	public static final String PRESTATS_FIELD_FIRST_PREFIX = PRESTATS_PREFIX + "fi_";
	public static final String PRESTATS_FIELD_LAST_PREFIX = PRESTATS_PREFIX + "la_";
	public static final String PRESTATS_FIELD_LIST_PREFIX = PRESTATS_PREFIX + "li_";
	public static final String PRESTATS_FIELD_LATEST_PREFIX = PRESTATS_PREFIX + "lt_";
	public static final String PRESTATS_FIELD_MIN_PREFIX = PRESTATS_PREFIX + "nn_";
	/**
	 * Min and max each come in two kinds, numeric ("nn_", "nx_") and string ("sn_", "sx_"), so the
	 * same field can hold both kinds of extreme side by side.
	 */
	public static final String PRESTATS_FIELD_MIN_PREFIX_STR = PRESTATS_PREFIX + "sn_";
	public static final String PRESTATS_FIELD_MAX_PREFIX = PRESTATS_PREFIX + "nx_";
	public static final String PRESTATS_FIELD_MAX_PREFIX_STR = PRESTATS_PREFIX + "sx_";
	public static final String PRESTATS_FIELD_PERC_PREFIX = PRESTATS_PREFIX + "rd_";
	// used to hold sparkline data
	public static final String PRESTATS_FIELD_SPARKLINE_PREFIX = PRESTATS_PREFIX + "sl_";
	// used to hold sums and sumsq data
	public static final String PRESTATS_FIELD_SUM_PREFIX = PRESTATS_PREFIX + "sm_";
	public static final String PRESTATS_FIELD_SUMSQ_PREFIX = PRESTATS_PREFIX + "ss_";

	/**
	 * Short keys for the parts of a sparkline bucket: count, valid count, sum, sum of squares,
	 * min, max and value.
	 */
	public static final String PRESTATS_SPARKLINE_COUNT_FIELD = "c";
	public static final String PRESTATS_SPARKLINE_VALID_COUNT_FIELD = "nc";
	public static final String PRESTATS_SPARKLINE_SUM_FIELD = "s";
	public static final String PRESTATS_SPARKLINE_SUMSQ_FIELD = "ss";

	public static final String PRESTATS_SPARKLINE_MIN_FIELD = "min";
	public static final String PRESTATS_SPARKLINE_MAX_FIELD = "max";
	public static final String PRESTATS_SPARKLINE_VALUE_FIELD = "v";

	/**
	 * Prefix that marks a field as multi-valued.
	 */
	public static final String MULTI_VALUED_FIELD_PREFIX = "__mv_";

	public static final String STATS_SPARKLINE_MARKER = "##__SPARKLINE__##" ;

	// some imp properties
	public static final String NUM_CORES = "numCores";

	public static final String SPLUNK_SEARCH_HEADS = "splunkSearchHeads";
	
	public static final FieldMeta SPLUNK_SEARCH_HEAD = SearchResult.FieldMeta.newFieldMeta("splunkSearchHead");

	public static final int SPLUNK_REST_SEARCH_TIMEOUT_SECS = 60;

	public static final FieldMeta EARLIEST_TIME_SEEN = SearchResult.FieldMeta.newFieldMeta("earliestTimeSeen");
	public static final FieldMeta LATEST_TIME_SEEN = SearchResult.FieldMeta.newFieldMeta("latestTimeSeen");
	
	public static final String AGGREGATE_NODE = "aggregateNode";
	public static final FieldMeta AGGREGATOR_FUNCTION = SearchResult.FieldMeta.newFieldMeta("aggregatorFunction");

	public static final FieldMeta SPARKLINE_INTERVAL = SearchResult.FieldMeta.newFieldMeta("sparklineInterval");
	public static final FieldMeta PERC_VALUE = SearchResult.FieldMeta.newFieldMeta("percValue");
	
	public static final String EVENT_RECEIVERS_MAP_DD = "eventReceiversMapDD";

	public static final String NUM_SPLUNK_INDEXERS = "numSplunkIndexers";

	public static final String BASE_INPUT_DD = "baseInputDD";

	public static final String NUM_REMOTE_SEARCHES = "numRemoteSearches";

	public static final String DEFAULT_CUSTOM_TRANSFORMER = "externalSource";

	// multivalued field prestats prefix
	public static final String PRESTATS_MULTIVALUED_FIELD_PREFIX = PRESTATS_PREFIX + "vm_";

	public static final FieldMeta SPLUNK_TIME_FIELD = SearchResult.FieldMeta.newFieldMeta("_time");
	/**
	 * The hash is taken once when the interface loads, so lookups on the "_time" field can compare
	 * ints; it stays right only while FieldMeta.hashCode depends on nothing but the name.
	 */
	public static final int SPLUNK_TIME_FIELD_HASHCODE = SPLUNK_TIME_FIELD.hashCode();
	
	public static final FieldMeta SPLUNK_INDEX_TIME_FIELD = SearchResult.FieldMeta.newFieldMeta("_indextime");
	/**
	 * Same cached-hash rule as the "_time" field, applied to "_indextime".
	 */
	public static final int SPLUNK_INDEX_TIME_FIELD_HASHCODE = SPLUNK_INDEX_TIME_FIELD.hashCode();
	
	public static final String  NUM_BUCKETS = "maxNumberOfBuckets";
	public static final String  BUCKET_REPEATS = "numBucketRepeats";

	public static final FieldMeta SEED_VALUE_KEY = SearchResult.FieldMeta.newFieldMeta("__internal_seedValueKey");
	public static final String SEED_REPEAT_KEY = "__internal_seedRepeatKey";

	// set a max cap on the number of random seed values that are cached. It is better to let the executor generate new random number
	// rather than pass a big list of random seeded numbers which eat a big chunk of driver memory
	public static final int MAX_UNCACHED_SEED = 10;
	
	// the allowed memory usuage tolerable for data structures (as a percentage of total allocated memory)
	public static final long ALLOWED_MEMORY_USAGE_PCTG = 80L;
	
	// join related and other constants
	public static final String LHS_VALUE_NOTFOUND = new String("join.lhs.key.value.notfound");
	/**
	 * Built with new String, so each is a separate object from any equal literal; code that tests
	 * with == against these sentinels depends on that.
	 */
	public static final String RHS_VALUE_NOTFOUND = new String("join.rhs.key.value.notfound");
	public static final String USE_SPLIT_INDEXES = "useSplitIndexes";
	// start NIO selector services with timeouts
	public static final long SPLUNK_CHILD_PROCESS_BUFFER_READ_WAIT_TIME_MAX = 120000;
	
	// time limit for light head op
	public static final long LIGHT_HEAD_MAX = 100000;
	
	// max cartesian product resulting from a join operation
	public static final long MAX_JOIN_CARTESIAN_ALLOWED = 100000000;
	public static final String MAX_JOIN_CARTESIAN_ALLOWED_NAME = "MAX_JOIN_CARTESIAN_ALLOWED";
	
	// max number of events, within a bucket, for which default st.join.partition is used
	public static final long APPROX_1G_BUCKET_EVENTS = 5000000;
	public static final long REDUCE_PARTITION_SIZE_1G_BUCKET = 40000;

	public static final long LIGHT_JOIN_PARTITION_SIZE = 800;
	
	// partition size values for different ops
	public static final long SORT_PARTITION_SIZE = REDUCE_PARTITION_SIZE_1G_BUCKET/3;
	public static final long JOIN_PARTITION_SIZE = REDUCE_PARTITION_SIZE_1G_BUCKET/20;
	public static final long MAP_PARTITION_SIZE = 200000;
	public static final long HEAVY_JOIN_PARTITION_SIZE = REDUCE_PARTITION_SIZE_1G_BUCKET/500;
	
	// max number of partions scaled by cores in the cluster
	public static final int DEFAULT_PARTITION_BOOST = 10;
	
	// soft container service key - gets added to dataset properties
	public static final String SOFT_CONTAINER_SERVICE = "softContainerService";
	
	// felix soft container service key
	public static final String FELIX_SOFT_CONTAINER_SERVICE = "felixSoftContainerService";
	// SDK related
	public final static String DFS_COMPUTE_SDK_PACKAGE = "com.splunk.df.search.compute.sdk";

	// maximum number of partitions possible on a 4G driver
	public static final double MAX_PARTITIONS_POSSIBLE_ON_4G_DRIVER = 300000;

	// by default for sort we reduce everything to a single shard;
	// this gets redefined by explict semantics in
	// DistributedComputeUtils.getPar()
	public static final double DEFAULT_SORT_PARTITION_RATIO_TO_REDUCE = 1;

	public static final String SORT_PARTITION_TO_REDUCE_RATIO = "SORT_PARTITION_TO_REDUCE_RATIO";
	
	// concurrent searches configuration parameter
	public static final String DFC_CONCURRENT_SEARCHES = "dfc.concurrent.searches";
	
	public static final String SPLUNK_CONF = "splunkConf";
	public static final String SPLUNK_PEERS = "splunkpeers";

	// command node
	public static final String COMMAND_NODE = "command.node";
	
	// retain multi-value mode so as to backcompat with 2.0 performance
	public static final String RETAIN_MULTI_VALUE_FIELDS = "retain.multi.value.fields";
	
	// numfields
	public static final String NUM_FIELDS = "numfields";
	
	// the default number of records per partition if #partitions is set to -1
	// as a rule of thumb for sort operator 40K + ~1TB memory in Spark 2 allows for
	// a driver task (2GB observed as huge!!)
	// as a rule of thumb, for other ops we assume 500K records per partition +3GB of memory in Spark 2
	// allows for a driver task (2GB observed)
	// See MAX_REDUCE_PARTITION_SIZE for overrides
	public static final long DEFAULT_MAX_REDUCE_PARTITION_SIZE = 500000;
	public static final String MAX_REDUCE_PARTITION_SIZE = "MAX_REDUCE_PARTITION_SIZE";
	
	// the number of fields that is used for scaling the partition size according to driver memory - numfields run
	public static final double DEFAULT_NUM_FIELDS = 6; // corresponds to wide table overhead factor 1.0
	
	// About List
	public static final FieldMeta LIST_MAX_SIZE = SearchResult.FieldMeta.newFieldMeta("list_maxsize");

	public static final int SR_HASH_MAP_SIZE = 1000;

	// List related constants
	public static final String LIMITS = "limits";
	public static final String STATS = "stats"; 
	public static final int DEFAULT_LIST_SIZE = 100;
	
	public static final FieldMeta SRI_START_TIME = SearchResult.FieldMeta.newFieldMeta("_startTime");
	public static final FieldMeta SRI_END_TIME = SearchResult.FieldMeta.newFieldMeta("_endTime");
	
	// key for passing reference to meta info in list mode
	public static final String SRS_META_INFO = "srsMetaInfo";
	public static final String SID = "sid";
	
	// assuming a 12G executor, we choose the max queue size to be 500
	public static final int SEARCH_RESULT_QUEUE_SIZE_12G = 500;
	public static final String SEARCH_RESULT_QUEUE_SIZE_12G_EXEC = "SEARCH_RESULT_QUEUE_SIZE_12G_EXEC";
	
	// this is set to 100K by default and is enforced by the main filter generator
	public static final int defaultChunkSize =  100000;
	
	// used for io extns
	public static final String CHUNK_FILE_EXTN = "chunk";
	
	// NIO related configuration
	public static final long NIO_SELECTOR_TIMEOUT_MILLIS = 1000;
	public static final int NUM_CHUNKS_PER_CONNECTION_12G = 3;
	public static final int MAX_NUM_CHUNKS_PER_CONN = NUM_CHUNKS_PER_CONNECTION_12G;
	public static final String NUM_CHUNKS_PER_CONN_12G_EXEC = "NUM_CHUNKS_PER_CONN_12G_EXEC";
	public static final String MAX_NUM_CHUNKS_PER_CONN_ENV = "MAX_NUM_CHUNKS_PER_CONN";
	
	// port service for NIO
	public static final int DFC_SEARCH_RESULTS_RECEIVER_PORT = 19000;
	public static final int DFC_SEARCH_RESULTS_RECEIVER_PORT_COUNT = 500;
	
	// time to wait on the q if empty
	public static final int RECEIVER_QUEUE_WAIT_TIME_MILLIS = 10;
	
	// used primarily to determine the number of executors
	public static final String DFC_CORES_PER_EXECUTOR = "cores.per.executor";
	
	// travel mode max seed
	public static final int MAX_SEED_RANGE = 100000;
	
	// the default number of cores per executor
	// on the good side, if the total number of cores in the cluster if less than this
	// then each executor will correspond to a worker VM (to some extnet) and not have
	// contention for resources
	public static final double DEFAULT_CORES_PER_EXECUTOR = 5;
	
	// Maximum number of records allowed in the response (absolute max set by Console)
	public static final int MAX_BULK_FETCH_SIZE = 100000;

	public static final String EXTRAS = "extras";

	public static final FieldMeta SPL = SearchResult.FieldMeta.newFieldMeta("spl");

	// encodes q.size()==0 for which transforms become a no op
	public static final String EMPTY_STRING_FIELD = new String("");
	
	// soft limit on the maximum number of records that should be printed to the logs
	public static final int MAX_RECORDS_TO_PRINT_TO_LOG = 1000;

	// the tdigest compression factor - the higher the value the more accurate is quantile but at the expense of more memory usage
	public static final double QUANTILE_DIGEST_COMPRESSION = 100.0;
	
	/**
	 * 5*60*1000 = 300000 ms, i.e. five minutes allowed for each result.
	 */
	public static final long DEFAULT_NEXT_RDOUT_SR_TIMEOUT_MILLIS = 5*60*1000; // 5 minutes each to generate an SR
	public static final String NEXT_RDOUT_SR_TIMEOUT_MILLIS = "NEXT_RDOUT_SR_TIMEOUT_MILLIS";

	// abort if rdout times out
	public static final String ABORT_ON_RDOUT_TIMEOUT = "ABORT_ON_RDOUT_TIMEOUT";
	
	// default #pairs per core in current rdin setting
	public static final int DEFAULT_NUM_PARS_PER_CORE = 100;
	public static final String NUM_RDIN_PARS_PER_CORE = "NUM_RDIN_PARS_PER_CORE";
	
	// max number of records in rdout - used to stop rdout from exploding for bad searches - default 1000M
	public static final long DEFAULT_NUM_RDOUT_RECORDS = 1000000000;	
	public static final String MAX_NUM_RDOUT_RECORDS = "MAX_NUM_RDOUT_RECORDS";
	
	// default number of fsh partitions
	public static final long DEFAULT_NUM_FSH_PARTITIONS = 1000;

	//fshRemoteSidForRemote is aka remoteSeed in remote environment
	public final static FieldMeta FSH_LOCAL_SID_FOR_REMOTE = SearchResult.FieldMeta.newFieldMeta("localSidForRemote");
	public final static FieldMeta FSH_REMOTE_SID_FOR_REMOTE = SearchResult.FieldMeta.newFieldMeta("remoteSidForRemote");
	//fshIPListToDistribute is aka distributionIPList in remote environment
	public final static FieldMeta FSH_IP_LIST_TO_DISTRIBUTE = SearchResult.FieldMeta.newFieldMeta("fshIPListToDistribute");
	public final static String FSH_REMOTE_SID_MAP = "fshRemoteSidMap";
	public final static FieldMeta FSH_DATASET_LIST = SearchResult.FieldMeta.newFieldMeta("fshDatasetList");
	public final static FieldMeta FSH_DEPLOYMENT = SearchResult.FieldMeta.newFieldMeta("fshDeploymentList");
	public final static FieldMeta FSH_CONNECTION_ID = SearchResult.FieldMeta.newFieldMeta("fshConnnectionID");
	public final static String FSH_REMOTE_FIELDNUM_MAP = "fshRemoteFieldNumMap";
	public final static String FSH_DFS_WORKERS = "workers";
	public final static String FSH_PARTITION_POLICY = "partition_method";
	public final static String FSH_ORIGINAL_USER = "original_user";

	public final static FieldMeta FETCH_REMOTE_SEARCH_LOG = SearchResult.FieldMeta.newFieldMeta("remote_log_download_mode");
	public static final boolean DEFAULT_FETCH_REMOTE_SEARCH_LOG = false;
	public static final String FETCH_REMOTE_SEARCH_LOG_ENABLED = "enabled";
	public static final String FETCH_REMOTE_SEARCH_LOG_DISABLED = "disabled";
	public static final String FETCH_REMOTE_SEARCH_LOG_DISABLED_SS = "disabledSavedSearches";
	public static final FieldMeta IS_SAVED_SEARCH = SearchResult.FieldMeta.newFieldMeta("is_saved_search") ;

	// default max join cardinality
	public static final long DEFAULT_MAX_JOIN_COUNT = 10000000000L;
	public static final String MAX_JOIN_COUNT = "DFS_MAX_JOIN_COUNT";
	
	// boost rdin (embrassingly parallel, so each core need not necceesarily do one basket at a time)
	public static final double BOOST_RDIN = 2.0;
	
	// considering rdin ops like rperf and rchart can process up to 1M rows/sec on each core, giving them a boost of 2 is
	// safe and does not impact performance significantly (if at all)
	public static final String RDIN_BOOST = "DFS_RDIN_BOOST";
	
	// max sort seed
	public static final long DEFAULT_MAX_SORT_SEED = 1000;
	public static final String MAX_SORT_SEED = "DFS_MAX_SORT_SEED";
	
	// default PAR_BOOST_POST_JOIN
	public static final double DEFAULT_PAR_BOOST_POST_JOIN = 2.0;
	public static final String PAR_BOOST_POST_JOIN = "PAR_BOOST_POST_JOIN";
	
	// record join inputs
	public static final String RECORD_JOIN_INPUTS = "DFS_RECORD_JOIN_INPUTS";

	// default union max partitions boost
	public static final int DEFAULT_UNION_MAX_PAR_BOOST = 1;
	public static final String UNION_MAX_PAR_BOOST = "DFS_UNION_MAX_PARTITION_BOOST";
}
