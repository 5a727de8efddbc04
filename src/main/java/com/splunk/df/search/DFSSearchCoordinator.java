/*
 * Runs a long-lived coordinator process that serves search requests on a local socket and runs
 * them on a shared Spark context. main reads a JSON parameter file, builds the Spark context and a
 * coordinator whose constructor starts a stopped-context monitor, then calls execute. execute
 * binds a loopback listener, reports RUNNING with the bound port to the master, loads the SSL
 * configuration from it, and hands each accepted connection to the shared executor service, which
 * dispatches on the first line of the request. New searches are parsed from JSON plus an embedded
 * CSV row and run by a DFSSearchExecutor on that same service. A shutdown request stops the
 * context; the monitor then sees the stopped context, reports SHUTDOWN to the master and exits the
 * JVM.
 */
package com.splunk.df.search;

import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.spark.KryoRegisteredClassHolder;
import com.splunk.df.security.SSLConfig;
import com.splunk.df.util.DFSException;
import com.splunk.df.util.DFSLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.CharArrayReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.log4j.Logger;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;
import org.json.JSONException;
import org.json.JSONObject;

import scala.Tuple2;

/**
 * DFS search coordinator.
 * <p>
 * It creates a spark context and starts a DFS server that listens for
 * connections coming from Splunk.
 * <p>
 * Each new search request is handed to a DFSSearchExecutor.
 */
public class DFSSearchCoordinator implements DFSSearchConstants {
	static Logger logger = DFSLogger.getLogger(DFSSearchCoordinator.class);

	private final String dfcId;
	/**
	 * Not final because execute replaces the configured value with the port the listener actually
	 * bound, which may differ after a busy-port retry or a request for port 0.
	 */
	private int dfsCoordinatorPort;
	private final int dfsMasterPort;
	private final int dfcReceiverPort;
	private final int dfcReceiverPortCount;
	
	/**
	 * Shared by the monitor task, the status and shutdown handlers and every search executor;
	 * stopping it is what ends the process through the monitor.
	 */
	private JavaSparkContext jsc = null;
	/**
	 * Sent to the master in every RUNNING and SHUTDOWN update, so the master can match this
	 * coordinator to the search that launched it.
	 */
	private String initialSid;
	private final int dfcNumCores;
	private final int dfcNumExecutors;
	private final int dfcExecutorMemMbs;
	private final int dfcDriverMemMbs;
	private final int dfcNumConcurrentSearches;
	
	private final long maxReducePartitionSize;
	
	
	private final SplunkReleaseVersion splunkVersion;
	private final String splunkConf;
	
	
	
	/**
	 * Replaced on every new search request, so it holds only the latest request's instance; each
	 * executor is given its own instance directly.
	 */
	SearchResultInfoUtils searchResultInfoUtils;
	
	
	/**
	 * One service runs the monitor loop, every connection handler and every search executor, and
	 * is also handed to each executor.
	 */
	private final DFSExecutorService searchExecutorSes;
	
	
	/**
	 * Copies all launch parameters into fields and starts the monitor last, because the monitor
	 * task reads jsc, dfcId, dfsMasterPort and initialSid, which must already be set.
	 */
	public DFSSearchCoordinator(JavaSparkContext jsc, DFCParams dfcParams) {
		
		this.jsc = jsc;
		this.dfcId = dfcParams.getDfcId();
		this.dfsCoordinatorPort = dfcParams.getDfcPort();
		this.dfsMasterPort = dfcParams.getDfmMasterPort();
		
		this.maxReducePartitionSize = dfcParams.getMaxReducePartitionSize();
		this.dfcReceiverPort = dfcParams.getDfcReceiverPort();
		this.dfcReceiverPortCount = dfcParams.getDfcReceiverPortCount();
		
		this.initialSid = dfcParams.getSid();
		
		this.dfcNumCores = dfcParams.getDfcNumCores();
		this.dfcNumExecutors = dfcParams.getDfcNumExecutors();
		this.dfcExecutorMemMbs = dfcParams.getDfcExecutorMemMbs();
		this.dfcDriverMemMbs = dfcParams.getDfcDriverMemMbs();
		this.dfcNumConcurrentSearches = dfcParams.getDfcNumConcurrentSearches();
		
	
		
		this.searchExecutorSes = new DFSExecutorService();
		
		this.splunkVersion = new SplunkReleaseVersion(dfcParams.getSplunkVersion());
		this.splunkConf =  dfcParams.getSplunkConf();
		logger.info(String.format("executor memory mbs: %d, driver memory mbs: %d, num concurrent searches: %d",
				this.dfcExecutorMemMbs, this.dfcDriverMemMbs, this.dfcNumConcurrentSearches));
		
		startComputeEngineStateMonitoring();
	}
	
