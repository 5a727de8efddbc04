/*
 * Handles one request from splunk to start a Data Fabric Coordinator (dfc) for a search. The
 * constructor reads ports, slot limits, partition size and config strings from a JSON payload; if
 * any of it fails, it sends a failure line to splunkd and throws. runInternal, the DFCRunnable
 * hook, checks the search-head and cluster slot limits and registers a resource record keyed by
 * the sid in the shared DFSResourceManager. It then calls startDfc, which sizes driver and
 * executor cores and memory, launches the coordinator and polls until the record is RUNNING.
 * Results go back to splunkd on the shared writer as one ack or failure line, and the resource
 * manager object is the lock for every check-then-insert.
 */
package com.splunk.df.search;

import com.splunk.df.search.compute.ComputeEngineClusterInfo;
import com.splunk.df.search.compute.ComputeEngineClusterManagerFactory;
import com.splunk.df.util.DFSException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.net.URI;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * This class receives a start DFC request and starts a new dfc for this search, if one is not already running.
 */
public class DFSearchDispatcher extends DFCRunnable implements DFSSearchConstants {
    static final Logger logger = Logger.getLogger(DFSearchDispatcher.class);
    /**
     * Highest valid TCP port; startDfc refuses a dfc_control_port above it before launching
     * anything.
     */
    public static final int MAX_ALLOWED_PORT = 65535;
    /**
     * Writer back to splunkd; every ack or failure line this dispatcher produces is written and
     * flushed here.
     */
    private BufferedWriter writeToSplunk = null;
    /**
     * Always equal to the sid, so each search gets its own coordinator and its own record in the
     * resource manager.
     */
    private String dfcId;
    private String dfsSid;
    private int dfsMasterPort;
    private DFExecutionType executionType;
    private DFSResourceManager dfsResourceManager;
    /**
     * coordinatorNumSlots caps coordinators on this search head and splits its memory and cores;
     * executorNumSlots splits a worker's cores and memory and, when enabled, caps active apps
     * reported by the cluster.
     */
    private int coordinatorControlPort, coordinatorNumSlots, executorNumSlots;
    private boolean executorNumSlotsEnabled;
    private long maxReducePartitionSize;
    private int workerReceivingDataPort, workerReceivingDataPortCount;
    /**
     * These two are static, so each new dispatcher overwrites them for all instances; the static
     * startDfc and runInternal read them from here.
     */
    private static String sparkMasterWebUrl;
    private static int sparkMasterConnectTimeout;
    private String splunkVersion;
    private String extraKryoClasses;
    private String splunkConf;
    private String searchHeadName;    // received from splunk.

