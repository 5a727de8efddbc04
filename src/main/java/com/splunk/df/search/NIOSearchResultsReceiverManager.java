/*
 * Receives length-prefixed search-result payloads from remote peers over a non-blocking server
 * socket, with TLS through NIOTls when configured. It parses each payload on a thread pool and
 * queues the results, in chunks of at most SR_CHUNK_SIZE, in a bounded deque that a reader drains.
 * getReceiverPort must run first: it sizes the deque and pool from the JVM heap, binds the port
 * and starts the selector loop, and until then getNextSearchResultChunk returns null. Each
 * payload's header result names its sid, which gets a RemoteSearchState counting "query finished"
 * markers and tracking metrics status. Readers stop once every expected sid has enough markers and
 * settled metrics, and a recorded failure makes reads throw.
 */
package com.splunk.df.search;

import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.sdk.Pair;
import com.splunk.df.security.NIOTls;
import com.splunk.df.util.DFSLogger;
import com.splunk.df.util.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLEngine;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Singleton that receives {@link SearchResult} chunks over NIO and buffers them <br>
 * so that readers can pull them as {@link SearchResultChunk}s.
 */
public class NIOSearchResultsReceiverManager implements DFSSearchConstants, ComputeEngineConstants {

	private  boolean doesFshExecutionExist = false;
	/**
	 * Latches true the first time isQueryFinished sees every sid done; after that isQueryFinished
	 * returns true for any array passed in.
	 */
	private boolean allQueriesFinished = false;

	final static Logger logger = DFSLogger.getLogger(NIOSearchResultsReceiverManager.class);
	/**
	 * Set by setErrorDetailsForSearch only while still null, but overwritten by the read, accept
	 * and parse paths; once non-null, getNextSearchResultChunk throws with it and payloads for
	 * already known sids are dropped.
	 */
	private Throwable failure;
	/**
	 * Built during class initialization, before the static block sets currentHostIP; the
	 * constructor does not read that field, only createHostPort does, later, from getReceiverPort.
	 */
	static NIOSearchResultsReceiverManager singleton=new NIOSearchResultsReceiverManager();
	/**
	 * Guards the one-time setup in getReceiverPort.
	 */
	private Object lock = new Object();
	private Selector selector = null;
	/**
	 * Stays -1 until a port is bound; getNextSearchResultChunk returns null while it is negative.
	 */
	private int boundPort = -1;
	/**
	 * Non-null means setup reached binding; it is the value every getReceiverPort call returns
	 * from then on.
	 */
	private SearchResult hostPort = null;
    /**
     * Keys are sids; whichever of the setters or a parsing task first sees a sid creates its entry
     * under the map's monitor, and that monitor also carries the wait/notify between parsers and
     * readers.
     */
    private ConcurrentHashMap<String, RemoteSearchState> remoteSearchStatusMap = new ConcurrentHashMap<>(); // read without the lock by the parsing threads
	/**
	 * Header result of the first payload of the most recently registered sid; getLatestSRI builds
	 * its answer from it, so before any payload arrives that answer starts from an empty result.
	 */
	private SearchResult lastSri = SearchResultFactory.getInstance().emptyResult();
	private ExecutorService executorService;
	/**
	 * Bounded; parsing threads retry offers until room frees, so a full cache stalls parsing until
	 * the reader polls.
	 */
	private LinkedBlockingDeque<SearchResultChunk> cache;
	/**
	 * Address both bound and advertised to peers, taken from the SPARK_LOCAL_IP environment
	 * variable through Utils.
	 */
	private static String currentHostIP;
	/**
	 * Makes the log file attach to at most one successful getLatestSRI call per process.
	 */
	private static boolean logFileRead = false;
	/**
	 * new String() yields a distinct object, so this monitor is not shared with any interned
	 * literal.
	 */
	private static String logFileReadLock = new String();
	/**
	 * Caps each payload read buffer at 64 KiB, so a large announced size is read in pieces rather
	 * than allocated up front.
	 */
	private static final int PAYLOAD_READ_CHUNK_SIZE = 64 * 1024;


	static {
            logger.info("Data Fabric Search (DFS) Version: 1.0.0");
        logger.info(String.format("Created instance of receiver manager"));
                currentHostIP = Utils.getIpFromEnv("SPARK_LOCAL_IP", true);
	}
	
	
	/**
	 * Records the failure and marks the sid's metrics as not awaited and arrived, so a failed sid
	 * never holds isFshMetricsDone at false.
	 */
	public void setErrorDetailsForSearch(String sid, Throwable t){
		if (this.failure == null) // the first failure is the cause; a later one follows from it
			this.failure = t;
		// Double-checked creation: a lock-free get first, then a recheck under the map's monitor
		// so two threads cannot each put a state for one sid and lose the other's updates.
		RemoteSearchState rss = remoteSearchStatusMap.get(sid);
		if(rss==null){
			synchronized(remoteSearchStatusMap){
				rss = remoteSearchStatusMap.get(sid);
				if(rss==null){
					rss = new RemoteSearchState();
					remoteSearchStatusMap.put(sid,rss);
					logger.info(String.format("Added remote fsh search info for sid: %s",sid));
				}
			}
		}
		rss.setFshMetricsStatus(false, true);
	}
	
	
	/**
	 * Stores the metrics and, through updateFshMetrics, clears the wait flag and marks them
	 * arrived.
	 */
	public void setFSHMetrics(String sid, FSHMetricsInfo fshMetricsInfo) {
		RemoteSearchState rss = remoteSearchStatusMap.get(sid);
		if(rss==null){
			synchronized(remoteSearchStatusMap){
				rss = remoteSearchStatusMap.get(sid);
				if(rss==null){
					rss = new RemoteSearchState();
					remoteSearchStatusMap.put(sid,rss);
					logger.info(String.format("Added remote search info for sid: %s",sid));
				}
			}
		}
		rss.updateFshMetrics(fshMetricsInfo);
		logger.debug("Set in NIO ==> "+fshMetricsInfo.toString());
	}
	
