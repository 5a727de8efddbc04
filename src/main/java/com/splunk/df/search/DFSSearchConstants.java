/*
 * Collects shared constants: field metadata objects built from field names, string keys, file and
 * directory names, and numeric defaults and limits for coordinator sizing, timeouts and
 * partitions. Fields declared in an interface are implicitly public, static and final, so a class
 * that implements it, as DFSResourceManager does, reads them without qualification. Several
 * settings come in pairs: a numeric default beside a string whose text is that default's name,
 * such as DFS_CORE_BOOST_FOR_CHUNK_PARSING with 1 and DFS_CORE_BOOST_FOR_CHUNK_PARSING_ENV. The
 * FieldMeta constants are created once, when the interface is initialized.
 */
package com.splunk.df.search;

import com.splunk.df.search.compute.SearchResult;

public interface DFSSearchConstants {
  /**
   * Declared without public, but as an interface field it is public anyway.
   */
  static final SearchResult.FieldMeta REMOTE_SEARCH_QUERY_FINISHED = SearchResult.FieldMeta
      .newFieldMeta("_query_finished");

  public final static String SR_FIELD_NAMES = "srFieldNames";
  public final static String SR_FIELD_TYPES = "srFieldTypes";
  public final static String MSG_ERROR = "ERROR";
  public final static String MSG_WARN = "WARN";
  /**
   * DFS_HOME, SPARK_HOME and SPLUNK_HOME each hold their own name as text.
   */
  public final static String DFS_HOME = "DFS_HOME";
  public final static String DFC_CONSOLE_LOG = "dfcconsolelog.log";
  public final static SearchResult.FieldMeta DFC_RECEIVER_HOST = SearchResult.FieldMeta.newFieldMeta("host");
  public final static SearchResult.FieldMeta DFC_RECEIVER_PORT = SearchResult.FieldMeta.newFieldMeta("port");
  public final static int DFC_CLIENT_ROOT_MARKER_SIZE = 4;
  /**
   * 900*1000 is 900,000; read in milliseconds, like SPLUNKD_WAIT_TIME's 60*1000 for 60 seconds,
   * this is 15 minutes. The product is computed in int and then widened to long, well within int
   * range.
   */
  public final static long DEFAULT_WAIT_TIME_BEFORE_DFC_EXIT = 900*1000;
  public final static int SPLUNK_DEFAULT_VERSION = 345622;
  public final static String DFS_TEMP = "dfstmp";
  public final static long SPLUNKD_WAIT_TIME = 60*1000; //60 secs for the time being
  public final static SearchResult.FieldMeta SRI_SID_KEY = SearchResult.FieldMeta.newFieldMeta("_sid");
  public final static int SR_CHUNK_SIZE = 100;
  public final static int DFS_CORE_BOOST_FOR_CHUNK_PARSING = 1;
  /**
   * Default queue size of 500, paired with MAX_SEARCH_RESULT_QUEUE_SIZE_ENV below, whose text is
   * this constant's name.
   */
  public final static int MAX_SEARCH_RESULT_QUEUE_SIZE = 500;
  public final static String DFS_CORE_BOOST_FOR_CHUNK_PARSING_ENV = "DFS_CORE_BOOST_FOR_CHUNK_PARSING";
  public final static String MAX_SEARCH_RESULT_QUEUE_SIZE_ENV = "MAX_SEARCH_RESULT_QUEUE_SIZE";
  /**
   * Built from the same "port" name as DFC_RECEIVER_PORT.
   */
  public static final SearchResult.FieldMeta DFS_PORT  = SearchResult.FieldMeta.newFieldMeta("port");
  public final static String RDIN_PAR_ID = "RDIN_PAR_ID";
  //state of the remote search automatically set
  //dfc obeys the search command knob, but will change automatically based on feature enablement.
  //only needed when search command knob says dfc runs and then will watch this state for feature update
  public final static String DFC_RUNNING = "dfc.running";
  /**
   * Counterpart to DFC_RUNNING; the two strings share the "dfc." prefix.
   */
  public final static String DFC_STOPPED = "dfc.stopped";
  //idle time in secs before the executor gets terminated releasing the core
  public final static int DFC_IDLE_TIMEOUT_SECS = 2;
  //monitoring period: it will be called "task timeout", not idle timeout
  public final static int IDLE_TIMEOUT_MONITORING_PERIDO_SECS = 2;
  /**
   * 10 seconds, five times the 2-second idle monitoring period above.
   */
  public final static int COMPUTE_ENGINE_STATE_MONITORING_INTERVAL_SECS = 10;
  /**
   * Default instance count, paired with the key DFC_NUM_INSTANCES on the next line.
   */
  public final static int DFC_DEFAULT_NUM_INSTANCES = 10;
  public final static String DFC_NUM_INSTANCES = "DFC_NUM_INSTANCES";
  //this is the percentage of executor cores for reading out spark output
  //it is related to reader threads: this percentage of executor cores times two is the number read threads for parallel read
  public final static double RDOUT_CORE_PCTG = 0.3;
  public final static int MIN_DFC_EXECUTOR_MEM_SIZE_MB = 1024;
  /**
   * Together with MAX_DFC_EXECUTOR_CORES this bounds executor cores to the range 1 through 4.
   */
  public final static int MIN_DFC_EXECUTOR_CORES = 1;
  public final static int MAX_DFC_EXECUTOR_CORES = 4;
  //admin with shc,  single instance env -> 1 layer, shintermediate -> 2
  public final static  int DEFAULT_EXECUTOR_LAYERS = 1;
  public final static String DFC_MAX_EXECUTOR_CORES = "DFC_MAX_EXECUTOR_CORES";
  public final static String DFS_WORKER_LAYERS = "DFS_WORKER_LAYERS";
  /**
   * 24*1024 is 24,576 MB; the product is computed in int and stored as a double, so the value is
   * exact.
   */
  public final static double MAX_DFC_EXECUTOR_MEM_SIZE_MB = 24*1024;
  //heap size 100GB
  public final static double MAX_DFC_DRIVER_MEM_SIZE_MB = 100*1024;
  /**
   * Like most key strings in this file, its text equals the constant's name.
   */
  public final static String DFC_MAX_EXECUTOR_MEMORY_MBS = "DFC_MAX_EXECUTOR_MEMORY_MBS";
  public final static String DFC_MAX_DRIVER_MEMORY_MBS = "DFC_MAX_DRIVER_MEMORY_MBS";
  public final static String DFC_WORKER_CORES_RATIO = "DFC_WORKER_CORES_RATIO";
  public final static String DFC_WORKER_MEM_RATIO = "DFC_WORKER_MEM_RATIO";
  /**
   * Minimum driver memory of 1024, the same figure as MIN_DFC_EXECUTOR_MEM_SIZE_MB.
   */
  public final static int MIN_DFC_DRIVER_MEM = 1024;
  public final static int MIN_DFC_DRIVER_CORES = 1;
  /**
   * Default worker cap of 50, paired with the key DFC_MAX_WORKERS.
   */
  public final static int DFC_DEFAULT_MAX_NUM_WORKERS = 50;
  public final static String DFC_MAX_WORKERS = "DFC_MAX_WORKERS";
  public final static String ARG_DFS_JAR = "dfs-0.0.1.jar";
  /**
   * Fully qualified name of DFSSearchCoordinator held as text, so renaming or moving that class
   * requires updating this string.
   */
  public final static String ARG_DFS_MAIN_CLASS = "com.splunk.df.search.DFSSearchCoordinator";
  public final static String DFC_TITLE_PREFIX = "DATA_FABRIC_";
  public final static String DFS_VERSION="1.0.0";
  public final static String SEARCH_START_TIME = "_search_et";
  public final static String SEARCH_END_TIME = "_search_lt";
  /**
   * 60000 milliseconds is one minute.
   */
  public final static long DFC_START_TIMEOUT_MILLIS = 60000;
  public final static int DEFAULT_RDIN_PARTITIONS = 1000;
  public final static long DEFAULT_RDIN_PARTITION_SIZE = 150000;
  /**
   * Five fields under the "rdin." prefix, one per metric: unread results, records read, read time,
   * write time and cache read stats.
   */
  public final static SearchResult.FieldMeta RDIN_NUM_UNREAD_SRS = SearchResult.FieldMeta.newFieldMeta("rdin.num.unread.search.results");
  public final static SearchResult.FieldMeta RDIN_TOTAL_RECS_READ = SearchResult.FieldMeta.newFieldMeta("rdin.total.recs.read");
  public final static SearchResult.FieldMeta RDIN_TOTAL_READ_TIME = SearchResult.FieldMeta.newFieldMeta("rdin.total.read.time");
  public final static SearchResult.FieldMeta RDIN_TOTAL_WRITE_TIME = SearchResult.FieldMeta.newFieldMeta("rdin.total.write.time");
  public final static SearchResult.FieldMeta RDIN_CACHE_READ_STATS = SearchResult.FieldMeta.newFieldMeta("rdin.cache.read.stats");
  public final static String SHOW_DFC_CONSOLE_PROGRESS = "SHOW_DFC_CONSOLE_PROGRESS";
  public final static String SPLUNK_NUM_INDEXERS = "SPLUNK_NUM_INDEXERS";
  public static final String SPLUNK_HOME = "SPLUNK_HOME";
  public final static int DEFAULT_JMX_PORT = 9010;
  /**
   * Metric fields start with an underscore, as do the other internal field names here such as
   * "_sid" and "_query_finished".
   */
  public final static SearchResult.FieldMeta FSH_REMOTE_METRICS = SearchResult.FieldMeta.newFieldMeta("_fsh_metrics");
  public final static SearchResult.FieldMeta FSH_CONSOLIDATED_METRICS = SearchResult.FieldMeta.newFieldMeta("_fsh_consolidated_metrics");
  /**
   * A plain string key, unlike the FieldMeta metric fields above.
   */
  public final static String FSH_REMOTE_SEARCH_DURATION = "remote.duration";
  