    /**
     * The sid is read before the try block, so a payload without "sid" throws JSONException
     * without sending a failure line; every later key is read inside the try.
     */
    public DFSearchDispatcher(StringBuilder input, int dfsPort, BufferedReader br, BufferedWriter bw, DFSResourceManager dfsResourceManager) {
        JSONObject obj = new JSONObject(input.toString());
        this.writeToSplunk = bw;
        dfsSid = obj.getString("sid");
        
        try {
            coordinatorControlPort = getCoordinatorControlPort(obj);
            coordinatorNumSlots = getCoordinatorNumSlots(obj);
            executorNumSlotsEnabled = isExecutorNumSlotsEnabled(obj);
            // With the cluster-wide executor limit off, executors are sized by the coordinator
            // slot count, e.g. dfw_num_slots_enabled false and dfc_num_slots 4 gives
            // executorNumSlots 4, and dfw_num_slots is never read.
            executorNumSlots = executorNumSlotsEnabled ? getExecutorNumSlots(obj) : coordinatorNumSlots;
            maxReducePartitionSize = getMaxReducePartitionSize(obj);
            workerReceivingDataPort = getWorkerReceivingDataPort(obj);
            workerReceivingDataPortCount = getWorkerReceivingDataPortCount(obj);

            this.dfcId = dfsSid;
            logger.debug(String.format("will use sid as dfc id: %s, hence each search would run in a separate dfc instance", dfcId));
            this.dfsMasterPort = dfsPort;
            this.executionType = DFExecutionType.BATCH;
            this.dfsResourceManager = dfsResourceManager;

            // get the version of splunkd to be passed over to DFC.
            this.splunkVersion = obj.getString("splunkVersion");

            // get the extra serializable classes to be registered for Kryo.
            if (obj.has("extraKryoRegisteredClasses")) {
                this.extraKryoClasses = obj.getString("extraKryoRegisteredClasses");
            } else {    // if no extra classes passed, assume null
                this.extraKryoClasses = null;
            }

            // get the splunk conf into a string form
            this.splunkConf = obj.getJSONObject("splunkConf").toString();
            
            this.searchHeadName = obj.getString("SplunkServerName");

            // Built from server.spark_master_host and server.spark_master_webui_port; both are
            // needed later to query the cluster.
            this.sparkMasterWebUrl = getSparkMasterWebURL(obj);

            this.sparkMasterConnectTimeout = getSparkMasterTimeout(obj);

        } catch (Exception t) {
            // A missing key or a value of the wrong type lands here; the failure line is sent
            // before the exception, so splunkd learns of it even though the dispatcher is never
            // built.
            logger.error(ExceptionUtils.getFullStackTrace(t));
            sendDfcFailureToSplunkd(writeToSplunk, dfsSid, "Error while trying to process request to start Data Fabric Coordinator from splunk search process. " +
                                    "Refer to Data Fabric Master logs(SPLUNK_HOME/var/log/splunk/dfs.log) for details.");
            throw new RuntimeException("Unable to process request");
        }
    }

    /**
     * Like the other limits getters, this reads from splunkConf.limits.dfs and throws
     * JSONException if the key is absent or cannot be converted to the requested type.
     */
    protected static int getCoordinatorControlPort(JSONObject obj) {
        int port = getDFSExecutionFromThePayload(obj).getInt("dfc_control_port");
        logger.debug(String.format("DFC control port (dfc_control_port): %d", port));
        return port;
    }

    protected static int getCoordinatorNumSlots(JSONObject obj) {
        int coordinatorNumSlots = getDFSExecutionFromThePayload(obj).getInt("dfc_num_slots");
        logger.debug(String.format("# of DFCs per Search Head (dfc_num_slots): %d", coordinatorNumSlots));
        return coordinatorNumSlots;
    }
    
    /**
     * Read only when dfw_num_slots_enabled is true; otherwise the constructor reuses
     * dfc_num_slots.
     */
    protected static int getExecutorNumSlots(JSONObject obj) {
        int executorNumSlots = getDFSExecutionFromThePayload(obj).getInt("dfw_num_slots");
        logger.debug(String.format("(dfw_num_slots) (or) # of DFCs across Search Head Cluster : %d", executorNumSlots));
        return executorNumSlots;
    }

    /**
     * org.json getBoolean accepts a JSON boolean or the strings "true"/"false"; anything else
     * throws, which fails the whole request.
     */
    protected static boolean isExecutorNumSlotsEnabled(JSONObject obj) {
        boolean isExecutorNumSlotsEnabled = getDFSExecutionFromThePayload(obj).getBoolean("dfw_num_slots_enabled");
        logger.debug(String.format("executor num slots enabled:" + isExecutorNumSlotsEnabled));
        return isExecutorNumSlotsEnabled;
    }

    protected static long getMaxReducePartitionSize(JSONObject obj) {
        long maxReducePartitionSize = getDFSExecutionFromThePayload(obj).getLong("dfs_max_reduce_partition_size");
        logger.debug(String.format("Maximum reduce partition size (dfs_max_reduce_partition_size): %d", maxReducePartitionSize));
        return maxReducePartitionSize;
    }

    protected static int getWorkerReceivingDataPort(JSONObject obj) {
        int port = getDFSExecutionFromThePayload(obj).getInt("dfw_receiving_data_port");
        logger.debug(String.format("DFW receiving data port (dfw_receiving_data_port): %d", port));    
        return port;
    }