	public SplunkReleaseVersion getSplunkVersion() {
		return this.splunkVersion;
	}
	
	/**
	 * Monitor the state of the underlying compute engine and exit 
	 * if the engine state is stopped.
	 * 
	 */
	private void startComputeEngineStateMonitoring() {
		

		// The task never returns normally, so it keeps the executor worker it runs on for the life
		// of the process.
		this.searchExecutorSes.submit(
				new DFCCallable() {
					@Override
					public Object runInternal() throws Exception {
						
						// Polls every 10 seconds, so a stopped context is noticed at most about 10
						// seconds after it stops.
						while (true) {
							if (jsc.sc().isStopped() ) {
								// inform master that dfc is in shutdown state
								informMasterDfcShutdown();
								logger.warn(String.format("dfc compute engine state is stopped hence will shutdown dfc for id: %s"
									,dfcId));
								// Exits with a nonzero status after the master has been told, so
								// the SHUTDOWN message goes out before the JVM ends.
								System.exit(-1);
								
							}
							Thread.sleep(10000); // sleep for 10 seconds
						}
					}
					
					@Override
					public Object runOnFailure(Throwable throwable)
							throws Exception {
						return null;
					}
				}
			);
		

	}

	
	/**
	 * Reads the record limit from MAX_NUM_RDOUT_RECORDS when set, otherwise the engine default; a
	 * non-numeric value throws NumberFormatException out of this method.
	 */
	static private long getMaxRdOutRecords() {
			long numRdoutRecs = ComputeEngineConstants.DEFAULT_NUM_RDOUT_RECORDS;
			String numRdoutRecsStr = System.getenv("MAX_NUM_RDOUT_RECORDS");
			if (numRdoutRecsStr != null) {
				numRdoutRecs = Long.valueOf(numRdoutRecsStr);
			}
			return numRdoutRecs;
	}
	
	/**
	 * Tries successive ports starting at the given one, e.g. 9000 busy then 9001 bound, and throws
	 * once the port exceeds DFSearchDispatcher.MAX_ALLOWED_PORT. Any bind failure counts as busy.
	 */
	private static ServerSocket createListener(int port) {
		while(true) {
			if(port > DFSearchDispatcher.MAX_ALLOWED_PORT) {
				throw new DFSException("Max allowed port to start dfc listener is reached.");
			}
			try {
				// A null host name resolves to the loopback address, so only local processes can
				// connect; backlog 0 lets the JDK pick its default queue length.
				return new ServerSocket(port, 0, InetAddress.getByName(null));
				
			}
			catch(Throwable t) {
				logger.error(String.format("Could not start dfc listener on port: %d, will retry with next available port",
				port));
				port++;
			}
		}
	}
	
