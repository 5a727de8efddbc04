/*
 * Runs one distributed search from request to result delivery. The constructor reads the request
 * JSON and limits config; runInternal generates phases, sizes partitions per execution state,
 * starts receivers, acknowledges the search process over the socket and blocks for its run-search
 * reply with peers and keep-alive limits. It then runs the batch search and, on the calling
 * thread, turns results into CSV chunks in a bounded queue that a separate dispatcher task writes
 * out as length-prefixed frames. The threads also share one-element arrays: shutdownDispatch ends
 * the dispatcher once all chunks are queued, and abort stops the producer after a dispatcher
 * failure.
 */
package com.splunk.df.search;

import com.google.common.util.concurrent.ListenableFuture;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandOrderInfo;
import com.splunk.commons.ast.nodes.commands.HeadCommand;
import com.splunk.commons.ast.nodes.commands.RdOutCommand;
import com.splunk.commons.ast.nodes.commands.SearchCommand;
import com.splunk.commons.search.HostPort;
import com.splunk.commons.visitors.SplFormatter;
import com.splunk.df.search.compute.ComputeEngine;
import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.ComputeEngineFactory;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.ExecutionHints;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.SearchResultsReceiverStreaming;
import com.splunk.df.search.compute.sdk.Pair;
import com.splunk.df.security.NIOTls;
import com.splunk.df.security.SSLConfig;
import com.splunk.df.util.DFSException;
import com.splunk.df.util.EstimatedEventCount;
import com.splunk.df.util.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.JavaSparkContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * runInternal holds the whole search, runOnFailure reports an error to the search process, and
 * cleanup tells the coordinator to shut down. Fields such as ackSent, processedLogs and
 * splunkPeerList are set during a run and never reset, so an instance carries the state of exactly
 * one search.
 */
public class DFSSearchExecutor extends DFCCallable
{
    static final Logger logger = Logger.getLogger(DFSSearchExecutor.class);
    private final int dfcNumCores;
    /**
     * Rows per result chunk: dispatchResults hands a chunk to the queue as soon as this many rows
     * are collected, and it is also the initial capacity of the chunk list.
     */
    private int DEFAULT_MAX_SEARCH_RESULTS = 100000;
    /**
     * Starts as the server count from the estimatedEventCount config and is replaced by the return
     * of sendResponseAndReceive. The partition estimate for local searches runs before that reply,
     * so it caps head-limited searches with the config count, not the live peer list.
     */
    private int numberOfSplunkPeers;
    /**
     * Size of the peer list received in the run-search reply; it becomes the peer count of every
     * non-federated remote search.
     */
    private int numberOfLocalPeers;
    private final int dfcExecutorMemMbs;
    private final int dfcDriverMemMbs;
    private final long maxReducePartitionSize;
    /**
     * The request object handed in by the coordinator; the constructor reads the server name,
     * user, coordinator address, search object and optional federated block from it.
     */
    private JSONObject receivedInfo;
    /**
     * Combined with the sid to build the DFSSidGenerator, so remote sids produced on this side are
     * tied to this search head name.
     */
    private final String shSignature;
    private final String sid;
    private final JSONObject dfsSearchAST;
    private final SearchResultInfoUtils searchResultsInfo;
    private BufferedWriter bw;
    private final OutputStream rawosToSplunk;
    private BufferedReader br;
    private ArrayList<HostPort> splunkPeerList;
    private JSONObject fshInfo;
    private DFSExecutionState dfsExecutionState;
    /**
     * Set right after the acknowledgement line is flushed; runOnFailure sends an acknowledgement
     * error before this point and an end-of-search error after it.
     */
    private boolean ackSent = false;
    /**
     * Set only when the wait for the run-search reply runs out; runOnFailure then sends neither
     * error message.
     */
    private boolean exceededTimeout = false;
    /**
     * Set once remote logs have been written after all results are queued, so runOnFailure does
     * not gather them a second time.
     */
    private boolean processedLogs=false;
    /**
     * Keeps the engine context so runOnFailure can reach the baseInputDD entry stored in it during
     * runInternal.
     */
    private ComputeEngineContext savedCtxForFailure = null;
    private JavaSparkContext jsc;
    /**
     * True only when the request carries a federated block; it makes runInternal run the federated
     * meta phase before phases are generated.
     */
    private boolean isFshExecution=false;
    /**
     * Milliseconds of dispatcher idleness allowed before a keep-alive chunk is sent; zero until
     * the run-search reply sets it.
     */
    private long maxKeepAliveTime;
    /**
     * How many keep-alives the dispatcher may send in a row without a real chunk before it fails
     * the search; zero until the run-search reply sets it.
     */
    private int maxNumKeepAlive;
    private DFSSidGenerator dfsSidGenerator;
    // Builds the phases whose description is finally sent to the splunk search process across the socket.
    private DFSPhaseFacilitator dfsPhaseFacilitator;
    private Socket connection;
    /**
     * Derived in the constructor and placed in the engine context under cores.per.executor; also
     * passed to every createReceiversDD call.
     */
    private final int dfcCoresPerExecutor;
    private DFSSearchCoordinator dfc;
    private final int dfcConcurrentSearches;
    private final String splunkConf;
    private final int dfcReceiverPort;
    private final int dfcReceiverPortCount;
    private final String dfcIpAddress;
    private final DFSExecutorService searchExecutorSes;
    /**
     * Total event count from the limits config, or 0 when the config has no estimate;
     * getMaxRdOutRecords turns it into the expected record count of local remote searches.
     */
    private final long estimatedEventCount;
    private final String originalUser ;
    /**
     * Federated datasets keyed by their position in the datasets array; stays null when the
     * request has no federated block and is handed to DFSPhaseFacilitator in that state.
     */
    private HashMap<Integer, FederatedDataSetInfo> datasetInfoMap=null;

    /**
     * Federated providers keyed by provider name; a repeated name keeps the last entry. Null
     * outside federated execution.
     */
    private HashMap<String,FederatedDeploymentInfo> deploymentInfoMap=null;
    /**
     * Dataset produced by the federated meta phase; when it is still null at trigger time,
     * runInternal creates an empty one and uses the partition-and-trigger path instead.
     */
    DistributedDataset fshExecutorDD=null;

    /**
     * Reads everything the search needs up front so runInternal only executes. Any missing JSON
     * key in info or in the limits config fails construction, before a thread or socket write
     * happens.
     */
    public DFSSearchExecutor(DFSSearchCoordinator dfc, String sid, JSONObject info, BufferedReader br,
                              OutputStream rawos, JavaSparkContext jsc, Socket connection, long startConnect, int dfcNumCores, int dfcNumExecutors,
                              int dfcExecutorMemMbs, int dfcDriverMemMbs, int dfcConcurrentSearches, long maxReducePartitionSize,
                              int dfcReceiverPort, int dfcReceiverPortCount, String splunkConf, DFSExecutorService searchExecutorSes,
                              SearchResultInfoUtils srInfoHelper)
    {
        this.searchExecutorSes = searchExecutorSes;
        this.dfcReceiverPort = dfcReceiverPort;
        this.dfcReceiverPortCount = dfcReceiverPortCount;
        this.dfcConcurrentSearches = dfcConcurrentSearches;
        this.dfc = dfc;
        this.dfcNumCores = dfcNumCores;
        this.dfcExecutorMemMbs = dfcExecutorMemMbs;
        // Example: 16 cores over 4 executors gives 4; 2 cores over 4 executors gives 0 by integer
        // division, so the MIN_DFC_EXECUTOR_CORES floor applies.
        this.dfcCoresPerExecutor = Math.max(MIN_DFC_EXECUTOR_CORES, dfcNumCores / dfcNumExecutors);
        this.dfcDriverMemMbs = dfcDriverMemMbs;
        this.maxReducePartitionSize = maxReducePartitionSize;
        this.splunkConf = splunkConf;
        // Needs splunkConf to be JSON with limits.dfs; the pair is (server count, total events)
        // and both stay 0 when no estimate is present.
        Pair<Integer,Long> estimationInfo = getEstimatedEventCount(splunkConf);
        this.estimatedEventCount = estimationInfo.second();
        numberOfSplunkPeers = estimationInfo.first();
        logger.debug(String.format("Estimated event count of the index being searched: %d", estimatedEventCount));
        this.connection = connection;
        receivedInfo = info;
        this.sid = sid;
        this.searchResultsInfo = srInfoHelper;
        // Puts the finished flag into the SRI map now, so the key already exists when SRI headers
        // are taken later and the final put in dispatchResults only changes its value, keeping the
        // positional value copy aligned with the header.
        this.searchResultsInfo.getSRI().getDataMap().put(REMOTE_SEARCH_QUERY_FINISHED, false);
        String searchHeadInstanceName = receivedInfo.getString(DFSProtocolConstants.PROTO_DFS_SPLUNK_SERVER_NAME.toString());
        if(searchHeadInstanceName == null)
        {
            logger.error(String.format("Splunk search head instance name not set: %s", sid));
            throw new RuntimeException(String.format("splunk search head instance name not set: %s", sid));
        }
        // The server name becomes the signature that DFSSidGenerator combines with the sid.
        this.shSignature = searchHeadInstanceName;
        logger.info(String.format("Search head instance name used for generating remote sids on dfs side is: %s", searchHeadInstanceName));
        //Get user from receivedInfo
        this.originalUser = receivedInfo.getString(DFSProtocolConstants.PROTO_DFS_USER_ID.toString());
        String dfcIpAddressStr = receivedInfo.getString(DFSProtocolConstants.PROTO_DFS_DFC_IP_ADDRESS.toString());
        // A blank or absent address falls back to the local host address; an explicit loopback
        // address is rejected because remote senders are told to connect to this address.
        if (dfcIpAddressStr == null || "".equals(dfcIpAddressStr.trim())) {
            logger.info("Splunk server.conf does not have dfc_ip_address set. So try to get from localhost address.");
            dfcIpAddressStr = Utils.getLocalHostAddress();
        }
        else if ( "127.0.0.1".equals(dfcIpAddressStr.trim())) {
            throw new DFSException(logger, "Invalid host IP address '127.0.0.1' is defined in server.conf for the Data Fabric Coordinator (DFC) process." );
        }
        this.dfcIpAddress = dfcIpAddressStr ;
        logger.debug("dfcIpAddress=" + dfcIpAddress);
        JSONObject dfsjob = (JSONObject)receivedInfo.get(DFSProtocolConstants.PROTO_DFS_SEARCH_STR.toString());
        // Only the first entry of the search object's sources array is used as the AST for phase
        // generation.
        this.dfsSearchAST = dfsjob.getJSONArray("sources").getJSONObject(0);
        logger.debug("dfsSearchAST=" + dfsSearchAST);
        // Federated execution is chosen here from the request alone; loadFSHInfo must run before
        // the facilitator is built because the facilitator receives datasetInfoMap.
        if(receivedInfo.has(DFSProtocolConstants.PROTO_DFS_FSH_INFO.toString()))
        {
            isFshExecution=true;
            this.fshInfo=receivedInfo.getJSONObject(DFSProtocolConstants.PROTO_DFS_FSH_INFO.toString());
            logger.debug("The FSH blob-->"+fshInfo.toString());
            loadFSHInfo(receivedInfo.getJSONObject(DFSProtocolConstants.PROTO_DFS_FSH_INFO.toString()));
        }

        // In non-federated requests datasetInfoMap is still null at this point and is passed as
        // such.
        dfsPhaseFacilitator = new DFSPhaseFacilitator(dfsSearchAST,datasetInfoMap);

        this.jsc = jsc;
        this.br = br;
        this.rawosToSplunk = rawos;
        // bw and the dispatcher write to the same raw stream: bw carries text lines
        // (acknowledgement, failure line), the dispatcher carries binary length-prefixed frames
        // once the search runs.
        this.bw = new BufferedWriter(new OutputStreamWriter(rawos, StandardCharsets.UTF_8));
        this.dfsSidGenerator = new DFSSidGenerator(shSignature, sid);
        this.splunkPeerList = new ArrayList<>();
        // Both keep-alive limits stay zero until sendResponseAndReceive parses the run-search
        // reply.
        this.maxKeepAliveTime = 0;
        this.maxNumKeepAlive = 0;
        dfsExecutionState = DFSExecutionState.UNKNOWN;
        logger.info(String.format("Number of cores: %d, indexers: %d, executor memory in mbs: %d, driver memory in mbs: %d",
                dfcNumCores, numberOfSplunkPeers, dfcExecutorMemMbs, dfcDriverMemMbs));
    }