    protected static int getWorkerReceivingDataPortCount(JSONObject obj) {
        int count = getDFSExecutionFromThePayload(obj).getInt("dfw_receiving_data_port_count");
        logger.debug(String.format("DFW receiving data port count (dfw_receiving_data_port_count): %d", count));    
        return count;
    }

    /**
     * Every limit comes from the nested path splunkConf.limits.dfs; a missing object at any level
     * throws JSONException.
     */
    protected static JSONObject getDFSExecutionFromThePayload(JSONObject obj) {
        return obj.getJSONObject("splunkConf").getJSONObject("limits").getJSONObject("dfs");
    }
    
    protected static String getSparkMasterHost(JSONObject obj) {
    	// Server settings come from splunkConf.server, unlike the limits, which come from
    	// splunkConf.limits.dfs.
    	String host = obj.getJSONObject("splunkConf").getJSONObject("server").getString("spark_master_host");
        logger.debug(String.format("Spark Master Host (spark_master_host): %s", host));
        return host;
    }
    
    protected static int getSparkMasterTimeout(JSONObject obj) {        
        int  sparkMasterTimeout = obj.getJSONObject("splunkConf").getJSONObject("server").getInt("spark_master_connect_timeout");
        logger.debug(String.format("Spark Master Timeout (spark_master_host): %s", sparkMasterTimeout));
        return sparkMasterTimeout;
    }

    protected static int getSparkMasterWebUIPort(JSONObject obj) {
        int port = obj.getJSONObject("splunkConf").getJSONObject("server").getInt("spark_master_webui_port");
        logger.debug(String.format("Spark Master WebUI Port (spark_master_webui_port): %d", port));
        return port;
    }

    protected static String getSparkMasterWebURL(JSONObject obj) {
        String scheme = "http";
        String userInfo = null;
        String host = getSparkMasterHost(obj);
        int port =  getSparkMasterWebUIPort(obj);
        String path = null;
        String query = null;
        String fragment = null;

        String url;

        try {
            URI smWebURL = new URI(scheme, userInfo, host, port, path, query, fragment);
            url = smWebURL.toString();
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }

        logger.info(String.format("Spark Master Web URL: %s", url));

        return url;
    }

    private static void sendDfcInfoToSplunkd(BufferedWriter writeToSplunk, DFSResourceManager.DFSResourceInfo dri, String sid) {
        // Let splunkd know the local port the running coordinator listens on.
        try {
            String payload = String.format("%s,127.0.0.1:%d\n", DFSProtocolConstants.PROTO_DFS_ACK.toString(), dri.getDfcPort());
            writeToSplunk.write(payload);
            writeToSplunk.flush();
            logger.info(String.format("Informed splunk about the state of the coordinator: %s, for sid: %s", payload, sid));
            return;
        } catch (IOException io) {
            // A write failure is rethrown unchecked, so the caller's loop ends with an exception
            // rather than a normal break.
            throw new RuntimeException(io);
        }
    }

    private static void sendDfcFailureToSplunkd(BufferedWriter writeToSplunk, String sid, String errMsg) {
        // Let splunkd know that the coordinator could not be started, along with the reason.
        try {
            logger.error(String.format("Informing splunk that Data Fabric Coordinator could not be started for sid=%s .%s",
                                       sid, errMsg));
            // Format is "<failed>,<message>"; the message is written as-is after the first comma.
            String payload = String.format("%s,%s\n", DFSProtocolConstants.PROTO_DFS_FAILED.toString(), errMsg);
            writeToSplunk.write(payload);
            writeToSplunk.flush();
            return;
        } catch (IOException io) {
            throw new RuntimeException(io);
        }
    }

    /**
     * Total physical memory is only exposed by the com.sun.management interface, so it is reached
     * by reflection; any other bean type, or any reflective failure, becomes a RuntimeException.
     * E.g. 17179869184 bytes / 1048576 = 16384 MB.
     */
    private static int totalMemoryMbs() {
        try {
            OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
            if (!(Class.forName("com.sun.management.OperatingSystemMXBean").isInstance(os))) {
                throw new RuntimeException(String.format("could not get the total physical memory of the search head member"));
            }
            Method m = Class.forName("com.sun.management.OperatingSystemMXBean").getMethod("getTotalPhysicalMemorySize");
            m.setAccessible(true);
            return (int )((long )m.invoke(os) / (1024 * 1024));
        } catch(Exception e) {
            throw new RuntimeException(String.format("error getting the total ram size of the search head member: %s", e.getMessage()));
        }
    }