	/**
	 * Blocks for the life of the coordinator; any failure before or during the accept loop is
	 * logged and ends the method with the listener closed.
	 */
	public void execute() {

		ServerSocket listener = null;
		Socket socket = null;
		try {
			listener = createListener(dfsCoordinatorPort);
			// following is needed in case port 0 was passed in.
			// OS will return back an available port in this case.
			this.dfsCoordinatorPort = listener.getLocalPort();
			logger.info(String.format("Started DFC listener on: %s",listener.getLocalSocketAddress().toString()));
			
			// Must come after the listener is bound so the master receives the real port; a
			// failure here throws and ends execute before any connection is accepted.
			informMasterDfcRunning();
			// Gets the SSL related configurations from DFM 
			getSSLConfigFromDFM();
			// Requests are never handled on this thread: each socket is handed off at once so a
			// slow search does not hold up the next connection.
			while ((socket = listener.accept()) != null) {
				logger.debug(
						String.format("Received connection on dfs search coordinator: %d",
								dfsCoordinatorPort));
				// Keepalive is forced on because search connections can stay open for the full run
				// of a search.
				boolean keepalive = socket.getKeepAlive();
				if (!keepalive) {
					socket.setKeepAlive(true);
				}
				final Socket temps = socket;
				
				// The accept time is passed to the search executor so it can measure time from
				// connection to completion.
				final long startConnect = System.currentTimeMillis();
				// submit a job to perform
				this.searchExecutorSes.submit(new DFCCallable() {
					protected Object runInternal() throws Exception {
						StringBuilder input = new StringBuilder();
						BufferedReader br = new BufferedReader(new InputStreamReader(
								temps.getInputStream(), StandardCharsets.UTF_8));

						// checkRequest consumes the first line and leaves the reader positioned
						// after it, which is why the same reader is passed on to the new-search
						// path.
						switch (checkRequest(br, input)) {
							case PROTO_DFS_NEW_SEARCH_REQUEST:
								OutputStream rawos = temps.getOutputStream();
								executeNewRequest(input,br,rawos,temps,startConnect);
								break;
							case PROTO_DFS_SHUTDOWN:
								executeShutDown(input);
								temps.close();
								break;
							case PROTO_DFS_SEARCH_COORDINATOR_UPDATE:
								executeSearchUpdate();
								temps.close();
								break;
							case PROTO_DFS_COORDINATOR_STATUS:
								// No explicit close here: executeCoordinatorStatusRequest closes
								// the writer, which closes the socket stream.
								executeCoordinatorStatusRequest(new BufferedWriter(new OutputStreamWriter(
										temps.getOutputStream())));
								break;
							case PROTO_DFS_MONITOR_REQ:
								temps.close();
								break;
							case PROTO_DFS_INVALID_REQUEST: // allow to fall through
							default:
								logger.error("Search sent incorrect message to DFS coordinator");
								executeInvalidRequest();
								temps.close();
	
						}

						return null;
					}
					
					/**
					 * Handle any failure that occurs in submitted dfc callable.
					 * The behavior is in two parts: 
					 * (a) report error back to requester
					 * (b) report to dfm the failure 
					 * 
					 */
					@Override
					protected Object runOnFailure(Throwable throwable) throws Exception {
					
						// Writes the failure back on the same socket the request came in on, then
						// reports SHUTDOWN to the master.
						SearchResultInfoUtils.sendAckError(Thread.currentThread(), temps.getOutputStream(), throwable);
						
						informMasterDfcShutdown();
						return null;
					}

					
				});
			}

		} catch (Throwable t) {
			// Reached on a bind limit, a failed RUNNING report, a failed SSL fetch or an accept
			// error; execute then returns, and main stops the context.
			logger.error(String.format("Could not start dfc instance for id: %s", this.dfcId)
								,t);
		} finally {
			try {
				if (listener != null)
					listener.close();
			} catch (IOException e) {
				logger.error("Error Trying to close listener:" + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Defaults to true when DFS_CAN_SHUTDOWN_DFC is unset. Boolean.valueOf yields true only for
	 * "true" in any case, so "yes" or "1" gives false and the catch is not reached by such values.
	 */
	private static boolean canShutdownDfc() {
		boolean shutdown = true;
		String shutdownStr = System.getenv("DFS_CAN_SHUTDOWN_DFC");
		if (shutdownStr != null) {
			try {
				shutdown = Boolean.valueOf(shutdownStr);
			} catch (Throwable t) {
				logger.info(String.format("could not parse can shutdown envvar: %s, reason: %s",
						shutdownStr, t.getMessage()));
			}
		}
		
		return shutdown;
	}
	
	protected void executeShutDown(StringBuilder input) {
		
		boolean shutdownDfc = canShutdownDfc();
		if (shutdownDfc) {
			logger.info("DFC service shutdown requested:" + input);
			// Only the context is stopped here; the monitor task then reports SHUTDOWN and exits
			// the process on its next poll.
			this.jsc.stop();
			
		}
		else {
			logger.info(String.format("received request to shutdown dfc but ignored: %s", input));
		}

	}

	/**
	 * Sends one line to the master on localhost: update tag, dfc id, RUNNING ordinal, initial sid
	 * and bound port, separated by commas.
	 */
	private void informMasterDfcRunning() {

		logger.info("DFC has come up and notifying DFM --dfm port:"
				+ dfsMasterPort);
		try {
			Socket toSend = new Socket("127.0.0.1", dfsMasterPort);
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
					toSend.getOutputStream()));

			String payload = String.format("%s,%s,%d,%s,%d\n"
					,DFSProtocolConstants.PROTO_DFS_SEARCH_COORDINATOR_UPDATE.toString()
					,dfcId
					,DFSSearchCoordinatorState.RUNNING.ordinal()
					,initialSid
					,this.dfsCoordinatorPort);
			bw.write(payload);
			bw.flush();
			toSend.close();
		} catch (Throwable t) {
			logger.error(t);
			// Rethrown so execute stops; unlike the shutdown report, a failed RUNNING report is
			// fatal.
			throw new RuntimeException(t);
		}

	}
	
	/**
	 * Inform master that dfc is entering shutdown operation.
	 * 
	 */
	public void informMasterDfcShutdown() {
		
		// Same five-field line as the RUNNING report but with the SHUTDOWN ordinal; failures are
		// only logged so callers on a failing path carry on.
		try {

			Socket toSend = new Socket("127.0.0.1", this.dfsMasterPort);
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
					toSend.getOutputStream()));

			String payload = String.format("%s,%s,%d,%s,%d\n"
					,DFSProtocolConstants.PROTO_DFS_SEARCH_COORDINATOR_UPDATE.toString()
					,dfcId
					,DFSSearchCoordinatorState.SHUTDOWN.ordinal()
					,initialSid
					,this.dfsCoordinatorPort);
			bw.write(payload);
			bw.flush();
			toSend.close();
			logger.info(String.format("Informed DFS master that DFC will be shutdown: dfc id: %s",
						this.dfcId));
		}
		catch(Throwable t) {
			logger.error(String.format("Could not inform master of dfc shutdown: %s", t.getMessage()), t);
		}
	}
	