  /**
   * The FSH_ strings from here to FSH_REMOTE_VERSION are key names only; FSH_SERVICE_PASSWORD
   * holds the key text "password", not a credential value.
   */
  public final static String FSH_INFO = "fshServiceAccountInfo";
  public final static String FSH_DATASET_ARRAY = "datasets";
  //namespace
  public final static String FSH_DATASET_NAME = "dataset";
  /**
   * Keys may contain dots, as "federated.provider" and "splunk.port" do.
   */
  public final static String FSH_DEPLOYMENT_NAME = "federated.provider";
  public final static String FSH_SEARCH = "search";
  public final static String FSH_MAX_RECORD = "estimatedResultCount";
  public final static String FSH_FIELD_COUNT = "numFields";
  public final static String FSH_HINT = "hint";
  
  public final static String FSH_DEPLOYMENT_ARRAY = "providers";
  public final static String FSH_SERVER_TYPE = "type";
  public final static String FSH_SERVER_IP = "ip";
  public final static String FSH_SERVER_PORT = "splunk.port";
  public final static String FSH_SERVICE_ACCOUNT = "splunk.serviceAccount";
  public final static String FSH_SERVICE_APP = "splunk.app";
  public final static String FSH_SERVICE_PASSWORD = "password";
  public final static String FSH_REMOTE_VERSION = "version";
  // so that local dispatch can have subdirectory within
  public final static String FSH_SID = "fsh";
  