    /**
     * DFC_MAX_WORKERS overrides the default worker cap from the constants; unset or blank keeps
     * it. A non-numeric value throws NumberFormatException, which runInternal catches around
     * startDfc and reports as a start failure.
     */
    private static int getMaxSupportedWorkers() {
        int numWorkers = DFC_DEFAULT_MAX_NUM_WORKERS;
        String numWorkersStr = System.getenv("DFC_MAX_WORKERS");
        if (numWorkersStr != null && !numWorkersStr.trim().isEmpty()) {
            numWorkers = Integer.valueOf(numWorkersStr);
        }
        return numWorkers;
    }

    /**
     * Unlike the worker cap, an unparsable DFC_MAX_EXECUTOR_CORES (even an empty string) is only
     * logged, and the default is kept.
     */
    private static int getMaxExecutorCores() {
        int maxCores = MAX_DFC_EXECUTOR_CORES;
        String coresStr = System.getenv("DFC_MAX_EXECUTOR_CORES");
        if (coresStr != null) {
            try {
                maxCores = Integer.valueOf(coresStr);
                logger.info(String.format("max cores set to: %d based on envvar", maxCores));
            } catch (Throwable t) {
                logger.warn(String.format("could not parse %s envvar into int, value: ", "DFC_MAX_EXECUTOR_CORES", coresStr));
            }
        }
        logger.info(String.format("max dfc executor cores set to: %d", maxCores));
        return maxCores;
    }

    /**
     * Layers multiply the executors: startDfc requests numWorkers × layers executors, so each
     * layer adds one executor per worker. A bad DFS_WORKER_LAYERS value is logged and the default
     * kept.
     */
    private static int getNumExecutorLayers() {
        int layers = DEFAULT_EXECUTOR_LAYERS;
        String layersStr = System.getenv("DFS_WORKER_LAYERS");
        if (layersStr != null) {
            try {
                layers = Integer.parseInt(layersStr);
                logger.info(String.format("dfs worker layers set to: %d through envvar", layers));
            } catch (Throwable t) {
                logger.error(String.format("could not parse envvar for dfs worker layers: %s", layersStr));
            }
        }
        logger.info(String.format("dfs worker layers set to: %d", layers));
        return layers;        
    }
    
    /**
     * Upper bound on per-executor memory; a non-numeric DFC_MAX_EXECUTOR_MEMORY_MBS throws
     * NumberFormatException, while blank or unset keeps the default.
     */
    private static double getMaxDfcExecutorMemoryMbs() {
        double  maxMemMbs = MAX_DFC_EXECUTOR_MEM_SIZE_MB;
        String maxMemMbsStr = System.getenv("DFC_MAX_EXECUTOR_MEMORY_MBS");
        if (maxMemMbsStr != null && !maxMemMbsStr.trim().isEmpty()) {
            maxMemMbs = Double.valueOf(maxMemMbsStr);
        }
        return maxMemMbs;
    }

    /**
     * Upper bound on coordinator driver memory; the value is truncated to int where it is used.
     */
    private static double getMaxDfcDriverMemoryMbs() {
        double maxMemMbs = MAX_DFC_DRIVER_MEM_SIZE_MB;
        String maxMemMbsStr = System.getenv("DFC_MAX_DRIVER_MEMORY_MBS");
        if (maxMemMbsStr != null && !maxMemMbsStr.trim().isEmpty()) {
            maxMemMbs = Double.valueOf(maxMemMbsStr);
            logger.debug(String.format("dfc max driver memory has been set through envvar: %d", (int) maxMemMbs));
        }
        return maxMemMbs;
    }