    /**
     * Builds both federated maps from fshServiceAccountInfo in this.fshInfo. Datasets get keys
     * 0..n-1 in array order, which estimateFederatedEventCount later pairs with logical sids;
     * providers are keyed by federated.provider, so a provider listed twice keeps its last entry.
     */
    private void loadFSHInfo(JSONObject jsonObject)
    {
        this.datasetInfoMap = new HashMap<Integer, FederatedDataSetInfo>();
        this.deploymentInfoMap= new HashMap<String, FederatedDeploymentInfo>();
        JSONObject fshObject=this.fshInfo.getJSONObject("fshServiceAccountInfo");
        JSONArray dataSetArray= fshObject.getJSONArray("datasets");
        for (int i = 0; i < dataSetArray.length(); i++)
        {
            JSONObject element = dataSetArray.getJSONObject(i);
            FederatedDataSetInfo federatedDataSetInfo = new FederatedDataSetInfo(element.getString("dataset"),
                    element.getString("search"), element.getString("federated.provider"),i);
            datasetInfoMap.put(i, federatedDataSetInfo);
        }

        JSONArray deploymentArray= fshObject.getJSONArray("providers");
        for (int i = 0; i < deploymentArray.length(); i++)
        {
            JSONObject element = deploymentArray.getJSONObject(i);
            FederatedDeploymentInfo federatedDeploymentInfo = new FederatedDeploymentInfo(element.getString("ip"),
                    element.getInt("splunk.port"), element.getString("federated.provider"),
                    element.getString("splunk.serviceAccount"), element.getString("password")
                   );
            deploymentInfoMap.put(element.getString("federated.provider"),federatedDeploymentInfo);
        }

    }

    /**
     * Returns the field parsed as a Double, or null when the SRI lacks it; the value must be a
     * numeric string or Double construction throws NumberFormatException.
     */
    private static Double getSRITimeValue(SearchResult searchResultsInfo, SearchResult.FieldMeta field)
    {
        if (searchResultsInfo.containsField(field)) {
            String val = (String) searchResultsInfo.getFieldValue(field);
            return new Double(val);
        }
        return null;
    }

    /**
     * Reads limits.dfs.estimatedEventCount through EstimatedEventCount; without that key both
     * results are 0, which later makes getMaxRdOutRecords fall back to its default.
     */
    private Pair<Integer,Long> getEstimatedEventCount(String splunkConf)
    {
        JSONObject dfsExecution = (new JSONObject(splunkConf)).getJSONObject("limits").getJSONObject("dfs");
        long estimatedEventCount = 0;
        int numIndexServers = 0;
        if (dfsExecution.has("estimatedEventCount")) {
            EstimatedEventCount ec = new EstimatedEventCount(dfsExecution.getJSONArray("estimatedEventCount"));
            estimatedEventCount = ec.getTotalEventCount();
            numIndexServers = ec.getSplunkServerCount();
        }
        logger.info("Estimated Event Count = " + estimatedEventCount);
        logger.info(String.format("number of index servers: %d",numIndexServers));
        // Order matters to the constructor: first is the server count, second the total event
        // count.
        return new Pair(numIndexServers, estimatedEventCount);
    }

    /**
     * DFS_RDIN_BOOST overrides BOOST_RDIN when it parses as a double, e.g. "1.5"; any parse
     * failure is logged and the constant is kept rather than failing the search.
     */
    private static double getRdinBoost()
    {
        double boost = ComputeEngineConstants.BOOST_RDIN;
        String boostStr = System.getenv("DFS_RDIN_BOOST");
        if (boostStr != null) {
            try {
                boost = Double.valueOf(boostStr);
            } catch (Throwable t) {
                logger.info(String.format("rdin boost envvar was invalid: %s, " +
                                "reason: %s, hence the default would be used: %.2f", boostStr, t.getMessage(),
                        boost));
            }
        }
        return boost;
    }

    /**
     * Precedence: MAX_NUM_RDOUT_RECORDS env var, then estimate times boost, then
     * DEFAULT_NUM_RDOUT_RECORDS. Unlike the boost, a non-numeric env var here throws
     * NumberFormatException. Example: an estimate of 2,000,000 with a boost of 1.5 gives 3,000,000
     * records.
     */
    private static long getMaxRdOutRecords(long estimatedEventCount)
    {
        //assume max 1billion records in remote search
        long numRdoutRecs = ComputeEngineConstants.DEFAULT_NUM_RDOUT_RECORDS;
        String numRdoutRecsStr =  System.getenv("MAX_NUM_RDOUT_RECORDS");
        if (numRdoutRecsStr != null) {
            numRdoutRecs = Long.valueOf(numRdoutRecsStr);
            logger.info(String.format("setting the max rdout records to: %d based on envvar, " +
                    "this will override event count estimation from splunkd", numRdoutRecs));
        } else if (estimatedEventCount > 0) {

            double rdinBoost = DFSSearchExecutor.getRdinBoost();
            // The cast truncates, so 1,000,001 × 1.5 = 1,500,001.5 becomes 1,500,001.
            numRdoutRecs = (long)(estimatedEventCount * rdinBoost);
            logger.info(String.format("setting the max rdout records to: %d based on estimation count from splunkd, boost: %.2f",
                    numRdoutRecs, rdinBoost));
        } else {
            logger.info(String.format("setting the max rdout records to: %d as default since no envvar or count estimation has been received",
                    numRdoutRecs));
        }
        return numRdoutRecs;
    }

    /**
     * Walks up the source chain from the given node and returns the first HeadCommand found above
     * it. The walk stops with null at a SearchCommand or at a node without a source, so a head
     * beyond the search command is never returned.
     */
    private static HeadCommand getHeadSource(CommandNode cn)
    {
        if (cn instanceof SearchCommand)
        {
            logger.info(String.format ("stopping since command node is search node"));
            return null;
        }
        CommandNode parent = cn.getSource();
        if (parent == null)
        {
            return null;
        }
        if (parent instanceof HeadCommand)
        {
            return (HeadCommand)parent;
        }
        return getHeadSource(parent);
    }

    /**
     * Sizes the receive side of one remote search. When a head command sits above the rdout, the
     * expected records are capped at limit × peers; example: head 100 on 4 peers gives 400, so
     * min(400, 1,000,000) = 400 records. The capped count and the rdout's field count go to
     * defaultPartitionCount.
     */
    private static int getRdinPars(ExecutionHints hints, CommandNode cn, long rdinRecs, int numPeers)
    {
        if (!(cn instanceof RdOutCommand))
        {
            throw new RuntimeException(String.format("expected rdout command node but got %s", cn.getClass().getName()));
        }
        RdOutCommand rcn = (RdOutCommand) cn;
        HeadCommand hc = getHeadSource(rcn);
        long maxHead = -1;
        if (hc != null)
        {
            // The limit is parsed from its text form, so a non-numeric limit throws; a negative
            // limit or zero peers leaves rdinRecs uncapped.
            maxHead = Long.parseLong(hc.getLimit().toString());
            if (maxHead > -1 && numPeers > 0)
            {
                long totalRecs = (maxHead * numPeers);
                rdinRecs = Math.min(totalRecs, rdinRecs);
                logger.info(String.format("capping number of recs from rdout to: %d based on pre-head assumption, " +
                                "and num index peers: %d, pre-head on each indexer: %d",
                        rdinRecs, numPeers, maxHead));
            }
        }
        int numFields = rcn.getAvailableFields().size();
        logger.info(String.format("Number of fields in rdout command node: %d, the fields are: %s",
                numFields,rcn.getAvailableFields().toString()));

        return hints.defaultPartitionCount(rdinRecs, numFields);
    }

    /**
     * Federated counterpart of getRdinPars: the field count comes from the dataset metadata
     * instead of an rdout node.
     */
    private static int getRdInPartitionsForFSH(ExecutionHints hints, long rdInRecs,int numFields)
    {
        logger.info(String.format("Number of records %d and fields %d",rdInRecs,numFields));
        return hints.defaultPartitionCount(rdInRecs, numFields);
    }


    /**
     * Looks up estimatedResultCount and numFields for a dataset, matching names
     * case-insensitively; when several entries match, the last wins, and with no match it returns
     * (Long.MAX_VALUE, 0). JSON errors are logged and rethrown.
     */
    private static Pair<Long, Integer> getPartitioningInfoFromDataSet(String dataSet,JSONObject fshInfo)
    {
        Long maxRecords = Long.MAX_VALUE;
        Integer numFields = 0;

        try
        {
            JSONObject fshObject=fshInfo.getJSONObject("fshServiceAccountInfo");
            JSONArray dataSetArray= fshObject.getJSONArray("datasets");
            for (int i = 0; i < dataSetArray.length(); i++)
            {
                JSONObject element = dataSetArray.getJSONObject(i);
                if(element.getString("dataset").equalsIgnoreCase(dataSet))
                {
                    maxRecords = element.getLong("estimatedResultCount");
                    numFields = element.getInt("numFields");
                }
            }
        }
        catch(JSONException je)
        {
            logger.error(je.toString());
            throw  je;
        }

        return new Pair<Long, Integer>(maxRecords,numFields);
    }