	/**
	 * Sets both flags directly: (true, any) or (false, false) makes hasFshMetricsArrived false,
	 * and only (false, true) makes it true.
	 */
	public void setWaitForFSHMetrics(String currentSid, boolean waitForFSH, boolean hasFSHConfigArrived) {
		RemoteSearchState rss = remoteSearchStatusMap.get(currentSid);
		if(rss==null){
			synchronized(remoteSearchStatusMap){
				rss = remoteSearchStatusMap.get(currentSid);
				if(rss==null){
					rss = new RemoteSearchState();
					remoteSearchStatusMap.put(currentSid,rss);
					logger.info(String.format("Added remote search info for sid: %s",currentSid));
				}
			}
		}
		rss.setFshMetricsStatus(waitForFSH, hasFSHConfigArrived);
		
	}
	
	/**
	 * Heap limit in MiB, integer division: a 12 GiB limit gives 12288; with no limit the JVM
	 * reports Long.MAX_VALUE, which the callers' caps then bound.
	 */
	private static long totalMemoryMbs(){
		return Runtime.getRuntime().maxMemory() / (1024 * 1024);
	}
	
	/**
	 * Uses the per-12-GiB constant unless params override it; the override is taken as given, with
	 * no range check.
	 */
	private static int getNumChunksPerConn12gExec(HashMap<String, Integer> params){
		int numChunks = NUM_CHUNKS_PER_CONNECTION_12G;
		if(params.containsKey("NUM_CHUNKS_PER_CONN_12G_EXEC")){
			numChunks = params.get("NUM_CHUNKS_PER_CONN_12G_EXEC");
			logger.info(String.format("overriding the number of concurrent chunks to be processed per remote connection due to params input from the dfc: %d", numChunks));
		}
		logger.info(String.format("number of chunks to be processed from the same remote connection simultaneously: %d", numChunks));
		return numChunks;
	}
	
	/**
	 * Scales the per-12-GiB count linearly with the heap, floors at 1 and caps at the max: with a
	 * 6144 MiB heap the ratio is 0.5, so a count of 3 gives 1.5, truncated to 1; with 24576 MiB
	 * and 8 it gives 16, then capped if the max is lower.
	 */
	private static int getNumChunksAllowedPerConnection(HashMap<String, Integer> params){
		double totalMemMbs = totalMemoryMbs();
		double base = 12 * 1024;
		double ratio = totalMemMbs /base;
		double numChunksPerConn12gExec = getNumChunksPerConn12gExec(params);
		int numChunks = (int)Math.max(1, numChunksPerConn12gExec * ratio);
		int maxChunks = params.containsKey("MAX_NUM_CHUNKS_PER_CONN") ? params.get("MAX_NUM_CHUNKS_PER_CONN") : MAX_NUM_CHUNKS_PER_CONN;
		numChunks = Math.min(numChunks, maxChunks);
		logger.info(String.format("Num chunks per rdout connection set to: %d, total memory: %d, base memory: %d", numChunks,
				(int)totalMemMbs, (int)base));
		return numChunks;
	}
	
	/**
	 * Uses the per-12-GiB queue size unless params override it.
	 */
	private static int getSearchResultQSize12gExec(HashMap<String , Integer> params){
		int qSize = SEARCH_RESULT_QUEUE_SIZE_12G;
		if(params.containsKey("SEARCH_RESULT_QUEUE_SIZE_12G_EXEC")){
			qSize = params.get("SEARCH_RESULT_QUEUE_SIZE_12G_EXEC");
			logger.info(String.format("search results queue size has been overridden by DFC params: %d",qSize));
		}
		logger.info(String.format("search results queue size on the rdin receiver capped at: %d", qSize));
		return qSize;		
	}
	
	/**
	 * Same scaling with a floor of 1000: a 3072 MiB heap (ratio 0.25) and size 2000 gives 500,
	 * raised to 1000; 24576 MiB and 5000 gives 10000. The cap applies after the floor, so a max
	 * below 1000 wins.
	 */
	private static int srCacheSize(HashMap<String, Integer> params){
		double totalMemMbs = totalMemoryMbs();
		double base = 12 * 1024;
		double ratio = totalMemMbs /base;
		double searResQSize = getSearchResultQSize12gExec(params);
		int cacheSize = (int)Math.max(1000, searResQSize * ratio);
		int maxSize = params.containsKey("MAX_SEARCH_RESULT_QUEUE_SIZE") ? params.get("MAX_SEARCH_RESULT_QUEUE_SIZE") : MAX_SEARCH_RESULT_QUEUE_SIZE;
		cacheSize = Math.min(cacheSize, maxSize);
		logger.info(String.format("SR cache size set to: %d, total memory: %d, base memory: %d", cacheSize, (int)totalMemMbs, (int)base));
		return cacheSize;
	}

	public static NIOSearchResultsReceiverManager getInstance() {
		return singleton;
	}

	/**
	 * Private to keep this manager a singleton.
	 */
	private NIOSearchResultsReceiverManager() {

	}
	