    /**
     * Fraction of the smallest worker's cores that executors may take; the default 1.0 allows all
     * of them.
     */
    private static double getWorkerCoresRatio() {
        double ratio = 1.0;
        String coreRatioStr  = System.getenv("DFC_WORKER_CORES_RATIO");
        if (coreRatioStr != null) {
            try {
                ratio = Double.valueOf(coreRatioStr);
                logger.info(String.format("cluster core breater ratio per dfs worker node: %.2f overridden by envvar", ratio));
            } catch (Throwable t) {
                logger.warn(String.format("could not parse cluster cores breather ratio: %s into double", coreRatioStr));
            }
        }
        logger.info(String.format("cluster breather cores ratio: %.2f", ratio));
        return ratio;
    }

    /**
     * Fraction of the smallest worker's memory that executors may take; the default 0.8 leaves a
     * fifth free.
     */
    private static double getWorkerMemRatio() {
        double ratio = 0.8;
        String memRatioStr = System.getenv("DFC_WORKER_MEM_RATIO");
        if (memRatioStr != null) {
            try {
                ratio = Double.valueOf(memRatioStr);
                logger.info(String.format("cluster memory breather ratio per dfs worker node: %.2f overridden by envvar", ratio));
            } catch (Throwable t) {
                logger.warn(String.format("could not parse cluster memory breather ratio: %s into double", memRatioStr));
            }
        }
        logger.info(String.format("cluster memory breather ratio per dfs worker node: %.2f", ratio));
        return ratio;
    }