    /**
     * Returns the dataset whose sid list contains the sid, compared case-insensitively. The break
     * leaves only the inner loop, so if several datasets list the sid, the last one in map
     * iteration order wins; with assertions off a miss returns null.
     */
    private static String getDataSetForSid(String sid, HashMap<String, List<String>> dataSetToRemoteSid)
    {
        String dataSet=null;
        for(Map.Entry<String, List<String>> entry : dataSetToRemoteSid.entrySet())
        {
            ListIterator<String> litr= entry.getValue().listIterator();
            while(litr.hasNext())
            {
                if(sid.equalsIgnoreCase(litr.next()))
                {
                    dataSet=entry.getKey();
                    break;
                }
            }
        }
        assert(dataSet!=null);
        return dataSet;
    }

    /**
     * Field names in the collection's iteration order, one per slot.
     */
    private String[] convert(Collection<SearchResult.FieldMeta> fields)
    {

        String[] strFields=new String[fields.size()];
        Iterator<SearchResult.FieldMeta> fieldsItr=fields.iterator();
        int idx=0;
        while(fieldsItr.hasNext())
        {
            SearchResult.FieldMeta field=fieldsItr.next();
            strFields[idx]=field.fieldName();
            idx++;
        }
        return strFields;
    }

    /**
     * True when the fetch-log setting is enabled, or is disabledSavedSearches and the SRI marks
     * the search as not saved. With disabledSavedSearches but no saved-search field, or any other
     * value, it returns false.
     */
    private static boolean getRemoteDownloadMode(SearchResult searchResultsInfo) {
        if (searchResultsInfo.containsField(ComputeEngineConstants.FETCH_REMOTE_SEARCH_LOG)) {
            String frsl = (String) searchResultsInfo.getFieldValue(ComputeEngineConstants.FETCH_REMOTE_SEARCH_LOG);
            if (frsl.equals("enabled") || (frsl.equals("disabledSavedSearches") &&
                    searchResultsInfo.containsField(ComputeEngineConstants.IS_SAVED_SEARCH) &&
                    !Boolean.valueOf((String) searchResultsInfo.getFieldValue(ComputeEngineConstants.IS_SAVED_SEARCH)))) {
                return true;
            }
        }
        return false;
    }