	/**
	 * Get SSLConfig from Dfm. 
	 */	
	private void getSSLConfigFromDFM() {

		// The master answers the single request line with one line of configuration, which is
		// handed to SSLConfig before any search is accepted.
		try (Socket socketToGetSSLConfig = new Socket("127.0.0.1", this.dfsMasterPort)) {
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
					socketToGetSSLConfig.getOutputStream()));

			String payload = String.format("%s\n",
					DFSProtocolConstants.PROTO_DFS_SSL_CONFIG_REQ.toString());
			bw.write(payload);
			bw.flush();		
			logger.info("Send SSLConfig Request");			
			BufferedReader br = new BufferedReader(
					new InputStreamReader(socketToGetSSLConfig.getInputStream()));
				
			// Only the first reply line is read, so the whole configuration must fit on one line.
			SSLConfig.getInstance(br.readLine());
			socketToGetSSLConfig.close();		
			logger.info("Received SSLConfig Info");			
		} catch (Throwable t) {
			logger.error("Cannot get SSLConfig from DFM", t);
			throw new RuntimeException(t);
		}

	}
	
	private void executeInvalidRequest() {
	}

	private void executeSearchUpdate() {
	}

	private void executeInErrorShutDown() {		
	}
	
		
	/**
	 * Replies "dfc.running" or "dfc.stopped" as a single line, then closes the writer and with it
	 * the connection.
	 */
	private void executeCoordinatorStatusRequest(
			BufferedWriter writeToSplunkSearchProces) {

		logger.info(String.format("Received request for DFC status"));
		try {
			String payload = "dfc.running";
			if(this.jsc.sc().isStopped()) {
				payload="dfc.stopped";
				logger.warn((String.format("Compute engine context is stopped hence this DFC should be shutdown")));
			}
			writeToSplunkSearchProces.write(String.format("%s\n", payload));
			writeToSplunkSearchProces.flush();
			writeToSplunkSearchProces.close();
			// Checked again after the reply is flushed so the caller receives the stopped status
			// before the process exits.
			if(this.jsc.sc().isStopped()) {
				logger.warn(String.format("Shutting down dfc since compute engine is stopped"));
				System.exit(-1);
			}
		} catch (Throwable t) {
			logger.error(t);
			throw new RuntimeException(t);
		}

	}

	/**
	 * 
	 * Process new search request and creates a new DFSSearchExecutor, which
	 * is submitted to the executor service.
	 * 
	 * @throws JSONException 
	 */
	private void executeNewRequest(StringBuilder blob, BufferedReader br,
			OutputStream rawos, Socket connection, long startConnect) throws JSONException {


		// The blob is the request line with its tag removed, and must be a JSON object with a
		// search id field and a search-results-info field holding CSV text.
		JSONObject dfsObject = new JSONObject(blob.toString());
		String searchId = dfsObject.getString(DFSProtocolConstants.PROTO_DFS_SID.toString());
		logger.info("Received search id" + searchId);
		
		this.searchResultInfoUtils = new SearchResultInfoUtils(
				rawos 
				,getSearchResultsInfo((String)dfsObject.get(DFSProtocolConstants.PROTO_DFS_SRI.toString())));
		
		// Integer division rounds down; when the record limit is below DEFAULT_RDIN_PARTITION_SIZE
		// the quotient is 0 and max lifts it to 1.
		long maxRdoutRecs = getMaxRdOutRecords();
		// one rdin partition per 150K rdout records, at least one
		int numPars = Math.max(1, (int)(maxRdoutRecs / DEFAULT_RDIN_PARTITION_SIZE));
		logger.info(String.format("Number of rdout records: %d, total number of rdin partitions: %d", 
					maxRdoutRecs, numPars));
		// Create a new DFSSearchExecutor to execute the search.
		DFSSearchExecutor searchExecutor = new DFSSearchExecutor(this,searchId, dfsObject, br,
				rawos, this.jsc, connection,startConnect,this.dfcNumCores,
				this.dfcNumExecutors,this.dfcExecutorMemMbs,this.dfcDriverMemMbs
				,this.dfcNumConcurrentSearches
				,this.maxReducePartitionSize,this.dfcReceiverPort,this.dfcReceiverPortCount,this.splunkConf,this.searchExecutorSes,
				this.searchResultInfoUtils);

		// The executor runs on the shared service, so this handler returns at once while the
		// socket stays open for the executor to use.
		this.searchExecutorSes.submit(searchExecutor);

	}
	
	 /**
	  * Expects CSV with a header row and one data row and pairs each header name with the value in
	  * the same column, e.g. "a,b" then "1,2" gives a to "1" and b to "2". Rows after the second
	  * are ignored.
	  */
	 private SearchResult getSearchResultsInfo(String infocsv) {
		 try {

			 CSVParser parser =  new CSVParser(new CharArrayReader(infocsv.toCharArray()),CSVFormat.DEFAULT);
	    	 
	    	 Iterator<CSVRecord> recs = parser.iterator();
	    	 
	    	 
	    	 // Fewer than two rows, or a data row shorter than the header, throws and is turned
	    	 // into the RuntimeException below.
	    	 CSVRecord header = recs.next();
	    	 CSVRecord data = recs.next();
	    	 
	    	 int size = header.size();
	    	 // Capacity is twice the column count to leave room under the map's load factor.
	    	 SearchResult.SRHashMap<SearchResult.FieldMeta, Object> dataMap = new SearchResult.SRHashMap<SearchResult.FieldMeta, Object>(size *2);
	    	 
	    	 
	    	 for(int i=0;i<size;i++) {
	    		 String field = header.get(i);
	    		 String val = data.get(i);
	    		 dataMap.put(SearchResult.FieldMeta.newFieldMeta(field), val);
	    	 }
	    	 
	    	 parser.close();
	    	 
	    	 
	    	 return SearchResultFactory.getInstance().createSearchResult(dataMap, new SearchResult.FieldMeta[0], new Object[0]);
	    	 
	     }
	     catch(Throwable throwable){
	    	 // Every parse failure surfaces as this one message, whatever the cause.
	    	 throw new RuntimeException("Failed to deseralize searchResultsInfo");
	     }
	}


	/**
	 * Classifies a request by the tag its first line starts with and appends the rest to
	 * arguments. For a new search, update or shutdown the tag and the one character after it are
	 * dropped; for a status request or an unmatched line the whole line is kept.
	 */
	private DFSProtocolConstants checkRequest(BufferedReader br, StringBuilder arguments)
			throws IOException {
		DFSProtocolConstants status = null;
		// Only the first line is read; the rest of the stream stays in the reader for later use.
		String input = br.readLine();

		if (input.startsWith(
				DFSProtocolConstants.PROTO_DFS_NEW_SEARCH_REQUEST.toString())) {
			// Example: the new-search tag, one separator character and then the JSON object leaves
			// just the JSON object in input.
			input = input.substring(
					DFSProtocolConstants.PROTO_DFS_NEW_SEARCH_REQUEST.toString().length() + 1);
			status = DFSProtocolConstants.PROTO_DFS_NEW_SEARCH_REQUEST;
		} 
		else if (input.startsWith(
				DFSProtocolConstants.PROTO_DFS_SEARCH_COORDINATOR_UPDATE.toString())) {
			input = input.substring(
					DFSProtocolConstants.PROTO_DFS_SEARCH_COORDINATOR_UPDATE.toString().length() + 1);
			status = DFSProtocolConstants.PROTO_DFS_SEARCH_COORDINATOR_UPDATE;
		}
		else if (input.startsWith(
					DFSProtocolConstants.PROTO_DFS_SHUTDOWN.toString())) {
			status = DFSProtocolConstants.PROTO_DFS_SHUTDOWN;
			input = input.substring(
						DFSProtocolConstants.PROTO_DFS_SHUTDOWN.toString().length() + 1);
		}
		else if (input.startsWith(
					 DFSProtocolConstants.PROTO_DFS_COORDINATOR_STATUS.toString())) {
				status = DFSProtocolConstants.PROTO_DFS_COORDINATOR_STATUS;
		}
		
		// Any first line matching none of the tags is reported as an invalid request.
		if (status == null)
			status = DFSProtocolConstants.PROTO_DFS_INVALID_REQUEST;

		arguments.append(input);
		return status;
	}

	/**
	 * Requires one argument, the path of a JSON file holding the coordinator parameters.
	 */
	public static void main(String dfsArgs[]) {

		logger.info("Data Fabric Search (DFS) Version: 1.0.0");
		logger.info("DataFabric Coordinator launched.");
		if(dfsArgs.length < 1) {
			throw new RuntimeException(String.format("DFC launched without path to application arguments!"));
		}
		
		try {
						
			String dfcParamPath = dfsArgs[0];
			// Decoded with the platform default charset.
			String dfcParams = new String(Files.readAllBytes(Paths.get(dfcParamPath)));
			
			DFCParams dfcParamsObj = DFCParams.fromJson(dfcParams);
							
			logger.info(String.format("DFC parameters received from dfc search dispatcher: %s",
							dfcParamsObj.toString()));
		
			
			
			String dfcAppName = dfcParamsObj.getDfcTitle();
			// Title and extra Kryo class list come from the parameter file; all other settings are
			// fixed or come from environment variables.
			JavaSparkContext jsc = createJavaSparkContext(dfcAppName,dfcParamsObj.getExtraKryoClasses());
			

			DFSSearchCoordinator coordinator = new DFSSearchCoordinator(jsc, dfcParamsObj);
			// Returns only once the accept loop ends, so the context is stopped only on that path.
			coordinator.execute();
			
			jsc.stop();
			
		}
		catch(Throwable t) {
			logger.error(String.format("Error starting DFC instance: %s",
					t.getMessage()), t);
			throw new RuntimeException(String.format("Could not start DFC: %s", t.getMessage()));	
		}
	}
	
	/**
	 * Console progress is on by default; when SHOW_DFC_CONSOLE_PROGRESS is set, only a value of
	 * "true" in any case keeps it on.
	 */
	private static boolean showConsoleProgress() {
		return System.getenv("SHOW_DFC_CONSOLE_PROGRESS") != null 
				?  Boolean.valueOf(System.getenv("SHOW_DFC_CONSOLE_PROGRESS")) 
				:  true;
	}

	
	/**
	 * Size is in megabytes; a blank or unset MAX_KRYO_BUFFER_SIZE_MB keeps the default, while a
	 * non-numeric value throws NumberFormatException out of context creation.
	 */
	private static int getKryoSerializerMaxBufferSize() {
		int maxBuffMb = DEFAULT_MAX_KRYO_BUFFER_SIZE;
		String maxBuffStr = System.getenv("MAX_KRYO_BUFFER_SIZE_MB");
		if (maxBuffStr != null && !maxBuffStr.trim().isEmpty()) {
			maxBuffMb = Integer.parseInt(maxBuffStr);
		}
		logger.info(String.format("max kryo buffer size set at: %d MB", maxBuffMb));
		return maxBuffMb; 
	}
	
	/**
	 * A value of TASK_LOCALITY_WAIT_SECS that does not parse is logged and the default kept; the
	 * caller raises anything below 1 to 1.
	 */
	private static int getLocalityWaitTimeSecs() {
		int localityWaitSecs = DEFAULT_TASK_LOCALITY_WAIT_SECS;
		String localityWaitSecsStr = System.getenv("TASK_LOCALITY_WAIT_SECS");
		if (localityWaitSecsStr != null) {
			try {
				localityWaitSecs = Integer.parseInt(localityWaitSecsStr);
				logger.info(String.format("task locality wait time set based on envvar: %d seconds", localityWaitSecs));
			}
			catch(Throwable t) {
				logger.warn(String.format("could not set task locality wait timeout seconds: %s, reason: %s", 
						localityWaitSecsStr,
						t.getMessage()));
			}
		}
		logger.info(String.format("task locality timeout set to: %d seconds", localityWaitSecs));
		return localityWaitSecs;
		
	}

	/**
	 * History is off unless ENABLE_HISTORY is "true" in any case; the caller may still turn it off
	 * if the event log directory cannot be used.
	 */
	private static boolean getEnableHistory() {

		boolean enable = false;
		String enableStr = System.getenv("ENABLE_HISTORY");
		if (enableStr != null) {
			try {
				enable = Boolean.valueOf(enableStr);
				logger.info(String.format("enable history overridden via envvar: %b", enable));
			}
			catch(Throwable t) {
				logger.warn(String.format("error parsing envvar: %s, value: %s into boolean", "ENABLE_HISTORY", enableStr));
			}

		}
		logger.info(String.format("enable history set to: %b", enable));
		return enable;
	}
	
	/**
	 * A value of MIN_STARTUP_EXECUTOR_RATIO that does not parse keeps the default; the caller caps
	 * the result at 1.0.
	 */
	private static double getMinStartupExecutorRatio() {
		double ratio = DEFAULT_MIN_STARTUP_EXECUTOR_RATIO;
		String ratioStr = System.getenv("MIN_STARTUP_EXECUTOR_RATIO");
		if (ratioStr != null) {
			try {
				ratio = Double.valueOf(ratioStr);
				logger.info(String.format("min startup executor ratio set to %.2f using envvar", ratio));
			}
			catch(Throwable t) {
				logger.warn(String.format("could not parse %s envvar to double", 
						"MIN_STARTUP_EXECUTOR_RATIO"));
			}
		}
		logger.info(String.format("min startup executor ratio set to: %.2f", ratio));
		return ratio;
	}


	/**
	 * Builds every Spark setting before the context is created, since a SparkConf is read when the
	 * context is constructed.
	 */
	private static JavaSparkContext createJavaSparkContext(String dfcAppname, String extraKryoClasses) {
		SparkConf conf = new SparkConf().setAppName(dfcAppname);
		int maxBuffMb =  getKryoSerializerMaxBufferSize();
		conf.set("spark.kryoserializer.buffer.max", String.format("%dm",maxBuffMb));
		logger.info(String.format("max kryo buffer size for search: %d mb", maxBuffMb));
		// Kryo is the serializer for all data Spark moves; with registration required below, each
		// class it serializes must be registered.
		conf.set("spark.serializer", "org.apache.spark.serializer.KryoSerializer");
		conf.set("spark.driver.maxResultSize", "2g");
		
		
		if (showConsoleProgress()) {
			conf.set("spark.ui.showConsoleProgress", "true");
		}
		else {
			conf.set("spark.ui.showConsoleProgress", "false");
			
		}
		
		conf.set("spark.rpc.message.maxSize", "1280");
		// Any class not registered through registerKryoClasses makes serialization fail, so new
		// classes sent through Spark must be added to the holder or the extra class list.
		conf.set("spark.kryo.registrationRequired", "true");
		conf.set("spark.executor.heartbeatInterval", "12000s");
		
		conf.set("spark.rpc.retry.wait", "100s");
		conf.set("spark.rpc.numRetries", "100");
		// A single task failure fails its whole job rather than being retried.
		conf.set("spark.task.maxFailures", "1");
		conf.set("spark.kryo.referenceTracking", "false");
		
		
		int localityWaitSecs = getLocalityWaitTimeSecs();
		// ensure minimum allowed is 1
		localityWaitSecs = Math.max(1, localityWaitSecs);
		// Example: an env value of 0 or -5 becomes 1 and is written as "1s".
		conf.set("spark.locality.wait", String.format("%ds", localityWaitSecs));
		
		double minRegisteredResourcesRatio = getMinStartupExecutorRatio();
		// ensure maximum is capped to 1.0
		minRegisteredResourcesRatio = Math.min(1.0, minRegisteredResourcesRatio);
		
		// Written with two decimals, e.g. 1.5 is capped to "1.00" and 0.333 becomes "0.33".
		conf.set("spark.scheduler.minRegisteredResourcesRatio", String.format("%.2f", minRegisteredResourcesRatio));

		conf.set("spark.network.timeout", "99999s");

		conf.set("spark.shuffle.compress", "true");
        conf.set("spark.shuffle.io.preferDirectBufs", "true");
        conf.set("spark.shuffle.service.enabled", "false");
        conf.set("spark.shuffle.spill.compress", "true");
        // The same key was set to 2g above; SparkConf keeps the last value set for a key, so this
        // one is what the context uses.
        conf.set("spark.driver.maxResultSize", "50g");
          
        // Scratch space for shuffle and spill files lives under SPARK_HOME/dfstmp.
        String sparkLocalDir = String.format("%s/dfstmp",System.getenv("SPARK_HOME"));
        File file = new File(sparkLocalDir);
        if(!file.exists()) {
        	try {
        		boolean success = (new File(sparkLocalDir)).mkdirs();
            	if(success) {
            		logger.info(String.format("Spark local dir: %s", sparkLocalDir));
            		conf.set("spark.local.dir",sparkLocalDir);            	
            	}
            	else {
            		// spark.local.dir is left unset here, so Spark uses its own default location.
            		logger.error("Failed to create spark local directory " + sparkLocalDir + ", default to /tmp");
            	}
        	}
        	
        	catch(Exception e) {
        		logger.error(String.format("Failed to create spark local directory " + sparkLocalDir));

        	}
        }
        else {
        	logger.info(String.format("Spark local dir: %s", sparkLocalDir));
    		conf.set("spark.local.dir",sparkLocalDir);            	
        }
        

		
        
		// The event log is enabled only when the flag is on, SPARK_HOME is set and
		// SPARK_HOME/eventlog exists or can be created; any failure clears the flag.
		boolean enableHistory = getEnableHistory();
		if(enableHistory) {
			
			String sparkHome = System.getenv("SPARK_HOME");
			if (sparkHome != null) {
				File eventLogDir = new File(Paths.get(String.format("%s/eventlog/", sparkHome)).toString());
				if (!eventLogDir.exists()) {
					if (eventLogDir.mkdirs()) {
						logger.info(String.format("created event log directory since it did not exist: %s",
								eventLogDir.getAbsolutePath()));
					}
					else {
						logger.warn(String.format("could not create event log directory: %s hence disabling history",
								eventLogDir.getAbsolutePath()));
						enableHistory = false;
					}
				}
				else {
					logger.info(String.format("event log directory already exists: %s",eventLogDir.getAbsolutePath()));
				}
				if(enableHistory) {
					conf.set("spark.eventLog.dir", 
							"file://" +  (eventLogDir.toString()));
				}
			}
			else {
				logger.info(String.format("could not enable dfc execution history since SPARK_HOME is not set as envvar hence disabling history"));
				enableHistory = false;
			}
		}
		
		if(enableHistory) {
			
			conf.set("spark.eventLog.enabled", "true");
			logger.info(String.format("enabled history since all configurations could bet set correctly"));
		}
	              

		// Combines the holder's base classes with the extra class list from the parameters.
		conf.registerKryoClasses(KryoRegisteredClassHolder.getClasses(extraKryoClasses));
		JavaSparkContext sc = new JavaSparkContext(conf);
		printSparkConfWithoutSecurityInfo(sc);
		return sc;
	}

	/**
	 * Logs the context's settings and Spark version with authentication and SSL keys removed,
	 * working on a clone so the running context keeps them.
	 */
	private static void printSparkConfWithoutSecurityInfo(
			JavaSparkContext jsc) {

		String version = jsc.version();

		// Removing keys from the clone does not change the configuration the running context uses.
		SparkConf sparkConfWithoutPassword = jsc.getConf().clone();
		// remove security related information from spark conf
		// before printing

		Tuple2<String, String>[] authenticateConfs = sparkConfWithoutPassword
				.getAllWithPrefix("spark.authenticate");
		Tuple2<String, String>[] sslConfs = sparkConfWithoutPassword
				.getAllWithPrefix("spark.ssl");
		if (authenticateConfs != null && authenticateConfs.length != 0) {
			for (Tuple2<String, String> t : authenticateConfs) {
				// getAllWithPrefix returns keys with the prefix stripped, so the prefix is put
				// back to rebuild the full key, e.g. ".keyPassword" becomes
				// "spark.ssl.keyPassword".
				sparkConfWithoutPassword.remove(
						String.format("%s%s", "spark.authenticate", t._1()));
			}
		}

		if (sslConfs != null && sslConfs.length != 0) {
			for (Tuple2<String, String> t : sslConfs) {
				sparkConfWithoutPassword.remove(
						String.format("%s%s", "spark.ssl", t._1()));
			}
		}

		logger.info(String.format("Created dfs context, with conf: %s\nSpark Core Version: %s",
				sparkConfWithoutPassword.toDebugString(), version));
	}

	

}