	/**
	 * True only when the header's finished field, trimmed, reads "1"; " 1 " counts, "0" or "true"
	 * do not.
	 */
	private static boolean queryFinished(SearchResult sri){
		return "1".equals(sri.getDataMap().get(REMOTE_SEARCH_QUERY_FINISHED).toString().trim());
	}

	/**
	 * Builds the two-field result that getReceiverPort returns: the advertised host and the bound
	 * port, given both as a map and as parallel name and value arrays in the same order.
	 */
	private static SearchResult createHostPort(int boundPort) {
		String host = currentHostIP;
		SearchResult.SRHashMap<SearchResult.FieldMeta,Object> data = new SearchResult.SRHashMap<SearchResult.FieldMeta,Object>(4);
		data.put(DFC_RECEIVER_HOST,host);
		data.put(DFC_RECEIVER_PORT, boundPort);
		SearchResult.FieldMeta[] fieldnames = new SearchResult.FieldMeta[] {
				DFC_RECEIVER_HOST,
				DFC_RECEIVER_PORT
		};
		Object[] values = new Object[] {
				host,
				boundPort
		};
		return SearchResultFactory.getInstance().createSearchResult(data,fieldnames,values);
	}
	

	
	/**
	 * Delegates to NIOTls.read, which fills buff and returns the TLS leftovers that the caller
	 * stores back on the channel's attachment for its next read; null tells the caller the channel
	 * is finished.
	 */
	private Pair<ByteBuffer, ByteBuffer> read(SocketChannel socketChannel, SSLEngine sslEngine, ByteBuffer buff,
	        ByteBuffer peerNetBuffer, ByteBuffer remainingAppBuffer) throws IOException{

		try {
		return NIOTls.read(socketChannel,sslEngine,buff,peerNetBuffer,remainingAppBuffer);
		} catch(Exception ex){
			failure = ex; // the chunk is lost and the stream out of frame: the search fails with the reason
			socketChannel.close(); // and its key is cancelled, so the selector stops returning it
			return null;
		}
	}

	/**
	 * Multiplier on the executor core count used to size the parsing pool; the default constant
	 * applies unless params override it.
	 */
	private static int getCoreBoost(HashMap<String, Integer> params) {
		int coreBoost = DFS_CORE_BOOST_FOR_CHUNK_PARSING;
		if(params.containsKey("DFS_CORE_BOOST_FOR_CHUNK_PARSING")){
			coreBoost = params.get("DFS_CORE_BOOST_FOR_CHUNK_PARSING");
			logger.info(String.format("core boost set to: %d based on params", coreBoost));
		}
		logger.info(String.format("core boost set to: %d", coreBoost));
		return coreBoost;
	}
	