    protected Object runInternal() throws Exception
    {
        ComputeEngine engine = null;
        long start = System.currentTimeMillis();
        logger.info(String.format("Dfs search executor: running new search: sid: %s", sid));
        ComputeEngineContext ctx = new ComputeEngineContext();
        // The context must be filled before the engine is created, and is saved here so
        // runOnFailure can use it even if later steps fail.
        setEngineContext(ctx);
        savedCtxForFailure = ctx;
        // This first engine supplies the execution hints and the empty datasets used for
        // receivers; it is rebuilt further down once the context holds the base input dataset.
        engine = ComputeEngineFactory.getInstance().newInstance(ComputeEngineConstants.EngineType.SPARK, ctx);
        // setEngineContext never adds execution.hints, so it is read only after engine creation.
        ExecutionHints hints = (ExecutionHints) ctx.get("execution.hints");
        // The meta phase result is kept in fshExecutorDD so the trigger step can reuse it instead
        // of partitioning again.
        if(isFshExecution)
        {
            long metaProcessingStart=System.currentTimeMillis();
            FSHMetaPhaseExecutor fshMetaPhaseExecutor=new FSHMetaPhaseExecutor();
            logger.info(String.format("The number of federated datasets is %d",datasetInfoMap.size()));
            this.fshExecutorDD=fshMetaPhaseExecutor.executeDistributedMetaPhase(engine.emptyDataset(),this.datasetInfoMap,this.deploymentInfoMap);
            logger.info(String.format("FSH MetaProcessing time taken=%d milliseconds.",(System.currentTimeMillis()-metaProcessingStart)));
        }

        // Phase generation must come first: the search counts, execution state, rdout commands and
        // sid lists read below all come from it.
        dfsPhaseFacilitator.generatePhases(dfsSidGenerator);
        int numberOfRemoteSearches = dfsPhaseFacilitator.getNumberOfRemoteSearches();
        int numberOfFSHSearches = dfsPhaseFacilitator.getNumberOfFederatedSearch();
        HashMap<String,List<String>> dataSetToRemoteSid=null;
        DistributedDataset root = null;
        Pair<DistributedDataset, List<HostPort>> receiversAndHostPorts = null;
        DistributedDataset receiversdd = null;
        HashMap<String,String> logicalToPhysicalSid=null;
        HashMap<String,Integer> logicalToFieldNum = new HashMap<String,Integer>();
        Pair<Integer, Long> pInfo = null;
        List<HostPort> hostPortsList = null;
        assert(numberOfRemoteSearches >= 0);
        assert(numberOfFSHSearches >= 0);
        ArrayList<RemoteSearchInfo> remoteSearchInfoArrayList = new ArrayList<>();
        // Placeholders; every handled execution state overwrites both before they are used.
        long parSize = Long.MAX_VALUE;
        int numPars = 1;
        // Stays -1 when TLS is off or the keystore provider fails to start; the value is passed
        // unchanged to the receivers.
        int keyStoreProviderPort = -1 ;

        /*
         * Start up the keystore info provider when TLS is enabled
         */
        if (SSLConfig.getInstance().isTlsEnabled()) {
            try {
                // A start failure is only logged, so the search goes on with the port still -1.
                keyStoreProviderPort = NIOTls.startSSLConfigInfoProviderServer(sid, dfcIpAddress, searchExecutorSes, dfc, searchResultsInfo);
            } catch (Exception ex) {
                logger.error("Error starting the keystore info provider");
                logger.error(ex.getMessage());

            }
        }

        dfsExecutionState = dfsPhaseFacilitator.getCurrentDFSExecutionState();
        logger.debug("Post Phase Facilitation DFS execution state:"+dfsExecutionState.toString());

        switch(dfsExecutionState)
        {

            // Local searches: size partitions from the rdout commands, start receivers, then
            // rewrite the rdout commands with the receivers' host/ports so remote results are sent
            // to them. This call passes false where the federated states pass true.
            case LOCAL_ONLY:
                assert(numberOfRemoteSearches > 0);
                assert(numberOfFSHSearches == 0);
                ArrayList<String> remoteSidList = dfsSidGenerator.getRemoteSidList();
                pInfo = estimatePartitionForLocalDep(remoteSearchInfoArrayList,remoteSidList,hints,numberOfRemoteSearches);
                numPars = pInfo.first();
                parSize = pInfo.second();
                root = engine.emptyDataset();
                receiversAndHostPorts = ReceiversDDFactory.createReceiversDD(root,
                        dfcReceiverPort, dfcReceiverPortCount, numPars, keyStoreProviderPort, dfcIpAddress, dfcNumCores, false, dfcCoresPerExecutor);
                receiversdd = receiversAndHostPorts.first();
                hostPortsList=receiversAndHostPorts.second();
                dfsPhaseFacilitator.updateRDoutWithListeners(hostPortsList);
                break;

            // Federated searches: the rdout commands are not rewritten; the receiver host/ports go
            // to the federated trigger instead, which returns the logical-to-physical sid map.
            case FEDERATED_ONLY:
                assert(numberOfRemoteSearches == 0);
                assert(numberOfFSHSearches > 0);
                remoteSidList = dfsSidGenerator.getFSHRemoteSidList();
                dataSetToRemoteSid = dfsPhaseFacilitator.getDataSetToRemoteSid();
                assert(dataSetToRemoteSid!=null);
                pInfo = estimateFederatedEventCount(remoteSearchInfoArrayList, remoteSidList, dataSetToRemoteSid,logicalToFieldNum,hints);
                numPars = pInfo.first();
                parSize = pInfo.second();
                root = engine.emptyDataset();
                receiversAndHostPorts = ReceiversDDFactory.createReceiversDD(root,
                        dfcReceiverPort, dfcReceiverPortCount, numPars,keyStoreProviderPort,dfcIpAddress,dfcNumCores, true, dfcCoresPerExecutor);
                receiversdd = receiversAndHostPorts.first();
                hostPortsList = receiversAndHostPorts.second();

                // Without a meta phase result the trigger also partitions the work and needs the
                // provider map; with one, the existing dataset is reused.
                if (fshExecutorDD==null) {
                    this.fshExecutorDD = engine.emptyDataset();
                    logicalToPhysicalSid = FSHTriggerDDFactory.executeFSHPartitioningAndTrigger(
                            this.fshExecutorDD,
                            this.datasetInfoMap,
                            this.deploymentInfoMap,
                            dataSetToRemoteSid,
                            hostPortsList,
                            this.originalUser);
                } else {
                    logicalToPhysicalSid = FSHTriggerDDFactory.executeFSHTrigger(
                            this.fshExecutorDD,
                            this.datasetInfoMap,
                            dataSetToRemoteSid,
                            hostPortsList,
                            this.originalUser);
                }
                assert (logicalToPhysicalSid!=null);
                // Every entry registered in this state must have a logical sid starting with fsh;
                // each is switched to its physical sid and keeps the logical one as fshSid.
                for(int i=0;i<remoteSearchInfoArrayList.size();i++)
                {

                    String currentSid = remoteSearchInfoArrayList.get(i).sid();
                    if (!currentSid.startsWith("fsh"))
                    {

                        throw new DFSException(logger,String.format("FSH Execution missing physical SID for logical Sid=%s.",currentSid));
                    }
                    remoteSearchInfoArrayList.get(i).setSid(logicalToPhysicalSid.get(currentSid));
                    remoteSearchInfoArrayList.get(i).setFshSid(currentSid);
                }
                // Published for later engine stages; logicalToFieldNum was filled by
                // estimateFederatedEventCount.
                ctx.addContext("fshRemoteSidMap", logicalToPhysicalSid);
                ctx.addContext("fshRemoteFieldNumMap", logicalToFieldNum);
                break;

            // Partition counts add up while partition size takes the larger one.
            // estimateFederatedEventCount always returns 1 as its count, so local 8 partitions of
            // 1,000 plus federated size 5,000 gives 9 partitions of 5,000.
            case MIXED_MODE:
                // Estimate for local dep
                assert(numberOfRemoteSearches > 0);
                assert(numberOfFSHSearches > 0);
                remoteSidList = dfsSidGenerator.getRemoteSidList();
                pInfo = estimatePartitionForLocalDep(remoteSearchInfoArrayList,remoteSidList,hints,numberOfRemoteSearches);
                numPars = pInfo.first();
                parSize = pInfo.second();
                //Estimate Federated
                remoteSidList = dfsSidGenerator.getFSHRemoteSidList();
                dataSetToRemoteSid = dfsPhaseFacilitator.getDataSetToRemoteSid();
                assert(dataSetToRemoteSid!=null);
                pInfo = estimateFederatedEventCount(remoteSearchInfoArrayList, remoteSidList, dataSetToRemoteSid,logicalToFieldNum,hints);
                numPars += pInfo.first().intValue();
                parSize = Math.max(parSize,pInfo.second());
                //Initialize RDIN
                root = engine.emptyDataset();
                receiversAndHostPorts = ReceiversDDFactory.createReceiversDD(root,
                        dfcReceiverPort, dfcReceiverPortCount, numPars,keyStoreProviderPort,dfcIpAddress,dfcNumCores, true, dfcCoresPerExecutor);
                receiversdd = receiversAndHostPorts.first();
                hostPortsList = receiversAndHostPorts.second();
                dfsPhaseFacilitator.updateRDoutWithListeners(hostPortsList);

                if (fshExecutorDD==null)
                {
                    this.fshExecutorDD = engine.emptyDataset();
                    logicalToPhysicalSid = FSHTriggerDDFactory.executeFSHPartitioningAndTrigger(this.fshExecutorDD,
                            this.datasetInfoMap,
                            this.deploymentInfoMap,
                            dataSetToRemoteSid,
                            hostPortsList,
                            this.originalUser);
                }
                else
                {
                    logicalToPhysicalSid = FSHTriggerDDFactory.executeFSHTrigger(this.fshExecutorDD,
                            this.datasetInfoMap,
                            dataSetToRemoteSid,
                            hostPortsList,
                            this.originalUser);
                }
                assert (logicalToPhysicalSid!=null);
                for(int i=0;i<remoteSearchInfoArrayList.size();i++)
                {
                    String currentSid = remoteSearchInfoArrayList.get(i).sid();
                    // Local entries share the list and keep their sids; only fsh-prefixed entries
                    // are remapped.
                    if (currentSid.startsWith("fsh"))
                    {
                        remoteSearchInfoArrayList.get(i).setSid(logicalToPhysicalSid.get(currentSid));
                        remoteSearchInfoArrayList.get(i).setFshSid(currentSid);
                    }
                }
                ctx.addContext("fshRemoteSidMap", logicalToPhysicalSid);
                ctx.addContext("fshRemoteFieldNumMap", logicalToFieldNum);
                break;

            // Thrown before the acknowledgement is sent, so runOnFailure reports it as an
            // acknowledgement error.
            case UNKNOWN:
                throw new UnsupportedOperationException("Phase generation failed, DFS execution state unknown.");
        }

        // Blocks until the search process answers; in every non-local state it returns 1.
        numberOfSplunkPeers = sendResponseAndReceive();
        numberOfLocalPeers = splunkPeerList.size();
        logger.info(String.format("updated the number of splunk indexer peer based on response from sh: %d",
                numberOfSplunkPeers));
        // An empty splunkpeers list in local execution ends the search here.
        if (numberOfSplunkPeers == 0)
        {
            throw new DFSException(logger,"Number of indexers is 0 so shutting down the search.");
        }
        logger.info(String.format("The number of searches being registered for execution in the data layer in remoteSearchInfoArrayList is=%d.",remoteSearchInfoArrayList.size()));
        // Federated searches always have one peer; local searches take the size of the peer list
        // just received.
        for (int i=0;i<remoteSearchInfoArrayList.size();i++)
        {
            RemoteSearchInfo currInfo = remoteSearchInfoArrayList.get(i);
            if (currInfo.fshSid()!=null)
            {
                logger.info("FSH Sid " + currInfo.sid());
                currInfo.setNumPeers(1);
            }
            else
            {
                currInfo.setNumPeers(numberOfLocalPeers);
            }
        }
        RemoteSearchInfo[] remoteSearchInfos = new RemoteSearchInfo[remoteSearchInfoArrayList.size()];
        remoteSearchInfoArrayList.toArray(remoteSearchInfos);
        // Built only after peer counts are set on each RemoteSearchInfo. Stored as (dataset,
        // partition size) under baseInputDD, the key runOnFailure reads to gather logs.
        DistributedDataset baseDD = BaseInputDDFactory.createInputDD(receiversdd, remoteSearchInfos, parSize, ctx);
        ctx.addContext("baseInputDD", new Pair(baseDD, parSize));
        ctx.addContext("numSplunkIndexers", numberOfSplunkPeers);
        ctx.addContext("numRemoteSearches",numberOfFSHSearches+numberOfRemoteSearches);
        logger.debug(String.format("Number of remote searches set into context: %d", numberOfRemoteSearches));
        // Rebuilt so the engine sees baseInputDD, the indexer count and the total remote search
        // count now in the context.
        engine = ComputeEngineFactory.getInstance().newInstance(ComputeEngineConstants.EngineType.SPARK, ctx);

        // One-element array so the anonymous dispatcher can read a value this thread writes;
        // dispatchResults sets it only after the last chunk has been queued.
        boolean[] shutdownDispatch = new boolean[1];
        shutdownDispatch[0] = false;
        // Capacity 10 bounds buffered chunks; when full, the producer waits in one-second steps
        // and rechecks abort.
        LinkedBlockingDeque<ChunkToDispatch> chunkDispatchQueue = new LinkedBlockingDeque<>(10);
        // abort is checked by the producer, both before each record and while waiting on a full
        // queue. The dispatcher's runOnFailure assigns it.
        Throwable[] abort = new Throwable[1];
        // The dispatcher runs on the executor service while this thread produces chunks; it owns
        // all writes to the raw stream from here until it closes it.
        ListenableFuture dispatchFuture = searchExecutorSes.submit(new DFCCallable()
        {
            protected Object runInternal() throws Exception
            {
                boolean shutdownRequested = false;
                long lastTransmitTime = System.currentTimeMillis();
                while(true)
                {
                    long curTime = System.currentTimeMillis();
                    // The 10 ms poll lets the loop notice the shutdown flag and idle time even
                    // when no chunk arrives.
                    ChunkToDispatch chunkToDispatch = chunkDispatchQueue.poll(10, TimeUnit.MILLISECONDS);
                    long pollingTime = System.currentTimeMillis() - curTime;
                    if (pollingTime > 1000)
                    {
                        // unusually long polling from the dispatch queue is not expected, hence logged as debug
                        logger.debug("Time spent to poll from dispatch queue: " +  pollingTime);
                    }
                    if (chunkToDispatch == null)
                    {
                        // Shutdown takes two empty polls: the first after the flag is seen sets
                        // shutdownRequested, the next writes the end marker, closes the stream and
                        // returns.
                        if (shutdownRequested)
                        {
                            logger.debug("Shutting down dispatcher since shutdown had been requested and no more chunks left to process");
                            // The end marker is a four-byte length of zero; all bytes are zero, so
                            // it needs no byte reversal.
                            ByteBuffer bb = ByteBuffer.allocate(Integer.BYTES);
                            bb.putInt(0);
                            byte[] endMarkerBuff = bb.array();
                            rawosToSplunk.write(endMarkerBuff);
                            rawosToSplunk.flush();
                            rawosToSplunk.close();
                            return null;
                        }
                        if (shutdownDispatch[0])
                        {
                            logger.debug("Requesting shutdown of dispatch thread after all remaining result chunks are sent to splunkd");
                            shutdownRequested = true;
                        }
                        long timeSinceLastTransmit = System.currentTimeMillis() - lastTransmitTime;
                        // Example: with 75,000 ms and a limit of 3, keep-alives go out after each
                        // 75 s idle stretch, and the fourth idle stretch in a row, about 300 s
                        // without a real chunk, fails the search.
                        if (!shutdownRequested && timeSinceLastTransmit > maxKeepAliveTime)
                        {
                            // if max keep alive count has been reached then throw a time out exception
                            if (currentKeepAliveCount >= maxNumKeepAlive)
                            {
                                throw new DFSException(logger, String.format("Search timed out, dfc has sent %d keep alive; " +
                                        "maxKeepAliveTime %d", currentKeepAliveCount, maxKeepAliveTime));
                            }
                            chunkToDispatch = getKeepAlive();
                            currentKeepAliveCount++;
                            logger.debug("Sending keep alive number: " + currentKeepAliveCount + " at " + System.currentTimeMillis());
                        } else {
                            continue;
                        }
                    } else {
                        // Any real chunk resets the count, so the limit applies only to
                        // consecutive keep-alives.
                        currentKeepAliveCount = 0;
                    }
                    logger.debug("Dispatching chunk...");
                    String payload;
                    // Keep-alives and chunks without rows send only the header line and SRI part.
                    if (chunkToDispatch.getSRSetSize() == 0)
                    {
                        payload = String.format("%s\n%s", chunkToDispatch.getHeader(), chunkToDispatch.getSri());
                    }
                    else
                    {
                        payload = String.format("%s\n%s%s", chunkToDispatch.getHeader(), chunkToDispatch.getSri(), chunkToDispatch.getSrSet());
                    }
                    byte[] payloadToSend = payload.getBytes(StandardCharsets.UTF_8);
                    int sizeOfPayload = payloadToSend.length;
                    // ByteBuffer writes big-endian and the reverse turns it into little-endian.
                    // Example: a 300-byte payload, 0x0000012C, goes out as 2C 01 00 00 followed by
                    // the payload.
                    ByteBuffer bb = ByteBuffer.allocate(Integer.BYTES);
                    bb.putInt(sizeOfPayload);
                    byte[] sizebuff = bb.array();
                    ArrayUtils.reverse(sizebuff);
                    rawosToSplunk.write(sizebuff);
                    rawosToSplunk.write(payloadToSend);
                    rawosToSplunk.flush();
                    lastTransmitTime = System.currentTimeMillis();
                }
            }

            // Sets abort first so the producer stops at its next record or queue wait, then
            // reports the error to the search process and asks the coordinator to shut down.
            protected Object runOnFailure(Throwable t)
            {
                logger.error(String.format("error executing search: %s", t.getMessage()), t);
                abort[0] = t;
                if (!(t instanceof DFSException)) {
                    t = new DFSException(logger, String.format("Error caused while sending chunk to splunk search process , error cause=%s", t.getMessage()));
                }
                searchResultsInfo.sendEndofSearchErrorSRI(Thread.currentThread(), t);
                dfc.informMasterDfcShutdown();
                return t;
            }

            private int currentKeepAliveCount = 0;
            private boolean isCached = false;
            private ChunkToDispatch keepAlive;

            // Built once and reused, so every keep-alive carries the SRI values present at the
            // first one. The results part is an empty string, which sends it down the
            // header-plus-SRI path.
            private ChunkToDispatch getKeepAlive() throws Exception {
                if (!isCached) {
                    SearchResult.FieldMeta[] sriKeys = getSriKeys(searchResultsInfo.getSRI());
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    BufferedWriter chunkWriter = new BufferedWriter(new OutputStreamWriter(baos));
                    CSVPrinter csvPrinter = CSVFormat.DEFAULT.withHeader(SearchResultsWriter.convert(sriKeys)).print(chunkWriter);
                    Object[] sriValues = new Object[sriKeys.length];
                    // Values are copied by position from the data map's current order, matching
                    // the header just taken from the same map.
                    System.arraycopy(searchResultsInfo.getSRI().getDataMap().values().toArray(), 0, sriValues, 0, sriKeys.length);
                    csvPrinter.printRecord(sriValues);
                    csvPrinter.flush();
                    String sriPayload = new String(baos.toByteArray());
                    keepAlive = new ChunkToDispatch(sriPayload, new String());
                    isCached = true;
                }
                return keepAlive;
            }
        });
        SplunkReleaseVersion version = this.dfc.getSplunkVersion();
        logger.debug("Splunk version:"+version.toString());
        // Runs the generated phase against the rebuilt engine; results are read only later in
        // dispatchResults.
        DistributedDataset srdd = engine.executeBatchSearch(dfsPhaseFacilitator.getDFSPhase());
        //Prepare a metrics lookup table for FSH search
        HashMap<String,Pair<String,String>> remoteSidToDataSetDeployment= new HashMap<String, Pair<String, String>>();
        // Federated and mixed searches need physical sid to dataset and provider names to label
        // remote metrics.
        if (!dfsExecutionState.equals(DFSExecutionState.LOCAL_ONLY))
        {
            populateFSHMetricsLookup(remoteSidToDataSetDeployment,logicalToPhysicalSid,dataSetToRemoteSid);
        }
        // Produces chunks on this thread; the wait on the future returns once the dispatcher has
        // written the end marker or stopped.
        dispatchResults(srdd, chunkDispatchQueue, shutdownDispatch, abort, sid, ctx, remoteSidToDataSetDeployment);
        dispatchFuture.get();
        logger.info(String.format("Sid: %s: all srs dispatched to splunkd, hence shutting down the search executor, total time taken: %d millis", sid, (System.currentTimeMillis() - start)));
        engine.close();
        return null;
    }