    /**
     * Sizes the coordinator from cluster and host facts, checks that the cluster has enough free
     * cores and memory, builds the launcher and blocks until the record is RUNNING. It reports
     * nothing to splunkd itself; every failure, including integer division by a zero slot count,
     * surfaces as an exception to runInternal.
     */
    private static void startDfc(String dfcId,
                                 int dfsMasterPort,
                                 String dfsSid,
                                 DFSResourceManager.DFSResourceInfo dri,
                                 DFSResourceManager resourceMgr,
                                 DFExecutionType executionType,
                                 int dfNumSlots,
                                 int dfExecutorNumSlots,
                                 int controlPort,
                                 long maxReducePartitionSize,
                                 int workerReceivingDataPort,
                                 int workerReceivingDataPortCount,
                                 String splunkVersion,
                                 String extraKryoClasses,
                                 String splunkConf,
                                 String searchHeadName) {
        logger.info(String.format("Starting new dfc instance with id: %s", dfcId));
        logger.info(String.format("Splunk_conf: %s", splunkConf));

        // figure out the spark params

        ComputeEngineClusterInfo clusterInfo = ComputeEngineClusterManagerFactory.getInstance()
            .getClusterManager(sparkMasterWebUrl, sparkMasterConnectTimeout).getClusterInfo();

        // Cluster info is fetched fresh for each start, so the free cores and memory checked below
        // reflect the cluster at this moment.
        int numWorkers = clusterInfo.numWorkers();
        int maxWorkers = getMaxSupportedWorkers();
        numWorkers = Math.min(numWorkers, maxWorkers);
        logger.info(String.format("Number of dfc workers to be used: %d, total available cluster workers: %d", numWorkers, clusterInfo.numWorkers()));

        int totalMemoryInSHMbs = totalMemoryMbs();
        logger.info(String.format("Total available memory in the search head: %d mb", totalMemoryInSHMbs));
        // Only 75% of host RAM is shared among coordinator drivers, e.g. 16384 MB gives 12288 MB
        // usable.
        int usableMemory = (int) (totalMemoryInSHMbs * 0.75);
        logger.info(String.format("Total usable memory in the search head: %d mb", usableMemory));

        // Compute the driver memory and cores.
        int dfcDriverMemMbs = Math.max(MIN_DFC_DRIVER_MEM, usableMemory / dfNumSlots);
        dfcDriverMemMbs = Math.min(dfcDriverMemMbs, (int) getMaxDfcDriverMemoryMbs());
        logger.info(String.format("Memory assigned to the dfc driver is: %d mb", dfcDriverMemMbs));

        int totalCoresInSH = Runtime.getRuntime().availableProcessors();
        // E.g. 16 processors over 4 slots gives 4 driver cores; there is no upper cap on driver
        // cores.
        int dfcDriverCores = Math.max(MIN_DFC_DRIVER_CORES, totalCoresInSH / dfNumSlots);
        logger.info(String.format("Cores assigned to the dfc driver is: %d", dfcDriverCores));

        // Compute cores for workers.
        double minWorkerCores = clusterInfo.minWorkerCores();
        // Sizing from the smallest worker keeps each executor within every worker; e.g. 8 cores ×
        // 1.0 over 2 executor slots gives 4 cores each, then capped by getMaxExecutorCores.
        int usableCores = (int) (minWorkerCores * getWorkerCoresRatio());
        int dfcCoresPerExecutor = Math.max(MIN_DFC_EXECUTOR_CORES, usableCores / dfExecutorNumSlots);
        dfcCoresPerExecutor = Math.min(dfcCoresPerExecutor, getMaxExecutorCores());
        logger.info(String.format("Cores assigned to each dfc executor: %d", dfcCoresPerExecutor));
        int coresAvailable = clusterInfo.totalCores() - clusterInfo.coresUsed();
        int layers = getNumExecutorLayers();
        // E.g. 4 cores × 3 workers × 2 layers = 24 cores, compared against the cluster's total
        // minus used cores.
        int totalCoresRequired = dfcCoresPerExecutor * numWorkers * layers;
        logger.info(String.format("Total cores required by the dfc: %d", totalCoresRequired));

        if (coresAvailable < totalCoresRequired) {
            throw new RuntimeException(String.format("Cannot start dfc since not enough cores available in cluster: %d cores available, %d dfc cores required", coresAvailable, totalCoresRequired)); 
        }

        // The coordinator requests exactly the cores it needs, not all the free ones.
        int dfcNumCores = totalCoresRequired;

        // Compute memory for workers.
        int usableWorkerMemMbs = (int) (clusterInfo.minWorkerMemMbs() * getWorkerMemRatio());
        logger.info(String.format("Total usable memory on a dfc worker: %d mb", usableWorkerMemMbs));
        int dfcExecutorMemMbs = Math.max(MIN_DFC_EXECUTOR_MEM_SIZE_MB, usableWorkerMemMbs / dfExecutorNumSlots);
        dfcExecutorMemMbs = Math.min((int) getMaxDfcExecutorMemoryMbs(), dfcExecutorMemMbs);
        logger.info(String.format("Memory assigned to a dfc executor: %d mb", dfcExecutorMemMbs));
        int memoryAvailableMbs = clusterInfo.totalMemoryMbs() - clusterInfo.usedMemoryMbs();
        // Total need is per-executor memory times executor count, e.g. 13107 × 3 × 2 = 78642 MB
        // against the cluster's free memory.
        int requiredTotalMemMbs = dfcExecutorMemMbs * numWorkers * layers;
        logger.info(String.format("Total memory required by dfc: %d mb", requiredTotalMemMbs));

        if (memoryAvailableMbs < requiredTotalMemMbs) {
            throw new RuntimeException(String.format("Cannot start dfc since no more memory available: required: %d mb, available: %d mb", requiredTotalMemMbs, memoryAvailableMbs));
        }

        // One executor per worker per layer, matching the totals checked above.
        int dfcNumExecutors = numWorkers * layers;

	// Only the upper bound is checked here; DFSException takes the logger as well as the message.
	if (controlPort > MAX_ALLOWED_PORT) {
	    throw new DFSException(logger, String.format("Invalid dfc_control_port: %d specified in limits.conf.", controlPort));
	}

	String masterUrl = clusterInfo.masterUrl();

        // E.g. server "sh1" and sid "123.4" give "DATA_FABRIC_1.0.0_sh1_123.4".
        String appName = getDfcTitle(searchHeadName, dfsSid);
        DFCParams dfcParams = new DFCParams(appName, dfcId, controlPort, maxReducePartitionSize, workerReceivingDataPort, workerReceivingDataPortCount,
                                            dfsMasterPort, dfsSid, dfcNumCores, dfcNumExecutors, dfcExecutorMemMbs, dfcDriverMemMbs, dfcCoresPerExecutor, dfNumSlots,
                                            splunkVersion, extraKryoClasses, splunkConf);
        // A one-element array lets the anonymous failure callback set a flag that the polling loop
        // below reads.
        final boolean abort[] = new boolean[1];
        DFCLauncherEmbedded dfcLauncher = new DFCLauncherEmbedded(
            dfcCoresPerExecutor, // each dfc worker node will have this much cores
            dfcNumExecutors,
            dfcExecutorMemMbs,
            dfcDriverMemMbs,
            dfcDriverCores,
            masterUrl, 
            "com.splunk.df.search.DFSSearchCoordinator",
            "dfs-0.0.1.jar",
            dfcParams,
            new Runnable() {
                // Failure callback for the launcher: it sets the abort flag and removes the record
                // under the resource-manager lock so the id's slot is freed.
                @Override
                public void run() {
                    abort[0] = true;
                    logger.error(String.format("DFC launch failed: dfc id: %s", dfcId));
                    // do this in sync since search command invokation is async.
                    synchronized(resourceMgr) {
                        resourceMgr.removeResourceInfo(dfcId, executionType);
                    }
                }
            });

        // The record now holds the launcher; this method never sets RUNNING itself and only waits
        // for the record's state to reach it.
        dri.setLauncher(dfcLauncher);
        long start = System.currentTimeMillis();

        // Polls every 10 ms and ends in one of three ways: the state is RUNNING, the failure
        // callback has set abort, or DFC_START_TIMEOUT_MILLIS has passed.
        while (!dri.getState().equals(DFSSearchCoordinatorState.RUNNING)) {
            // Interrupts and other sleep errors are ignored, so only the abort flag or the timeout
            // stops the wait early.
            try {Thread.sleep(10);} catch (Throwable ignore) {}
            if (abort[0]) {
                throw new RuntimeException(String.format("DFC failed to start: dfs id: %s", dfcId));
            }
            long elapsed = System.currentTimeMillis() - start;
            if (elapsed > DFC_START_TIMEOUT_MILLIS) {
                throw new RuntimeException(String.format("DFC start timeout exceeded: %d millis", elapsed));
            }
        }

        logger.info(String.format("DFC instance started on port: %d, dfs d: %s", dri.getDfcPort(), dfcId));
    }