	/**
	 * On the first call, sets up the nio server socket and a selector loop that reads chunks from the network
	 * and buffers them so that the reader can read them. Later calls return the already bound host and port.
	 * 
	 * @param params may contain: <br> 
	 * 				SEARCH_RESULT_QUEUE_SIZE_12G_EXEC <br>
	 * 				MAX_SEARCH_RESULT_QUEUE_SIZE <br>
	 * 				MAX_NUM_CHUNKS_PER_CONN <br>
	 * 				NUM_CHUNKS_PER_CONN_12G_EXEC <br>
	 * 				DFS_CORE_BOOST_FOR_CHUNK_PARSING <br>
	 * @return the receiver host and port
	 */
	public SearchResult getReceiverPort(int startPort, int portCount, int keyStoreProviderPort,
	        String keyStoreHost, String tlsProtocol, boolean isFSHExecution,
	        int numCoresPerExecutor, HashMap<String, Integer> params) {
		// Fast path without the lock once setup has set hostPort; the recheck under the lock keeps
		// a second concurrent caller from building another pool and socket.
		if (hostPort != null)
			return hostPort;
		synchronized (lock) {
			if (hostPort != null)
				return hostPort;
			// Number of results each parsing task packs into one queued chunk.
			int threadBatchSize = SR_CHUNK_SIZE;
			// Cache and pool are built before binding; if binding throws, hostPort stays null and
			// a later call builds fresh ones.
			cache = new LinkedBlockingDeque<SearchResultChunk>(srCacheSize(params));
			// Example: 4 cores with a boost of 2 gives 8 threads.
			int executorCores = (numCoresPerExecutor * getCoreBoost(params));
			// At least 2, because the selector loop permanently occupies one pool thread and
			// parsing needs another.
			executorCores = Math.max(executorCores, 2);
			logger.info(String.format("number of cores assigned to parsing rdin chunks: %d", executorCores));
			executorService = Executors.newFixedThreadPool(executorCores);
			// Can only turn true here, never back to false.
			if (!doesFshExecutionExist) {
				doesFshExecutionExist = isFSHExecution;
			}
			try {
				boolean isTlsEnabled = false;
				// TLS is on exactly when a key-store provider port is positive; its configuration
				// is created before any bind or accept.
				if (keyStoreProviderPort > 0) {
					isTlsEnabled = true;
				}
				if(isTlsEnabled){
					NIOTls.createSSLConfigInfo(keyStoreProviderPort, keyStoreHost,
				        tlsProtocol);
				}

				selector = Selector.open();

				// The bound port comes back from the call; it is what gets advertised, not
				// startPort.
				Pair<ServerSocketChannel, Integer> socPort = NIOTls.bindWithRetries(currentHostIP, startPort, portCount);
				ServerSocketChannel serverSocketChannel = socPort.first();
				// The channel must be non-blocking before it can be registered with a selector.
				serverSocketChannel.configureBlocking(false);
				// For a server socket channel the valid operations are accept only.
				int ops = serverSocketChannel.validOps();
				serverSocketChannel.register(selector, ops, null);
				boundPort = socPort.second();
				hostPort = createHostPort(boundPort);
				// Computed once here and captured by the loop as the per-connection limit on
				// payloads still being parsed.
				final int maxChunks = getNumChunksAllowedPerConnection(params);
				// The selector loop runs as a pool task and never returns normally; only a
				// throwable ends it, and the server channel closes on the way out.
				executorService.execute(new DFCRunnable(true) {

					@Override
					protected void runInternal() throws Exception {
						try {
							// Single-element array so the anonymous class can increment a captured
							// local.
							final int[] chunkId = new int[] { 0 };
							// Per remote address, how many payloads have been handed to parsers
							// and not yet finished; the loop increments it, each parser's finally
							// decrements it, both under its monitor.
							final HashMap<String, Integer> block = new HashMap<String, Integer>();
							// Per remote address, the same in-flight count, kept separately for a
							// finished-marker task to wait until it is the last one running.
							final HashMap<String, Integer> threadCount = new HashMap<String, Integer>();
							for (;;) {
								// Returns 0 on timeout, so the loop simply polls again.
								int ready = selector.select(NIO_SELECTOR_TIMEOUT_MILLIS);
								if (ready <= 0)
									continue;
								 Set<SelectionKey> clientKeys = selector.selectedKeys();
								 Iterator<SelectionKey> clientKeysIter = clientKeys.iterator();
								 while (clientKeysIter.hasNext()){
									 try {
										 SelectionKey clientKey = clientKeysIter.next();
										 // The selector never removes keys from the selected set
										 // itself; without this removal a handled key would be
										 // processed again.
										 clientKeysIter.remove();

										 // Keys turn invalid once their channel is closed or
										 // cancelled.
										 if (!clientKey.isValid()) {
											 logger.warn(
											         String.format("Ignoring channel key since it is not valid: %s", clientKey.toString()));
											 continue;
										 }
										 if (clientKey.isAcceptable()) {
											 try {
											 	NIOTls.rdinAccept(clientKey, selector);
											 } catch (Exception e) { // a refused peer: its results never come, the search fails with the reason
											 	failure = e;
											 }
										 } else if (clientKey.isReadable()) {
											 SocketChannel clientSocketChannel = (SocketChannel) clientKey.channel();
											 // Remote address text, host and port, identifies the
											 // connection in both count maps.
											 String remoteAddr = clientSocketChannel.getRemoteAddress().toString();
											 // Back-pressure: a connection with more than
											 // maxChunks payloads in flight is skipped; its data
											 // stays unread, so the selector reports it again.
											 // With maxChunks 4, a count of 4 still allows a read,
											 // giving at most 5 in flight.
											 synchronized(block){
												 if(block.containsKey(remoteAddr)){
													 int numChunks = block.get(remoteAddr);
													 if(numChunks > maxChunks){
													 	continue;
													 }
												 }
											 }
											 // With no attachment, sslEngine stays null and the
											 // leftover buffers stay null for the reads below.
											 NIOTls.ChannelAttachment attachment = (NIOTls.ChannelAttachment)clientKey.attachment();
											 SSLEngine sslEngine = null;
											 if(attachment!=null){
											 	sslEngine = attachment.sslEngine;
											 }
											 // Holds the 4-byte length prefix that starts each
											 // payload.
											 ByteBuffer intbuff = ByteBuffer.allocate(4);

											 ByteBuffer remainingNetBuffer = null;
											 ByteBuffer remainingAppBuffer = null;
											 if(attachment!=null){
											 	remainingNetBuffer = attachment.remainingNetBuffer;
											 	remainingAppBuffer = attachment.remainingAppBuffer;
											 }
											 Pair<ByteBuffer,ByteBuffer> remainingBuffers = null;
											 // Null means the read threw, the failure was recorded
											 // and the channel closed; the key is dropped.
											 if((remainingBuffers=read(clientSocketChannel,sslEngine,intbuff,remainingNetBuffer,remainingAppBuffer))==null){
											 	logger.info("Rdin done reading ");
											 	continue;
											 }
											 // Stores the leftovers so bytes already received
											 // beyond this field are served to the next read on
											 // this channel.
											 if(sslEngine!=null && attachment!=null){
											 	if(remainingBuffers!=null){
											 		attachment.remainingNetBuffer = remainingBuffers.first();
											 		attachment.remainingAppBuffer = remainingBuffers.second();
											 	} else {
											 		attachment.remainingNetBuffer.clear();
											 		attachment.remainingAppBuffer.clear();
											 		attachment.remainingNetBuffer = null;
											 		attachment.remainingAppBuffer = null;
											 	}
											 }

											 // Absolute big-endian read, independent of the
											 // buffer's position: bytes 00 00 01 00 give 256.
											 int payloadSize = intbuff.getInt(0);
											 intbuff.clear();
											 // A negative length cancels the key and closes the
											 // connection; a zero length reads nothing and hands
											 // an empty payload to a parser.
											 if (payloadSize < 0) {
											 	logger.warn(String.format("Closing rdout connection due to invalid chunk size %d: remote address: %s", payloadSize, remoteAddr));
											 	clientKey.cancel();
											 	clientSocketChannel.close();
											 	continue;
											 }

											 // the payload grows with the bytes that arrive, not with the size the peer announced
											 ByteArrayOutputStream payloadStream = new ByteArrayOutputStream();
											 // Reads in pieces of at most 64 KiB: a 150000-byte
											 // payload is read as 65536, 65536 and 18928 bytes.
											 while (payloadStream.size() < payloadSize) {
												 ByteBuffer payloadBuff = ByteBuffer.allocate(Math.min(PAYLOAD_READ_CHUNK_SIZE, payloadSize - payloadStream.size()));
												 if(attachment!=null){
												 	// Reloaded on each pass because the previous read
												 	// replaced the attachment's leftovers.
												 	remainingNetBuffer = attachment.remainingNetBuffer;
												 	remainingAppBuffer = attachment.remainingAppBuffer;
												 }
												 // A failed read abandons the partial payload; the
												 // channel is already closed.
												 if((remainingBuffers=read(clientSocketChannel,sslEngine,payloadBuff,remainingNetBuffer,remainingAppBuffer))==null){
												 	break;
												 }
												 if(sslEngine!=null && attachment!=null){
												 	if(remainingBuffers!=null){
												 		attachment.remainingNetBuffer = remainingBuffers.first();
												 		attachment.remainingAppBuffer = remainingBuffers.second();
												 	} else {
												 		attachment.remainingNetBuffer.clear();
												 		attachment.remainingAppBuffer.clear();
												 		attachment.remainingNetBuffer = null;
												 		attachment.remainingAppBuffer = null;
												 	}
												 }
												 // Appends the whole buffer, so each read is expected
												 // to fill its buffer completely.
												 payloadStream.write(payloadBuff.array(), 0, payloadBuff.capacity());
											 }
											 // Still null only when a payload read failed; for a
											 // zero-length payload it holds the length read's
											 // result.
											 if(remainingBuffers==null){
											 	logger.warn(String.format("Could not read chunk since rdout closed socket channel: remote address: %s",remoteAddr));
											 	continue;
											 }

											 chunkId[0]++;
                                                                                         // Counted on the loop thread before the task is
                                                                                         // submitted, so the next back-pressure check sees it
                                                                                         // even if the parser has not started.
                                                                                         synchronized(block){
                                                                                         	int numChunks = 1;
                                                                                         	if(block.containsKey(remoteAddr)){
                                                                                         		numChunks = block.get(remoteAddr);
                                                                                         		numChunks++;
                                                                                         	}
                                                                                         	block.put(remoteAddr, numChunks);
                                                                                         }
											// Also counted before submitting, so a finished-marker
											// task sees every task for this address submitted
											// ahead of it.
											synchronized(threadCount){
												int numThreads = 1;
												if(threadCount.containsKey(remoteAddr)){
													numThreads = threadCount.get(remoteAddr);
													numThreads++;
												}
												threadCount.put(remoteAddr, numThreads);
											}
											 // Parsing task: decodes the payload, registers its
											 // sid, queues its records, and, on a finished marker,
											 // counts the sid's peer as done.
											 executorService.execute(new DFCRunnable(true) {

												 @Override
												 protected void runInternal() throws Exception {
													 RemoteSearchState rss = null;
													 try {
														 byte[] payload = payloadStream.toByteArray();
														 ByteArrayInputStream bais = new ByteArrayInputStream(payload);
														 // The first element is the header result that
														 // carries the sid and finished flag; the iterator
														 // yields the records.
														 Pair<SearchResult, Iterator<SearchResult>> srisrs = SplunkSearchResultsIterator.iterator(new BufferedReader(
														         new InputStreamReader(bais, StandardCharsets.UTF_8)));
														 SearchResult sri = srisrs.first();
														 Object sid = sri.getFieldValue(SRI_SID_KEY);
														 String sidStr = sid.toString();

														 if (sidStr == null) {
                                                                                                                            String error = String.format("could not find sid: %s",
                                                                                                                                    sidStr);
                                                                                                                            logger.error(error);
                                                                                                                            throw new RuntimeException(error);
                                                                                                                        }

														 // The first payload of a new sid creates its state,
														 // becomes lastSri and wakes readers blocked on the
														 // map's monitor in getNextSearchResultChunk.
														 rss = remoteSearchStatusMap.get(sidStr);
														 if (rss == null) {
                                                                                                                            synchronized (remoteSearchStatusMap) {
                                                                                                                                rss = remoteSearchStatusMap.get(sidStr);
                                                                                                                                if (rss == null) {
                                                                                                                                    rss = new RemoteSearchState();
                                                                                                                                    lastSri = sri;
                                                                                                                                    remoteSearchStatusMap.put(sidStr, rss);
                                                                                                                                    remoteSearchStatusMap.notifyAll();
                                                                                                                                    logger.debug(String.format("Added remote search info for sid: %s", sidStr));
                                                                                                                                }
                                                                                                                            }
                                                                                                                        } else if (failure != null) {
                                                                                                                            logger.warn(String.format("Remote search already failed: %s, hence ignoring the chunk", sidStr));
                                                                                                                            return;
                                                                                                                        }
														 LinkedBlockingDeque<SearchResultChunk> srcache = cache;
														 Iterator<SearchResult> srs = srisrs.second();
														 int chunkSize = threadBatchSize;
														 SearchResult[] srarr = null;
														 int sridx = 0;
														 // Records are stamped with the sid and packed into
														 // fresh arrays, since a queued chunk keeps its
														 // array: a batch of 100 and 250 records yields
														 // chunks of 100, 100 and 50.
														 while (srs.hasNext()) {
															 SearchResult sr = srs.next();
															 if (srarr == null) {
																 srarr = new SearchResult[chunkSize];
															 }
															 sr.setSid(sidStr);
															 srarr[sridx] = sr;
															 sridx++;
															 if (sridx >= chunkSize) {
                                                                                                                                SearchResultChunk srChunk = new SearchResultChunk(srarr, chunkSize);
                                                                                                                                // Retries every 10 ms until the reader frees room;
                                                                                                                                // an interrupt here reaches the catch below and
                                                                                                                                // becomes the failure.
                                                                                                                                while (!srcache.offer(srChunk, 10, TimeUnit.MILLISECONDS)) {
                                                                                                                                }
                                                                                                                                sridx = 0;
                                                                                                                                srarr = null;
                                                                                                                            }
														 }
														 // Queues the final partial batch with its real size.
														 if (sridx > 0) {
                                                                                                                            SearchResultChunk srChunk = new SearchResultChunk(srarr, sridx);
                                                                                                                            while (!srcache.offer(srChunk, 10, TimeUnit.MILLISECONDS)) {
                                                                                                                            }
                                                                                                                            sridx = 0;
                                                                                                                            srarr = null;

                                                                                                                        }
														 // On a finished marker, waits until this task is the
														 // only one in flight for its address, so earlier
														 // payloads from that connection are queued before
														 // the sid counts as finished.
														 if (queryFinished(sri)) {
											 	// wait until this is the last processing thread for the remote connection
											 	int numThreads = 1;
												while(numThreads > 0){
													synchronized(threadCount){
														if(!threadCount.containsKey(remoteAddr)){
															logger.info(String.format("Received query finished, all processing threads finished for %s",remoteAddr));
															break;
														} else {
															numThreads = threadCount.get(remoteAddr);
															// The count includes this task itself, so only a
															// value above 1 means other payloads are still being
															// parsed.
															if(numThreads > 1){
																logger.info(String.format("Received query finished but will wait for processing threads to finish, numThreads %d for %s",numThreads,remoteAddr));
															} else {
																logger.info(String.format("Received query finished, all processing threads finished for %s",remoteAddr));
																break;
															}
														}
													}
													Thread.sleep(10);
												}
												// Synchronized because tasks from several
												// connections may finish the same sid at once; with
												// numPeers 3, three markers are needed.
												synchronized(rss){
													rss.incrementQueryFinishedCount();
												}
												logger.info(String.format("Received query finished for sid=%s, remote address=%s", sidStr, remoteAddr));
                                                                                                                        }
													 } catch (Throwable t) {
														 // Any error, parse errors included, becomes the
														 // failure that makes readers throw.
														 failure = t;
														 logger.error(String.format("Error in search, but sid could not be identified, reason=%s", t.getMessage()), t);
													 } finally {
													 // Releases this payload's back-pressure slot and
													 // drops the entry at zero so closed addresses do not
													 // linger.
													 synchronized(block){
                                                 										 int numChunks = 0;
                                                 										 if(block.containsKey(remoteAddr)){
                                                 										 	numChunks = block.get(remoteAddr);
                                                 										 	numChunks--;
                                                 										 }
                                                 										 if(numChunks <=0 ){
                                                 										 	block.remove(remoteAddr);
                                                 										 } else {
                                                 										 	block.put(remoteAddr,numChunks);
                                                 										 }
                                                 										 }
													// Same release for the in-flight count that
													// finished-marker tasks wait on.
													synchronized(threadCount){
														int numThreads = 0;
														if(threadCount.containsKey(remoteAddr)){
															numThreads = threadCount.get(remoteAddr);
															numThreads--;
															threadCount.put(remoteAddr,numThreads);
														}
														if(numThreads < 1){
															threadCount.remove(remoteAddr);
														}
													}
												 }
												 }
											 });
										 }
									 } catch (Throwable t) {
										 logger.error(String.format("This is not a good error, the nio base loop should not get any error: %s",
										         t.getMessage()), t);
										 // Rethrowing ends the selector loop through the outer
										 // catch.
										 throw t;
									 }
								 }
							}

						} catch (Throwable t) {
							logger.error(String.format("This error is fatal, this error should not occur under any circumstances other than dfc shutdown: %s", t));
							throw new RuntimeException(t);
						} finally {
							// Closing the server channel stops new connections once the loop ends.
							serverSocketChannel.close();
							logger.error(String.format("Closing receiver nio server socket channel: %d", boundPort));
						}

					}

				});

			} catch (Throwable t) {
				logger.error(String.format("Error creating nio receiver: %s", t.getMessage()), t);
				// Setup errors are wrapped; hostPort stays null unless the error came after it was
				// set.
				throw new RuntimeException(String.format("could not create nio receiver: %s", t.getMessage()), t);
			}
		}

		return hostPort;
	}