    /**
     * For each logical sid from the trigger, finds datasets that list it case-insensitively and
     * maps the physical sid to (dataset, provider). A sid listed under several datasets keeps the
     * last one visited.
     */
    private void populateFSHMetricsLookup(HashMap<String, Pair<String, String>> remoteSidToDataSetDeployment,HashMap<String, String> logicalToPhysicalSid,HashMap<String, List<String>> dataSetToLogicalSid)
    {
        for (Map.Entry<String, String> entry : logicalToPhysicalSid.entrySet())
        {
           String logicalSid = entry.getKey();
            String physicalSid = entry.getValue();
            logger.info("Logical sid="+logicalSid+" mapping to physical sid="+physicalSid);

            for(Map.Entry<String, List<String>> dataSetItem : dataSetToLogicalSid.entrySet())
            {
                String dataset = dataSetItem.getKey();
                List<String> remoteSidList = dataSetItem.getValue();
                Iterator<String> itr= remoteSidList.iterator();
                while(itr.hasNext())
                {
                    String remoteSid=itr.next();
                    if (remoteSid.equalsIgnoreCase(logicalSid))
                    {
                        String deployment=getDeploymentForDataSet(dataset);
                        remoteSidToDataSetDeployment.put(physicalSid,new Pair<String, String>(dataset,deployment));
                    }
                }
            }
        }
    }

    /**
     * Dataset keys are split at the first colon and the part after it is matched
     * case-insensitively against fshServiceAccountInfo datasets; example "a:b:c" gives "b:c". A
     * key without a colon throws ArrayIndexOutOfBoundsException.
     */
    private String getDeploymentForDataSet(String dataset)
    {
        String[] kindAndName = dataset.split(":",2);
        String dataSetName = kindAndName[1];
        JSONObject fshObject=this.fshInfo.getJSONObject("fshServiceAccountInfo");
        JSONArray dataSetArray= fshObject.getJSONArray("datasets");
        String deploymentName=null;
        for(int i=0;i<dataSetArray.length();i++)
        {
            JSONObject element = dataSetArray.getJSONObject(i);
            if(element.getString("dataset").equalsIgnoreCase(dataSetName))
            {
                deploymentName=element.getString("federated.provider");
                break;
            }
        }
        assert(deploymentName!=null);
        return deploymentName;
    }

    /**
     * Three outcomes: before the acknowledgement, an acknowledgement error; after it and without a
     * reply timeout, remote logs (if not yet written) and an end-of-search error SRI; after a
     * timeout, no message. Every path then informs the coordinator and closes the streams.
     */
    @Override
    protected Object runOnFailure(Throwable t) throws Exception
    {
        logger.error(String.format("error received while running search executor: %s", t.getMessage()), t);
        if (!ackSent)
        {
            logger.error("Exception encountered prior to sending acknowledgement response for search query");
            searchResultsInfo.sendAckError(Thread.currentThread(), t);
        }
        else if (!exceededTimeout)
        {
            if (!processedLogs)
            {
                // Null when the failure came before the base input dataset was stored, in which
                // case no logs are gathered.
                Pair<DistributedDataset, Long> pair = (Pair<DistributedDataset, Long>) savedCtxForFailure.get("baseInputDD");
                if (pair != null)
                {
                    DistributedDataset srdd = pair.first();
                    logger.error("Processing logs when an exception occurs");
                    processLogs(getSriList(srdd.getsriDD()),
                            Utils.isDownloadRemoteLogEnabled(savedCtxForFailure));
                }
            }
            logger.error("Exception encountered during execution. Sending exception details to splunk search process");
            searchResultsInfo.sendEndofSearchErrorSRI(Thread.currentThread(), t);
        }
        logger.error(String.format("Error running search: sid: %s, reason: %s", sid, t.getMessage()), t);
        dfc.informMasterDfcShutdown();
        closeConnectionToSplunkdSCP(t);
        return t;
    }

    @Override
    protected void cleanup()
    {
        // Shuts the coordinator down after every run, since one process serves one search.
        dfc.informMasterDfcShutdown();
        logger.info(String.format("Will shutdown dfc process since search is over, dfc id: %s", sid));

    }

    /**
     * Populates the keys the engine reads at creation. The fetch-log flag and start/end times come
     * from the SRI at this point; each time is null when the SRI lacks it.
     */
    private void setEngineContext(ComputeEngineContext ctx) {
        ctx.addContext("java.spark.context", jsc);
        ctx.addContext("numCores", dfcNumCores);
        ctx.addContext("sid", sid);
        ctx.addContext("executor.memory.mbs", dfcExecutorMemMbs);
        ctx.addContext("driver.memory.mbs", dfcDriverMemMbs);
        // used to limit the number of cores that could be used by spark
        ctx.addContext("cores.per.executor", dfcCoresPerExecutor);
        ctx.addContext("dfc.concurrent.searches", dfcConcurrentSearches);
        ctx.addContext("MAX_REDUCE_PARTITION_SIZE", maxReducePartitionSize);
        ctx.addContext("splunkConf", splunkConf);
        ctx.addContext("externalSource", "RdinTransformer");
        ctx.addContext(ComputeEngineConstants.FETCH_REMOTE_SEARCH_LOG.toString(), getRemoteDownloadMode(searchResultsInfo.getSRI()));
        ctx.addContext(ComputeEngineConstants.SRI_START_TIME.toString(), getSRITimeValue(searchResultsInfo.getSRI(), ComputeEngineConstants.SRI_START_TIME));
        ctx.addContext(ComputeEngineConstants.SRI_END_TIME.toString(), getSRITimeValue(searchResultsInfo.getSRI(), ComputeEngineConstants.SRI_END_TIME));
    }


    /**
     * For each local remote search, sizes its rdout from the shared record estimate and registers
     * its sid with -1. Returns the largest partition count and the smallest per-partition size.
     * Example: 1,000,000 records with searches needing 4 and 10 partitions gives sizes 250,000 and
     * 100,000, so (10, 100,000).
     */
    private Pair<Integer, Long> estimatePartitionForLocalDep(ArrayList<RemoteSearchInfo> remoteSearchInfoArrayList,ArrayList<String> remoteSidList,ExecutionHints hints,int numberOfRemoteSearches)
    {
        int numPartitions = 1;
        long parSize = Long.MAX_VALUE;
        long maxRecords = getMaxRdOutRecords(this.estimatedEventCount);

        for (int i = 0; i < numberOfRemoteSearches; i++)
        {
            String curRemoteSid = remoteSidList.get(i);
            logger.debug(String.format("Remote sid: %s", curRemoteSid));
            // get num rdin partitions
            int lnumPars = getRdinPars(hints,
                    dfsPhaseFacilitator.getRdOutCommand(i),
                    maxRecords, numberOfSplunkPeers);
            numPartitions = Math.max(lnumPars, numPartitions);
            // The floor of 1 keeps the size positive when a search has more partitions than
            // records.
            long lparSize = Math.max(1, (maxRecords / lnumPars));
            parSize = Math.min(parSize, lparSize);
            remoteSearchInfoArrayList.add(new RemoteSearchInfo(curRemoteSid, -1));
            logger.info(String.format("Remote search to be executed: sid: %s, max recs expected: %d, number of partitions: %d, partition size: %d",
                    curRemoteSid, maxRecords, lnumPars, lparSize));
        }
        return new Pair<>(numPartitions, parSize);
    }


    /**
     * Pairs datasets, in map iteration order, with logical sids from the list in order, sums their
     * events, keeps the widest field count and records each sid's field count. Partition size
     * comes from the summed estimate; the returned count is always 1.
     */
    private Pair<Integer, Long> estimateFederatedEventCount(ArrayList<RemoteSearchInfo> remoteSearchInfoArrayList,ArrayList<String> remoteSidList, HashMap<String, List<String>> dataSetToRemoteSid,
                                                            HashMap<String, Integer> logicalToFieldNum,ExecutionHints hints)
    {
        int numPartitions = 1;
        long parSize = Long.MAX_VALUE;
        long fshEventCount = 0;
        int maxFshNumFields=0;
        int sidCntr = 0;
        logger.info(String.format("The number of federated datasets being executed is %d.",this.datasetInfoMap.size()));
        for(FederatedDataSetInfo dsInfo : this.datasetInfoMap.values())
        {
            String curRemoteSid = remoteSidList.get(sidCntr);
            sidCntr++;
            fshEventCount += dsInfo.getEstimatedEventCount();
            maxFshNumFields=Math.max(maxFshNumFields,dsInfo.getNumFields());
            remoteSearchInfoArrayList.add(new RemoteSearchInfo(curRemoteSid, -1));
            logicalToFieldNum.put(curRemoteSid,dsInfo.getNumFields());
        }
        logger.info(String.format("For federated datasets total event count=%d and number of fields=%d",fshEventCount,maxFshNumFields));
        // The same env var override and boost apply as for local searches, so a set
        // MAX_NUM_RDOUT_RECORDS also replaces the federated sum.
        long maxRecords = getMaxRdOutRecords(fshEventCount);

        int fshNumPartitions = getRdInPartitionsForFSH(hints,maxRecords,maxFshNumFields);
        // Example: 1,000,000 records split into 8 partitions gives 125,000 per partition.
        parSize = Math.min(parSize, Math.max(1, (maxRecords / fshNumPartitions)));
        return new Pair<Integer,Long>(numPartitions,parSize);
    }