    /**
     * Two phases: admission checks for an id not yet registered, then a loop that either acks an
     * existing RUNNING record or registers and starts a new coordinator. Every return path sends
     * one line to splunkd first.
     */
    @Override
    protected void runInternal() throws Exception {
        logger.info(String.format("Dispatching search execution: sid: %s, dfs id: %s", dfsSid, dfcId));

        // There is a limit to the # of unique DFC's so that splunk dont have to wait long to make a search run.
        // NB: we are counting dfc's per Search Head and NOT for the full cluster.

        int activeDataFabricAppls = 0;
        // This lookup is not under the lock; a request for an id that is already registered skips
        // both limit checks and goes straight to the loop.
        if (dfsResourceManager.getResourceInfo(dfcId, executionType) == null) { // chances are, this is a new dfc.
            logger.info(String.format("DFC id not yet registered: %s", dfcId));
            synchronized(dfsResourceManager) {
                // The check and the later insert of the dri are under separate acquisitions of the
                // lock, so two new ids can both pass this check; the insert below checks again.
                if (dfsResourceManager.numDfcs() >= coordinatorNumSlots) {
                   String errMsg = "Cannot start any more DFCs, since number of active data fabric searches have exceeded limit for search head. limit=" +  coordinatorNumSlots;
                   sendDfcFailureToSplunkd(writeToSplunk, dfsSid, errMsg);
                   return;
                }
                // check if we have exceeded the number of active data fabric apps on the cluster as well.
                // If so, report the failure to splunkd.
                try {
                    // The cluster count is fetched even when the executor limit is disabled, so a
                    // failure to reach the cluster manager still rejects the request.
                    activeDataFabricAppls = ComputeEngineClusterManagerFactory.getInstance()
                    .getActiveDataFabricApps(sparkMasterWebUrl, sparkMasterConnectTimeout);
                    if (executorNumSlotsEnabled && activeDataFabricAppls >= executorNumSlots) {
                        String errMsg = "Cannot start any more DFCs, since number of active data fabric searches have exceeded maximum number for cluster (or) searchhead. limit=" + executorNumSlots;
                        sendDfcFailureToSplunkd(writeToSplunk, dfsSid, errMsg);
                        return;    
                    }
               } catch(Throwable t) {
                   // The failure message is sent and no coordinator is started.
                   sendDfcFailureToSplunkd(writeToSplunk, dfsSid, String.format("Error Communicating with DFM : %s ", t.getMessage()));
                   return;
               }            
            }
        }
        
        // NOTE: this loop is repeated only while another thread is starting the dfc for this id;
        // a failed start is reported once and ends the request. When the dfc has been successfully
        // started, following spl search requests should pass through this imm.
        while (true) {
            // This lookup is unlocked; the locked re-check below decides whether this thread
            // becomes the starter.
            DFSResourceManager.DFSResourceInfo dri = dfsResourceManager.getResourceInfo(dfcId, executionType);    // check if already exist for this dfc id for same search type.
            if (dri != null && dri.getState().equals(DFSSearchCoordinatorState.RUNNING)) {
                // Let splunkd know about the state of the coordinator. 
                sendDfcInfoToSplunkd(writeToSplunk, dri, dfsSid);
                logger.info(String.format("DFC running and ready to receive search request from splunkd: sid: %s", dfsSid));
                break;
            } 
            else {    // go and spawn a process here.
                synchronized(dfsResourceManager) {
                    // If another thread registered the id between the two lookups, continue goes
                    // back to the top, which re-reads the record until it is RUNNING or has been
                    // removed.
                    dri = dfsResourceManager.getResourceInfo(dfcId, executionType);
                    if (dri != null) {
                        continue;            // dri could be set in here by some other starter thread
                    }
                    // The slot limit again, under the same lock as the insert below.
                    if (dfsResourceManager.numDfcs() >= coordinatorNumSlots) {
                        sendDfcFailureToSplunkd(writeToSplunk, dfsSid, "Cannot start any more DFCs, since number of active data fabric searches have exceeded limit for search head. limit=" +  coordinatorNumSlots);
                        return;
                    }
                    // The record is registered before the launch, with port -1, so concurrent
                    // requests for this id find it and wait instead of starting a second
                    // coordinator.
                    dri = new DFSResourceManager.DFSResourceInfo(dfsSid, executionType, -1);    // pass an invalid default port.
                    dfsResourceManager.addDri(dfcId, executionType, dri);
                    logger.info(String.format("Added dfs id: %s to resource manager", dfcId));
                }
                
                try {
                    // On success there is no break here; the loop runs again, finds the record
                    // RUNNING and sends the ack from the branch above.
                    startDfc(dfcId, dfsMasterPort, dfsSid, dri, dfsResourceManager, executionType, coordinatorNumSlots, executorNumSlots, coordinatorControlPort,
                             maxReducePartitionSize, workerReceivingDataPort, workerReceivingDataPortCount, splunkVersion, extraKryoClasses, splunkConf, searchHeadName);
                } catch (Throwable t) {
                    // if there was an error while starting dfc, then remove the current dri object from resource manager.
                    synchronized(dfsResourceManager) {
                        dfsResourceManager.removeResourceInfo(dfcId, executionType);
                    }
                    logger.error(String.format("Error starting dfc: %s", ExceptionUtils.getFullStackTrace(t)), t);
                    // splunkd gets a generic message; the full stack trace goes only to the log
                    // written just above.
                    sendDfcFailureToSplunkd(writeToSplunk, dfsSid, "Error occurred while trying to start Data Fabric Coordinator. Refer to Data Fabric Master logs(SPLUNK_HOME/var/log/splunk/dfs.log) for details.");
                    return;
                }
            }
        }
    }

    /*Takes the name of the server running splunk and search id and concats to produce appname*/
    private static String getDfcTitle(String serverName, String dfsSid){
        return "DATA_FABRIC_1.0.0_" + serverName + "_" +  dfsSid; 
    }
}