	/**
	 * Comma-joined sids for messages: ["a","b"] gives "a,b", and an empty array gives "".
	 */
	private static String remoteSids(RemoteSearchInfo[] searchInfos) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < searchInfos.length; i++) {
			RemoteSearchInfo rsi = searchInfos[i];
			sb.append(rsi.sid());
			if (i < searchInfos.length - 1)
				sb.append(",");
		}
		return sb.toString();
	}

	/**
	 * Quick reject when the map holds fewer sids than expected, e.g. 3 infos against 2 entries;
	 * the map may hold other sids, so a large enough size still needs the per-sid checks.
	 */
	public boolean isExecutionFinished(RemoteSearchInfo[] searchInfos,
	        ConcurrentHashMap<String, RemoteSearchState> remoteSearchMetadataMap) {
		int size = remoteSearchMetadataMap.size();
		if (searchInfos.length > size) {
			return false;
		}

		if (isQueryFinished(searchInfos, remoteSearchMetadataMap) && isFshMetricsDone(searchInfos, remoteSearchMetadataMap)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Every expected sid needs a state whose metrics are settled; a missing state counts as not
	 * done.
	 */
	private boolean isFshMetricsDone(RemoteSearchInfo[] searchInfos, ConcurrentHashMap<String, RemoteSearchState> remoteSearchMetadataMap) {
		int size = searchInfos.length;
		for (int i = 0; i < size; i++) {
			RemoteSearchInfo rsi = searchInfos[i];
			String sid = rsi.sid();
			RemoteSearchState rss = remoteSearchMetadataMap.get(sid);
			if (rss == null) {
				return false;
			}
			if(rss.hasFshMetricsArrived() == false){
				return false;
			}
		}
		return true;
	}

	/**
	 * Every expected sid needs at least numPeers finished markers; success sets the latch, so
	 * later calls skip the loop.
	 */
	private boolean isQueryFinished(RemoteSearchInfo[] searchInfos,
	        ConcurrentHashMap<String, RemoteSearchState> remoteSearchMetadataMap) {
		if (allQueriesFinished) {
			return true;
		}
		int size = searchInfos.length;
		for (int i = 0; i < size; i++) {
			RemoteSearchInfo rsi = searchInfos[i];
			String sid = rsi.sid();
			int numPeers = rsi.numPeers();
			RemoteSearchState rss = remoteSearchMetadataMap.get(sid);
			if (rss == null) {
				return false;
			}
			if (!rss.isQueryFinished(numPeers))
				return false;
		}
		allQueriesFinished = true;
		return true;
	}

	/**
	 * Returns a non-empty chunk, or null when nothing is bound, when no sid is known and
	 * waitForRsi is false, on a timeout without abort, or once finished and drained. The timeout
	 * runs from this call's start, so each call gets the full window.
	 */
	public SearchResultChunk getNextSearchResultChunk(RemoteSearchInfo[] remoteSearchInfos, boolean waitForRsi,
	        long rdoutTimeoutMillis, boolean abortOnRdoutTimeout) {
		if (boundPort < 0)
			return null;
		// Set once execution is finished; chunks already queued are still returned until the cache
		// is empty.
		boolean queryFinished = false;
		long start = System.currentTimeMillis();
		for (;;) {
			long elapsed = System.currentTimeMillis() - start;
			if (elapsed > rdoutTimeoutMillis) {
                            if (abortOnRdoutTimeout) {
                                logger.error(String.format(
                                        "Aborting search since rd out did not send any results for a long time: %d millis, which exceeded timeout: %d secs, expected sids: %s",
                                        elapsed, rdoutTimeoutMillis, remoteSids(remoteSearchInfos)));
                                throw new RuntimeException(String.format(
                                        "waited for rdout to send search results for a long time, bailing out after %d millis, sid: %s", elapsed,
                                        remoteSids(remoteSearchInfos)));
                            } else {
                                logger.warn(String.format("there was an rdout time but the search is not aborted based on default. Partial search would be executed. Such situations can be avoided by ensuring that the estimated rdout records is set properly"));
                                return null;
			    }
                        }
			// No sid seen yet: waits up to 10 ms on the map's monitor, woken early by a parser's
			// notifyAll; interrupts are ignored. A failure is not checked until some sid
			// registers.
			if (remoteSearchStatusMap.isEmpty()) {
				if (!waitForRsi) {
					return null;
				}
				synchronized (remoteSearchStatusMap) {
					try {
						remoteSearchStatusMap.wait(10);
					} catch (Throwable t) {

					}
					continue;
				}
			}
			// A recorded failure turns every later call into an exception carrying it as cause.
			if (failure != null) {
				throw new RuntimeException(String.format("remote search failed: sids: %s, reason: %s",
				        remoteSids(remoteSearchInfos), failure.getMessage()), failure);
			}
			LinkedBlockingDeque<SearchResultChunk> srcache = cache;
			if (cache.isEmpty() && queryFinished) {
				return null;
			}
			try {
				// Waits up to RECEIVER_QUEUE_WAIT_TIME_MILLIS for a chunk before checking
				// completion.
				SearchResultChunk chunk = srcache.poll(RECEIVER_QUEUE_WAIT_TIME_MILLIS, TimeUnit.MILLISECONDS);
				if (chunk != null && chunk.hasNext()) {
					return chunk;
				}
			} catch (Throwable t) {
				logger.error(String.format("Error reading search result from cache: %s", t.getMessage()), t);
				continue;
			}
			if (queryFinished) {
				return null;
			}
			// Completion is checked only after an empty poll, so the next pass drains what is
			// still queued.
			if (isExecutionFinished(remoteSearchInfos, remoteSearchStatusMap)) {
				queryFinished = true;
			}
		}
	}
	
	/**
	 * Returns dfs.log's lines from the DISPATCH_DIR system property's directory on the first
	 * successful read and null afterwards; a failed read leaves the flag false, so a later call
	 * tries again. With the property unset the file is resolved against the working directory.
	 */
	private static List<String> getLogFileContent(){
		if(logFileRead)return null;
		List<String> content = null;
		synchronized(logFileReadLock){
			if(logFileRead)return null;
			try {
				File logFile = new File(System.getProperty("DISPATCH_DIR"),"dfs.log");
				content = FileUtils.readLines(logFile, StandardCharsets.UTF_8);
				logger.debug(String.format("Number of log file records read : %d", content.size()));
				logFileRead = true;
			} catch(Throwable t){
				logger.error(String.format("Could not read log file: reason: %s", t.getMessage()));
			}
			return content;
		}
	}

	/**
	 * Builds the final result: drains any chunks still queued, counting their records as unread,
	 * then adds that count, any pending metrics per sid and, once per process, the log lines.
	 */
	public SearchResult getLatestSRI(RemoteSearchInfo[] remoteSearchInfos, SearchResult sr, long rdoutTimeoutMillis, boolean abortOnRdoutTimeout){
		SearchResultChunk chunk;
		long unreadRecs = 0;

		if (failure == null && !isQueryFinished(remoteSearchInfos, remoteSearchStatusMap)) { // after a failure only the last SRI is wanted (logs)
			// waitForRsi is false so the drain ends at once when no sid has registered.
			while ((chunk = getNextSearchResultChunk(remoteSearchInfos, false, rdoutTimeoutMillis, abortOnRdoutTimeout)) != null) {
				unreadRecs += chunk.size();
			}
			logger.warn(String.format("Number of records not read by rdin transformer: %d", unreadRecs));
		}
		// The unread count and metrics go into the result returned by cloneSearchResult of
		// lastSri.
		SearchResult sri = SearchResultFactory.getInstance().cloneSearchResult(lastSri);
		sri.getDataMap().put(RDIN_NUM_UNREAD_SRS, unreadRecs);
		ArrayList<FSHMetricsInfo> fshMetricsInfoArrayList = new ArrayList<FSHMetricsInfo>();
		for (int i = 0; i < remoteSearchInfos.length; i++) {
			RemoteSearchState rss = remoteSearchStatusMap.get(remoteSearchInfos[i].sid());
			if(rss == null) {
				logger.warn("RemoteSearchState was null");
				continue;
			}
			// Metrics are only collected for sids that have an fshSid.
			if (remoteSearchInfos[i].fshSid() != null) {
				FSHMetricsInfo fshMetricsInfo = rss.getFshMetricsInfo();
				if(fshMetricsInfo != null) {
					logger.info("Adding fshMetrics info to SRI -->"+fshMetricsInfo.toString());
					fshMetricsInfoArrayList.add(fshMetricsInfo);
					// Clears the stored metrics under the map's monitor so a later call does not
					// attach them twice; updateFshMetrics(null) also marks them arrived and not
					// awaited.
					synchronized (remoteSearchStatusMap) {
						rss = remoteSearchStatusMap.get(remoteSearchInfos[i].sid());
						if(rss.getFshMetricsInfo() != null){
							rss.updateFshMetrics(null);
						}
					}
				}
			}
		}
		if(fshMetricsInfoArrayList.size() > 0) {
			sri.getDataMap().put(FSH_REMOTE_METRICS, fshMetricsInfoArrayList);
			if(logger.isDebugEnabled()) {
				logger.debug("Added fsh metrics..");
			}
		}

		List<String> logFileContent = getLogFileContent();
		if(logFileContent!=null){
			// The receiver host comes from sr, and the log lines go under a field named after that
			// host, so each receiver's lines land in their own field.
			String recvHost = (String) sr.getFieldValue(DFC_RECEIVER_HOST);
			sri.getDataMap().put(DFC_RECEIVER_HOST, recvHost);
			sri.getDataMap().put(SearchResult.FieldMeta.newFieldMeta(recvHost), logFileContent);
			logger.info(String.format("Added log file content to sri with host: %s, number of lines of log file: %d", recvHost, logFileContent.size()));
		}
		

		return sri;

	}

	/**
	 * One-pass cursor over the first size entries of its array; the array may be longer, and next
	 * returns null past the end.
	 */
	public static class SearchResultChunk {
		private final SearchResult[] srs;
		private int idx = 0;
		private final int size;

		/**
		 * Private so that only the manager builds chunks.
		 */
		private SearchResultChunk(SearchResult[] srs, int size) {
			this.srs = srs;
			this.size = size;
		}

		public int size() {
			return size;
		}
		
		public SearchResult next() {
			if (idx >= size)
				return null;
			SearchResult ret = srs[idx];
			idx++;
			return ret;
		}

		public boolean hasNext() {
			return idx < size;
		}

	}

	/**
	 * Per-sid progress: how many peers reported the query finished, plus metrics state. Defaults
	 * of no wait and arrived make a sid that never gets metrics calls count as settled.
	 */
	private static class RemoteSearchState {
		private int queryFinishedCount = 0;
		private FSHMetricsInfo fshMetricsInfo = null;
		private boolean waitForFSHMetrics = false;
		private boolean fshMetrichasArrived = true;

		RemoteSearchState() {

		}

		public void incrementQueryFinishedCount() {
			++queryFinishedCount;
		}

		/**
		 * Counts markers, not distinct peers: 2 markers against 3 indexers gives false.
		 */
		public boolean isQueryFinished(int numIndexers) {
			return queryFinishedCount >= numIndexers;
		}
		
		public void updateFshMetrics(FSHMetricsInfo fshMetricsInfo) {
			this.fshMetricsInfo = fshMetricsInfo;
			waitForFSHMetrics = false;
			fshMetrichasArrived = true;
		}
		
		public FSHMetricsInfo getFshMetricsInfo() {
			return fshMetricsInfo;
		}
		
		public void setFshMetricsStatus(boolean waitNow, boolean hasArrived) {
			this.waitForFSHMetrics = waitNow;
			fshMetrichasArrived = hasArrived;
		}

		/**
		 * False while metrics are awaited; otherwise true only if they are marked arrived.
		 */
		public boolean hasFshMetricsArrived(){
			if(waitForFSHMetrics){
				return false;
			}else if(fshMetrichasArrived){
				return true;
			}else{
				return false;
			}
		}
	}

}