    /**
     * Each step has its own catch so a failed write or close never skips the remaining ones. The
     * failure line is not flushed explicitly; closing the BufferedWriter flushes it.
     */
    private void closeConnectionToSplunkdSCP(Throwable t)
    {
        if (bw != null && t != null)
        {
            try
            {
                bw.write(String.format("%s,error from dfc: %s\n", DFSProtocolConstants.PROTO_DFS_FAILED, t.getMessage()));
            }
            catch (Throwable t1)
            {
                logger.error(String.format("Error writing response to splunkd search child process: %s, reason: %s", sid, t.getMessage()), t);
            }
        }
        if (br != null)
        {
            try
            {
                br.close();
            }
            catch (Throwable t1)
            {
                logger.error(String.format("Error closing read stream with splunkd search child process: sid: %s, reason: %s", sid, t1.getMessage()), t1);
            }
        }
        if (bw != null)
        {
            try
            {
                bw.close();
            }
            catch (Throwable t1)
            {
                logger.error(String.format("Error closing write stream with splunkd search child process: sid: %s, reason: %s", sid, t1.getMessage()), t1);
            }
        }
    }

    /**
     * Reads every SRI and keeps the last non-empty one as the result, into which it writes the
     * summed unread count and the summed cache stats [records, write time, read time]. Federated
     * metrics are counted once per remote sid.
     */
    private static Pair<SearchResult, Pair<JSONObject,String>> getSri(Iterator<SearchResult> sris,HashMap<String,Pair<String,String>> remoteSidToDataSetDeployment)
    {
        SearchResult retSr = null;
        long totalUnread = 0;
        long totalRecs = 0;
        long totalReadTime = 0;
        long totalWriteTime = 0;
        ArrayList<String> fshMetricsArray = new ArrayList<>();
        long consolidatedEventCount = 0L;
        long consolidatedScanCount = 0L;
        long consolidatedResultCount = 0L;
        HashSet<String> fshTracker = new HashSet<String>();
        JSONObject fshConsolidated=null;
        int numSris = 0;
        while (sris.hasNext())
        {
            numSris++;
            SearchResult sr = sris.next();
            if (!sr.getDataMap().isEmpty())
            {
                retSr = sr;
                if (retSr.containsField(RDIN_NUM_UNREAD_SRS))
                {
                    long unread = (long) retSr.getDataMap().get(RDIN_NUM_UNREAD_SRS);
                    totalUnread += unread;
                }
                if (retSr.containsField(RDIN_CACHE_READ_STATS))
                {
                    long[] rdinstats
                            = (long[]) retSr.getDataMap().get(RDIN_CACHE_READ_STATS);
                    totalRecs += rdinstats[0];
                    totalWriteTime += rdinstats[1];
                    totalReadTime += rdinstats[2];
                }

                if (retSr.containsField(FSH_REMOTE_METRICS))
                {
                    List<FSHMetricsInfo> fshMetricsInfoList=(List<FSHMetricsInfo>)retSr.getDataMap().get(FSH_REMOTE_METRICS);
                    logger.info("Number of fshMetrics: " + fshMetricsInfoList.size());
                    Iterator<FSHMetricsInfo> itr=fshMetricsInfoList.iterator();
                    while (itr.hasNext())
                    {
                        FSHMetricsInfo fshMetricsInfo = itr.next();
                        if (fshMetricsInfo==null)
                        {
                            logger.warn("FSH metrics is null, should not happen since dfs workers already filter out null metrics");
                            continue;
                        }
                        if (!fshTracker.contains(fshMetricsInfo.getRemoteSid()))
                        {
                                Pair<String, String> info = remoteSidToDataSetDeployment.get(fshMetricsInfo.getRemoteSid());
                                fshMetricsInfo.setDataSetName(info.first());
                                fshMetricsInfo.setDeploymentName(info.second());
                                consolidatedEventCount+=fshMetricsInfo.getEventCount();
                                consolidatedResultCount+=fshMetricsInfo.getResultCount();
                                consolidatedScanCount+=fshMetricsInfo.getScanCount();
                                lookupAndPopulate(fshMetricsInfo);
                                fshMetricsArray.add(fshMetricsInfo.toString());
                                fshTracker.add(fshMetricsInfo.getRemoteSid());
                        }
                    }
                }
            }
        }

        // Each metric line and the totals line end with '#', so two datasets give "m1#m2#totals#";
        // with no metrics the JSON part stays null and the string empty.
        StringBuilder sb= new StringBuilder();
        if(fshMetricsArray.size()>0)
        {
            fshMetricsArray.add(String.format("FSH Total Counts: totalEventCount=%d totalScanCount=%d totalResultCount=%d ", consolidatedEventCount, consolidatedScanCount, consolidatedResultCount));
            fshConsolidated=new JSONObject();
            fshConsolidated.put("_fsh_consolidated_event_count",consolidatedEventCount);
            fshConsolidated.put("_fsh_consolidated_scan_count",consolidatedScanCount);
            fshConsolidated.put("_fsh_consolidated_result_count",consolidatedResultCount);
            for(String s: fshMetricsArray)
            {
                    sb.append(s);
                    sb.append("#");
            }
        }
        logger.info("FSH metrics collected at the DFC:"+sb.toString());
        logger.debug(String.format("Number of sris read: %d", numSris));
        if (retSr != null)
        {
            // Overwrites this SRI's own values with the totals over all SRIs.
            retSr.getDataMap().put(RDIN_NUM_UNREAD_SRS, totalUnread);
            retSr.getDataMap().put(RDIN_TOTAL_RECS_READ, totalRecs);
            retSr.getDataMap().put(RDIN_TOTAL_READ_TIME, totalReadTime);
            retSr.getDataMap().put(RDIN_TOTAL_WRITE_TIME, totalWriteTime);
        }
        Pair<JSONObject, String> toSend = new Pair(fshConsolidated,sb.toString());
        return new Pair(retSr, toSend);
    }

    private static void lookupAndPopulate(FSHMetricsInfo fshMetricsInfo)
    {
    }

    /**
     * Only a streaming receiver holds resources to close; a plain iterator and null are ignored.
     */
    private static void close(Object receiver) throws IOException
    {
        if (receiver == null)
        {
            return;
        }
        if (receiver instanceof SearchResultsReceiverStreaming)
        {
            SearchResultsReceiverStreaming srr = (SearchResultsReceiverStreaming)receiver;
            srr.close();
        }
    }

    private static SearchResult.FieldMeta[] convertToArray(Collection<SearchResult.FieldMeta> fields)
    {

        SearchResult.FieldMeta[] fieldsMeta = new SearchResult.FieldMeta[fields.size()];
        Iterator<SearchResult.FieldMeta> iter = fields.iterator();
        int i = 0;
        while (iter.hasNext())
        {
            SearchResult.FieldMeta field = iter.next();
            fieldsMeta[i] = field;
            i++;
        }
        return fieldsMeta;
    }

    /**
     * The header is taken from the SRI's keys at each call, in the data map's iteration order, so
     * it matches the values the map holds at that time.
     */
    public static SearchResult.FieldMeta[] getSriKeys(SearchResult sri)
    {
        HashMap<SearchResult.FieldMeta, Object> sriData = sri.getDataMap();
        Set<SearchResult.FieldMeta> sriKeys = sriData.keySet();
        SearchResult.FieldMeta[] sriKeysArr = convertToArray(sriKeys);
        logger.info("SRI Header "+Arrays.toString(sriKeysArr));
        return sriKeysArr;
    }

    /**
     * Fails the search when no SRI has data, since the totals are read from it.
     */
    private static Pair<SearchResult, Pair<JSONObject,String>> processSri(ArrayList<SearchResult> sris, String sid,HashMap<String,Pair<String,String>> remoteSidToDataSetDeployment)
    {
        Pair<SearchResult,Pair<JSONObject,String>> info = getSri(sris.iterator(),remoteSidToDataSetDeployment);
        SearchResult sri = info.first();
        if (sri == null)
        {
            throw new DFSException(logger, String.format("Could not find sri for search: sid: %s", sid));
        }
        logger.debug(String.format("SRI processing done, %s", sri.toString()));
        return info;
    }

    private static ArrayList<SearchResult> getSriList(DistributedDataset dd)
    {
        ArrayList<SearchResult> srs = new ArrayList<>();
        Iterator<SearchResult> itr = dd.retrieve();
        while(itr.hasNext())
        {
            srs.add(itr.next());
        }
        return srs;
    }