  public final static int FSH_MAX_DATASET_FOR_LOCAL = 5;
  
 //the following is DFS log4j configuration
  public final static String DFS_LOG_CONFIG="log-dfs.cfg";
  public final static String DFS_SEARCH_LOG_CONFIG="log-dfs-search.cfg";
  public final static String DFS_LOG_NAME="dfs.log";
  public final static String DFS_REMOTE_LOG_DIR="phase_dfs";
  public final static String DFS_REMOTE_LOGS="remote_logs";
  public final static String DISPATCH_DIR="DISPATCH_DIR";
  public final static String SPARK_HOME="SPARK_HOME";
  /**
   * Default boost of 10, paired with the key PLACEHOLDERS_CORE_BOOST_ENV.
   */
  public static final int PLACEHOLDERS_CORE_BOOST = 10;
  public static final String PLACEHOLDERS_CORE_BOOST_ENV = "PLACEHOLDERS_CORE_BOOST";
  /**
   * Per the MAX_KRYO_BUFFER_SIZE_MB comment the unit is megabytes, so the default is 256 MB.
   */
  public static final int DEFAULT_MAX_KRYO_BUFFER_SIZE = 256;
  /**
   * Default of 1 second, paired with the key TASK_LOCALITY_WAIT_SECS.
   */
  public static final int DEFAULT_TASK_LOCALITY_WAIT_SECS = 1;
  /**
   * Default ratio 1.0, paired with the key MIN_STARTUP_EXECUTOR_RATIO.
   */
  public static final double DEFAULT_MIN_STARTUP_EXECUTOR_RATIO = 1.0;
  public static final String TASK_LOCALITY_WAIT_SECS = "TASK_LOCALITY_WAIT_SECS";
  // this is the max kyrobuffer size in MBs
  public static final String MAX_KRYO_BUFFER_SIZE_MB = "MAX_KRYO_BUFFER_SIZE_MB";
  /**
   * Unlike most keys here, its text "ENABLE_HISTORY" differs from the constant's name.
   */
  public static final String DFC_ENABLE_HISTORY = "ENABLE_HISTORY";
  public static final String MIN_STARTUP_EXECUTOR_RATIO = "MIN_STARTUP_EXECUTOR_RATIO";
  public static final String DFC_CACHE_BASE_DD = "DFC_CACHE_BASE_DD";
  public static final String DFS_CAN_SHUTDOWN_DFC = "DFS_CAN_SHUTDOWN_DFC";
}