    /**
     * Returns true in both paths, which is what dispatchResults stores in processedLogs. For each
     * receiver host, the log lines sit in the SRI field named by that host; only the first SRI per
     * host is used.
     */
    private static boolean processLogs(ArrayList<SearchResult> sris, boolean downloadRemoteLog) {

        if(downloadRemoteLog==false)
            return true;

        logger.debug("Gathering executor logs..");
        Iterator<SearchResult> logItr=sris.iterator();

        HashMap<SearchResult.FieldMeta, List<SearchResult.FieldMeta>> remoteLogs =
                new HashMap<SearchResult.FieldMeta, List<SearchResult.FieldMeta>>();

        while(logItr.hasNext())
        {
            SearchResult sr=logItr.next();
            if (!sr.getDataMap().isEmpty() && sr.containsField(DFC_RECEIVER_HOST))
            {
                String receiver = (String) sr.getFieldValue(DFC_RECEIVER_HOST);
                SearchResult.FieldMeta fm = SearchResult.FieldMeta.newFieldMeta(receiver);
                if (sr.containsField(fm) && !remoteLogs.containsKey(fm))
                {
                    remoteLogs.put(fm, (List<SearchResult.FieldMeta>) sr.getFieldValue(fm));
                }
            }
        }
        // Files go to DISPATCH_DIR/phase_dfs/remote_logs/<receiver>.dfs.log; a failed write is
        // logged and the next host is tried.
        File remoteLogDir = new File(new File(System.getProperty("DISPATCH_DIR"), "phase_dfs"), "remote_logs");
        Iterator it = remoteLogs.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry pair = (Map.Entry) it.next();
            File remoteLogFile = new File(remoteLogDir, pair.getKey()+"."+"dfs"+".log");
            try {
                logger.debug("Writing log " + remoteLogFile.toString());
                FileUtils.writeLines(remoteLogFile, StandardCharsets.UTF_8.name(), (List<String>) pair.getValue());
            } catch (IOException ex) {
                logger.error("Exception writing log " + remoteLogFile.toString());
            }
            it.remove();
        }
        return true;
    }

    /**
     * Takes up to 100 results and returns the largest field count; with no sample or only empty
     * results it falls back to 6.
     */
    private static int estimateNumFlds(DistributedDataset srdd)
    {
        List<SearchResult> sample = srdd.retrieve(100);
        Iterator<SearchResult> iter = sample.iterator();
        int numFlds = -1;
        while(iter.hasNext())
        {
            SearchResult sr = iter.next();
            // if the sr is empty, then field count is 0
            int srNumFlds = sr.getDataMap().size();
            numFlds = Math.max(srNumFlds, numFlds);
        }
        if (numFlds < 1)
        {
            // this is the default field set
            numFlds = 6;
        }
        return numFlds;
    }

    /**
     * Producer side of the dispatch: sizes and reads the result dataset, consolidates SRIs, chunks
     * rows into the queue, writes remote logs and only then sets the shutdown flag. Any failure
     * closes the receiver and is rethrown as a DFSException.
     */
    private void dispatchResults(DistributedDataset srdd,
                                  LinkedBlockingDeque<ChunkToDispatch> chunkDispatchQueue,
                                  boolean[] shutdownDispatch, Throwable[] abort, String sid, ComputeEngineContext ctx,HashMap<String,Pair<String,String>> remoteSidToDataSetDeployment)
    {
        Iterator<SearchResult> srr = null;
        try
        {
            boolean firstSR = true;
            // The count and all later reads use the dataset returned here.
            srdd = srdd.cacheDisk();
            long count = srdd.count();
            // Only unordered results are coalesced; ordered results keep their partitioning.
            // Example: 50,000 rows of 10 fields where the hints give 4 partitions reduces a
            // 200-partition dataset to 4.
            if (!srdd.ordered())
            {
                int numFlds = estimateNumFlds(srdd);
                logger.info(String.format("estimated number of fields in the search results: %d", numFlds));
                ExecutionHints hints = (ExecutionHints) ctx.get("execution.hints");
                if (hints != null)
                {
                    int numPars = hints.defaultPartitionCount(count, numFlds);
                    if (numPars < srdd.partitions())
                    {
                        int oldPars = srdd.partitions();
                        srdd = srdd.coalesce(numPars);
                        logger.info(String.format("reduced partition count of the results dd to: %d, previous: %d",
                                srdd.partitions(), oldPars));
                    }
                    else
                    {
                        logger.info(String.format("results dd num partitions: %d is less or equal to the calculated: %d hence " +
                                        "will not change:", srdd.partitions(), numPars));
                    }
                }
            }
            logger.info(String.format("number of partitions in results dd: %d", srdd.partitions()));

            DistributedDataset sriDD = srdd.getsriDD();
            logger.debug(String.format("Number of partitions of the sri dd: %d", sriDD.partitions()));
            Iterator<SearchResult> sriItr = sriDD.retrieve();
            ArrayList<SearchResult> sris = new ArrayList<>();
            while (sriItr.hasNext())
            {
                sris.add(sriItr.next());
            }
            Pair<SearchResult,Pair<JSONObject,String>> sriInfo = processSri(sris, sid,remoteSidToDataSetDeployment);
            SearchResult consolidatedSri = sriInfo.first();

            // These casts rely on getSri having written all four totals into the consolidated SRI.
            long totalUnreadSrs = (long) consolidatedSri.getFieldValue(RDIN_NUM_UNREAD_SRS);
            long totalRdinRecs = (long) consolidatedSri.getFieldValue(RDIN_TOTAL_RECS_READ);
            long totalRdinReadTime = (long) consolidatedSri.getFieldValue(RDIN_TOTAL_READ_TIME);
            long totalRdinWriteTime = (long) consolidatedSri.getFieldValue(RDIN_TOTAL_WRITE_TIME);
            double rdinReadTimePerRec = (double)totalRdinReadTime / (double)totalRdinRecs;
            double rdinWriteTimePerRec = (double)totalRdinWriteTime / (double)totalRdinRecs;
            if (totalUnreadSrs > 0)
            {
                logger.warn(String.format("Rdin could not process all records (unread recs: %d) due to lack of read partitions", totalUnreadSrs));
            }
            logger.debug(String.format("num rdin recs: %d, write time: %d millis,  read time: %d millis, write millis per record: %.5f, " +
                            "read millis per record: %.5f", totalRdinRecs, totalRdinWriteTime, totalRdinReadTime, rdinWriteTimePerRec,
                    rdinReadTimePerRec));

            logger.info("DFS EXECUTION STATE: "+dfsExecutionState.toString());
            // These puts add keys to the SRI map and must stay before the SRI header is taken
            // below, or the header would lack them.
            if(!dfsExecutionState.equals(DFSExecutionState.LOCAL_ONLY))
            {
                Pair<JSONObject,String> fshMetrics=sriInfo.second();
                this.searchResultsInfo.getSRI().getDataMap().put(FSH_CONSOLIDATED_METRICS,fshMetrics.first());
                this.searchResultsInfo.getSRI().getDataMap().put(FSH_REMOTE_METRICS,fshMetrics.second());
                logger.debug("Adding to SRI: "+sriInfo.second());
            }
            // Array so sendToDispatchQueue can clear it after the first chunk.
            boolean[] toAddWarning = {false};
            if (totalUnreadSrs > 0)
            {
                String message = String.format("Number of SearchResults not processed is %d, please increase either DEFAULT_PARTITION_BOOST or DFS_RDIN_BOOST.", totalUnreadSrs);
                this.searchResultsInfo.addWarning(message);
                toAddWarning[0] = true;
            }

            // Taken once and reused for every chunk; later SRI changes may alter values but not
            // keys.
            String[] sriKeys = SearchResultsWriter.convert(getSriKeys(searchResultsInfo.getSRI()));
            logger.info(String.format("dag to be executed for fetching final search results: %s, number of records: %d", srdd.toString(), count));

            // TLS always streams; otherwise fewer than 100,000 rows are fetched in bulk and larger
            // results stream.
            if (SSLConfig.getInstance().isTlsEnabled())
            {
                srr = new SearchResultsReceiverStreaming(sid, 19000, 500,
                        srdd, Long.MAX_VALUE,dfcIpAddress);
                logger.info(String.format("Will execute streaming reads since tls is enabled, number of records: %s", count));
            } else if (count < 100000)
            {
                srr = srdd.retrieve();
                logger.info(String.format("Will bulk fetch since the number of records is low: %d", count));
            }
            else
            {
                srr = new SearchResultsReceiverStreaming(sid, 19000, 500,
                        srdd, Long.MAX_VALUE,dfcIpAddress);
                logger.info(String.format("Will execute streaming reads since records are higher: %d", count));
            }
            ArrayList<SearchResult> toSendSRChunk = new ArrayList<>(DEFAULT_MAX_SEARCH_RESULTS);
            HashSet<SearchResult.FieldMeta> srKeys = new HashSet<>();
            long srsCounter = 0;
            long headerCost = 0;
            while (srr.hasNext())
            {
                SearchResult sr = srr.next();
                srsCounter++;
                if (count <= ComputeEngineConstants.MAX_RECORDS_TO_PRINT_TO_LOG && logger.isDebugEnabled())
                {
                    logger.debug(String.format("Received sr: %s", sr.toString()));
                }
                // Checked before every record so a dispatcher failure stops result reading
                // promptly.
                if (abort[0] != null)
                {
                    logger.error("DispatchQueue Thread has aborted, DFC will not be sending any more results to Splunk Search Process");
                    throw new IllegalStateException("DispatchQueue has shutdown, search:" + sid + " aborted; possible cause timeout.");
                }
                long start = System.currentTimeMillis();
                // The header set only grows; each chunk carries its own header from the set at
                // send time, so later chunks may have more columns.
                boolean keysChanged = Utils.updateHeaderFields(srKeys, sr);
                headerCost += (System.currentTimeMillis() - start);
                if (keysChanged)
                {
                    logger.debug(String.format("Search results keys have changed hence the header to search head would change: new keys: %s", srKeys.toString()));
                }
                if(firstSR)
                {
                    logger.debug("SR Header "+srKeys.toString());
                    firstSR=false;
                }
                toSendSRChunk.add(sr);
                if (toSendSRChunk.size() >= DEFAULT_MAX_SEARCH_RESULTS)
                {
                    sendToDispatchQueue(toSendSRChunk, searchResultsInfo.getSRI(), srKeys, sriKeys, chunkDispatchQueue, abort, toAddWarning);
                    logger.info(String.format("Pushed %d srs to splunkd dispatch queue, total srs dispatched till now: %d",
                            toSendSRChunk.size(), srsCounter));
                    // The chunk is serialized to strings before queuing, so the list can be
                    // reused.
                    toSendSRChunk.clear();
                }
            }
            // The last partial chunk carries the finished flag set to true. When the row count is
            // an exact multiple of the chunk size, or zero, no chunk is sent here and the flag
            // stays false.
            if (!toSendSRChunk.isEmpty())
            {
                this.searchResultsInfo.getSRI().getDataMap().put(REMOTE_SEARCH_QUERY_FINISHED, Boolean.valueOf(true));
                sendToDispatchQueue(toSendSRChunk, searchResultsInfo.getSRI(), srKeys, sriKeys, chunkDispatchQueue, abort, toAddWarning);
                logger.info(String.format("Pushed %d srs to splunkd dispatch queue, total srs dispatched till now: %d",
                        toSendSRChunk.size(), srsCounter));
                toSendSRChunk.clear();
            }
            logger.info(String.format("Will close the receiver since all records read"));
            close(srr);
            logger.info(String.format("Cost of processing header for all records: %d millis, " +
                    "number of records processed: %d", headerCost, count));
            logger.info(String.format("Search has ended and all possible search results (count: %d, actual srses received: %d) " +
                    "have been pushed to the dispatch queue", count, srsCounter));

            // run the SRI DD once more before shutting down to collect the remote logs
            sriItr = sriDD.retrieve();
            // The SRI dataset is read again after all results so remote logs written during the
            // search are included.
            sris.clear();
            while (sriItr.hasNext())
            {
                sris.add(sriItr.next());
            }
            processedLogs = processLogs(sris, Utils.isDownloadRemoteLogEnabled(ctx));
            // Set last so the dispatcher drains every queued chunk before writing the end marker.
            shutdownDispatch[0] = true;
        }
        catch (Throwable t)
        {
            logger.error("Receiver error", t);
            if (srr != null)
            {
                try
                {
                    close(srr);
                }
                catch (Throwable t1)
                {
                    logger.error(String.format("Error closing the search results receiver, reason: %s, sid: %s",
                            t1.getMessage(), sid));
                }
            }
            throw new DFSException(logger, String.format("Error dispatching search results (sid=%s), reason=%s", sid, t.getMessage()), t);
        }
    }

    /**
     * Builds two CSV texts in UTF-8: the rows under the current header, with null, NullField or
     * "__null__" values written as empty cells, and the SRI header with its values. Then waits in
     * one-second steps for queue space, failing with the dispatcher's error once abort is set.
     */
    private void sendToDispatchQueue(ArrayList<SearchResult> toSendSRChunk, SearchResult sri, HashSet<SearchResult.FieldMeta> srkeys,
                                     String[] sriKeys, LinkedBlockingDeque<ChunkToDispatch> chunkDispatchQueue, Throwable[] abort, boolean[] toAddWarning) throws IOException, InterruptedException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BufferedWriter chunkWriter = new BufferedWriter(new OutputStreamWriter(baos, StandardCharsets.UTF_8));
        SearchResult.FieldMeta[] srKeysArr = convertToArray(srkeys);
        CSVPrinter csvPrinter = CSVFormat.DEFAULT.withHeader(SearchResultsWriter.convert(srKeysArr)).print(chunkWriter);
        for (int i = 0; i < toSendSRChunk.size(); i++)
        {
            HashMap<SearchResult.FieldMeta, Object> data = toSendSRChunk.get(i).getDataMap();
            for (int j = 0; j < srKeysArr.length; j++)
            {
                SearchResult.FieldMeta key = srKeysArr[j];
                Object value = data.get(key);
                if ((value == null
                        || (value != null && value instanceof SearchResultFactory.NullField)
                        || (value != null && value.toString().equals("__null__"))))
                {
                    csvPrinter.print("");
                }
                else
                {
                    csvPrinter.print(value);
                }
            }
            csvPrinter.println();
        }
        csvPrinter.flush();
        String srsPayload = new String(baos.toByteArray(), StandardCharsets.UTF_8);
        baos = new ByteArrayOutputStream();
        chunkWriter = new BufferedWriter(new OutputStreamWriter(baos, StandardCharsets.UTF_8));
        csvPrinter = CSVFormat.DEFAULT.withHeader(sriKeys).print(chunkWriter);
        Object[] sriValues = new Object[sriKeys.length];
        // Values are copied by position from the data map's current iteration order, which is the
        // header order: getSriKeys ran after the last key was added to the SRI (the finished flag
        // already exists and only changes its value).
        System.arraycopy(sri.getDataMap().values().toArray(), 0, sriValues, 0, sriKeys.length);
        csvPrinter.printRecord(sriValues);
        // When the flag is set, the same SRI row is written a second time and the flag is cleared,
        // so only the first chunk after the warning carries the extra row.
        if (toAddWarning[0]) {
            csvPrinter.printRecord(sriValues);
            toAddWarning[0] = false;
        }
        csvPrinter.flush();
        String sriPayload = new String(baos.toByteArray(), StandardCharsets.UTF_8);
        ChunkToDispatch chunkToDispatch = new ChunkToDispatch(sriPayload, srsPayload);
        while (!chunkDispatchQueue.offer(chunkToDispatch,
                1, TimeUnit.SECONDS))
        {
            if (abort[0] != null)
            {
                throw new DFSException(logger, String.format("Aborting search results dispatch (sid: %s) since abort requested " +
                        "due to error: %s", sid, abort[0].getMessage()), abort[0]);
            }
        }
    }

    /**
     * Sends the acknowledgement line, then polls the reader every 10 ms until a line is ready, the
     * wait exceeds DEFAULT_WAIT_TIME_BEFORE_DFC_EXIT or the socket reports disconnected. The reply
     * must start with the run-search prefix and carry peers and keep-alive limits; every error is
     * rethrown as a DFSException.
     */
    private int sendResponseAndReceive()
    {
        JSONObject toSend = createResponseToSplunkSP();
        try
        {
            String payload = String.format("%s,%s\n", DFSProtocolConstants.PROTO_DFS_ACK.toString(), toSend.toString());
            bw.write(payload);
            bw.flush();
            logger.info(String.format("Payload sent to splunkd: %s", payload));
            // Set right after the flush so runOnFailure switches from an acknowledgement error to
            // an end-of-search error from here on.
            ackSent = true;
            Instant start = Instant.now();
            while (!br.ready())
            {
                if (Duration.between(start, Instant.now()).toMillis() > DEFAULT_WAIT_TIME_BEFORE_DFC_EXIT)
                {
                    // Set before throwing so runOnFailure sees it even after the exception is
                    // wrapped below.
                    exceededTimeout = true;
                    throw new DFSException("Timeout exceeded while waiting for trigger from Splunk search process to execute search " +"\n");
                }
                if (!connection.isConnected())
                {
                    String error = String.format("connection closed: %s", sid);
                    throw new RuntimeException(error);
                }
                try
                {
                    Thread.sleep(10);
                }
                catch (Throwable t)
                {
                }
            }
            String request = br.readLine();
            if (request == null)
            {
                throw new DFSException(logger, String.format("Splunkd returned null response: %s", sid));
            }
            logger.info("Splunk Search Process has started the distributed search execution, notifying " +
                    "DFC:request received at DFC from  Splunkd:--->"+request);
            if (!request.startsWith( DFSProtocolConstants.PROTO_DFS_RUN_SEARCH.toString())) {
                throw new DFSException(logger, String.format("Received incorrect response from splunk search process: %s", request));
            }
            // Drops the prefix and the one separator character after it, leaving the JSON text.
            request = request.substring( DFSProtocolConstants.PROTO_DFS_RUN_SEARCH.toString().length() + 1);
            logger.debug(String.format("Meta info received from sh (%s): %s", sid, request));

            JSONObject j = new JSONObject(request);
            JSONArray splunkPeers = j.getJSONArray("splunkpeers");
            for (int i=0; i < splunkPeers.length(); i++) {
                // Each peer is "host:port"; the port must parse as an integer.
                String[] split = splunkPeers.getString(i).split(":");
                splunkPeerList.add(new HostPort(split[0], Integer.parseInt(split[1])));
            }
            maxKeepAliveTime = (long)j.getDouble(DFSProtocolConstants.PROTO_DFS_KEEPALIVE.toString());
            maxNumKeepAlive = j.getInt(DFSProtocolConstants.PROTO_DFS_MAX_NUM_KEEPALIVE.toString());
            if (maxKeepAliveTime <= 0) {
                // keep alives are sent to avoid the socket read timeout that the splunk search process has
                // on the socket reply from the DFC
                logger.warn("Invalid splunkd side time out specified: " + maxKeepAliveTime);
                // The fallback is 900 seconds, turned into 900,000 ms below.
                maxKeepAliveTime = 15 * 60;
            }
            else {
                // use 1/4th of the time specified
                maxKeepAliveTime = (long)Math.ceil(maxKeepAliveTime / 4.0);
            }
            maxKeepAliveTime *= 1000;
            // Federated and mixed runs report one peer, which runInternal stores in
            // numberOfSplunkPeers.
            if (dfsExecutionState != DFSExecutionState.LOCAL_ONLY) {
                // Only 1 federated peer we hardcode this
                return 1;
            }
            return splunkPeerList.size();
        }
        catch (Throwable t)
        {
            throw new DFSException(logger, "Error communicating with splunk search process", t);
        }
    }

    /**
     * Mixed execution sends the local payload; only federated-only execution sends the federated
     * one.
     */
    private JSONObject createResponseToSplunkSP()
    {
        JSONObject response = null;

        switch(dfsExecutionState) {
            case LOCAL_ONLY:
                response = createLocalOnlyJsonPayload();
                break;
            case FEDERATED_ONLY:

                response = createFederatedOnlyJsonPayload();
                break;

            case MIXED_MODE:
                response = createLocalOnlyJsonPayload();
                break;

            case UNKNOWN:
                throw new UnsupportedOperationException("DFS:Unknown execution state.");
        }

        return response;

    }

    /**
     * Sends the phase with no remote sids or searches, a fixed _time descending order and fixed
     * meta flags. dfsExecutionMode is the enum ordinal, so reordering DFSExecutionState changes
     * the value sent.
     */
    private JSONObject createFederatedOnlyJsonPayload()
    {
        JSONObject obj = new JSONObject();
        JSONObject dfsObject = new JSONObject();
        dfsObject.put("dfsExecutionMode", dfsExecutionState.ordinal());
        dfsObject.put("dfsSearch", dfsPhaseFacilitator.getDFSPhase().accept(new SplFormatter()));
        JSONArray sidList = new JSONArray();
        dfsObject.put("remoteSID", sidList);
        JSONArray columnOrder = new JSONArray();
        for (String coOrder : dfsPhaseFacilitator.getColumnOrder())
        {
            columnOrder.put(coOrder);
        }
        dfsObject.put("columnOrder", columnOrder);
        //This is used for sending audits about remote jobs to the splunk-search process
        //For now not required so keep the array empty
        JSONArray remoteSearchList = new JSONArray();
        dfsObject.put("remoteSearches", remoteSearchList);

        JSONArray orderArray = new JSONArray();
        JSONObject orderEntry = new JSONObject();
        orderEntry.put("field", "_time");
        orderEntry.put("ASC", "false");
        orderArray.put(orderEntry);
        dfsObject.put("orderInfo", orderArray);
        JSONObject meta = new JSONObject();
        meta.put("isStartPaused", false);
        meta.put("allowRemoteTimeLine", false);
        meta.put("shouldShortCircuit", false);
        meta.put("isPrevPhaseOrdered", true);
        meta.put("FshOnlyExecution", (dfsExecutionState==DFSExecutionState.FEDERATED_ONLY));

        dfsObject.put("metaInfo", meta);
        obj.put("dfsInfo", dfsObject);

        return obj;

    }

    /**
     * Lists the remote sids and searches from the generator and facilitator, the order of each
     * search phase, and the pause and short-circuit flags. dfsExecutionMode is the enum ordinal,
     * so it depends on DFSExecutionState's declaration order.
     */
    private JSONObject createLocalOnlyJsonPayload()
    {
        JSONObject obj = new JSONObject();
        JSONObject dfsObject = new JSONObject();
        dfsObject.put("dfsExecutionMode", dfsExecutionState.ordinal());
        dfsObject.put("dfsSearch", dfsPhaseFacilitator.getDFSPhase().accept(new SplFormatter()));
        JSONArray sidList = new JSONArray();
        for (String sid : dfsSidGenerator.getToSendSidList())
        {
            sidList.put(sid);
        }
        dfsObject.put("remoteSID", sidList);
        JSONArray columnOrder = new JSONArray();
        for (String coOrder : dfsPhaseFacilitator.getColumnOrder())
        {
            columnOrder.put(coOrder);
        }
        dfsObject.put("columnOrder", columnOrder);
        //This is used for sending audits about remote jobs to the splunk-search process
        JSONArray remoteSearchList = new JSONArray();
        for (String search : dfsPhaseFacilitator.getRemoteSearchJobs())
        {
            remoteSearchList.put(search);
            logger.debug(String.format("remote search: %s", search));
        }
        dfsObject.put("remoteSearches", remoteSearchList);

        JSONArray orderArray = new JSONArray();
        for (CommandOrderInfo coInfo :dfsPhaseFacilitator.getOrderForSearchPhases())
        {
            JSONObject orderEntry = new JSONObject();
            orderEntry.put("field",coInfo.getOrderField());
            orderEntry.put("ASC",coInfo.getOrder());
            orderArray.put(orderEntry);
        }
        dfsObject.put("orderInfo",orderArray);
        JSONObject meta = new JSONObject();
        meta.put("isStartPaused", dfsPhaseFacilitator.isSearchStartPaused());
        meta.put("allowRemoteTimeLine", false);
        meta.put("shouldShortCircuit", dfsPhaseFacilitator.isShortCircuit());
        meta.put("isPrevPhaseOrdered", true);
        meta.put("FshOnlyExecution", (dfsExecutionState==DFSExecutionState.FEDERATED_ONLY));

        dfsObject.put("metaInfo", meta);
        obj.put("dfsInfo", dfsObject);

        return obj;

    }

}
