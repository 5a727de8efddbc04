package com.splunk.df.search;

import com.splunk.CollectionArgs;
import com.splunk.Event;
import com.splunk.Job;
import com.splunk.ResultsReaderXml;
import com.splunk.commons.search.HostPort;
import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.SplunkSearchEndpoint;
import com.splunk.df.search.compute.sdk.Pair;
import com.splunk.df.security.NIOTls;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLEngine;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.log4j.Logger;

public class FSHSearchResultShuffler implements ComputeEngineConstants {
    static final Logger logger = Logger
            .getLogger(FSHSearchResultShuffler.class);
	private int DEFAULT_MAX_SEARCH_RESULTS = 100000;
	
	private ArrayList<Thread> fshExecutionThreadList = new ArrayList<>();
	private HashMap<String,LinkedBlockingDeque<DFSChunkToDispatch>> cachePerSR = new HashMap<String, LinkedBlockingDeque<DFSChunkToDispatch>>();  
	/**
	 * This is built eagerly, so the shutdown hook is registered when the class loads.
	 */
	static FSHSearchResultShuffler singleton = new FSHSearchResultShuffler();
	static{
		logger.info(String.format("Created the FSH Shuffle Manager"));
	}
	public static FSHSearchResultShuffler getInstance()
	{
		return singleton;
	}

	private FSHSearchResultShuffler() {
		// On JVM shutdown, every shuffle thread that was started is interrupted and joined in
		// turn. An exception from one thread is logged and the rest are still handled.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				Iterator<Thread> itr = fshExecutionThreadList.iterator();
				while (itr.hasNext()) {
					try {
						Thread t = itr.next();
						t.interrupt();
						t.join();
					} catch (Exception e) {
						logger.error(e.toString());
					}
				}
				fshExecutionThreadList.clear();
			}
		});
	}

    /**
     * This iterator streams a job's results in pages of chunkSize, fetching by offset. A failed
     * REST read surfaces as a RuntimeException that carries the sid.
     */
    private static class SplunkResultIterator implements Iterator<SearchResult> {
		private int eventsOffset;
		private Job job;
		Iterator<Event> currentChunk;
		CollectionArgs collectArgs;
		private long numRecs;
		private String sid;
		SplunkResultIterator(Job job, int chunkSize, long numRecs) {
			this.numRecs = numRecs;
			this.job = job;
			this.sid = job.getSid();
			this.eventsOffset = 0;
			collectArgs = new CollectionArgs();
			collectArgs.setCount(chunkSize);//setting the count
			this.currentChunk = getNextChunk(job, collectArgs);
		}
		@Override
		public boolean hasNext() {
			
			if (eventsOffset > numRecs) {
				logger.info(String.format("SRS: stopping reading search results since num recs: %d is exceeded: %d", numRecs, eventsOffset));
				return false; //we have received the total records asked for
			}

			if (currentChunk.hasNext()) {
				return true; //we have more records in the current chunk
			}

			boolean jobFinished = false; //keep track of whether the job has finished or not
			long waitMillis = 100L; //fixed wait between polls
			// Polling uses the offset of rows already consumed. After the job reports done, one
			// more fetch is made, so results written just before completion are not lost. Only an
			// empty fetch after done ends the iteration.
			while(true) {
				collectArgs.setOffset(eventsOffset); //it is 0 initially and will be increased in the next()
				currentChunk = getNextChunk(job, collectArgs);
				if (currentChunk.hasNext()) {
					return true;//the newly fetched chunk has more records
				}

				if (jobFinished) {
					//this job is finished        	
					logger.info("Job is finished, tried to fetch another chunk but did not get any results");
					return false; //we do not have any more records after job has finished 
				}

				//if we are here, the job has not finished yet and it did not give us any more records. wait
				if (!job.isDone()) {
					try {
						Thread.sleep(waitMillis);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					//then retry the while
				} else {
					//the job is finished, we have to keep reading till we have no more results
					jobFinished = true;
					logger.info("Job is finished, will keep reading the chunks till the end");
				}
			}  
		}
		@Override
		public SearchResult next() {
			// The offset counts consumed rows, and it becomes the start offset of the next fetch.
			eventsOffset+=1;
			return toSearchResult(currentChunk.next());
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		private Iterator<Event> getNextChunk(Job job, CollectionArgs collectArgs) {
			try {
				
				return new ResultsReaderXml(job.getResults(collectArgs)).iterator();
			
			} catch (IOException e) {
				throw new RuntimeException(String.format("error while reading from splunk rest endpoint: sid: %s", this.sid), e);
			}
		}
	}

	private static SearchResult toSearchResult(Event event) {
		int size = event.size();
		// The capacity is size+1 with load factor 1.0, so the map holds all the event's fields
		// without resizing.
		SearchResult.SRHashMap<SearchResult.FieldMeta,Object> data = new SearchResult.SRHashMap<SearchResult.FieldMeta, Object>(size+1,1.0f);
		SearchResult.FieldMeta[] fields = new SearchResult.FieldMeta[size];
		Object[] values = new Object[size];
		Set keys = event.keySet();
		Iterator<String> ki = keys.iterator();
		int i=0;
		while(ki.hasNext()) {
			SearchResult.FieldMeta key = SearchResult.FieldMeta.newFieldMeta(ki.next());
			String value = event.get(key.fieldName());
			fields[i] = key;
			values[i] = value;
			data.put(key,value);
			i++;
		}
		// The fields and values arrays share one index order, which is the iteration order of the
		// event's key set.
		return SearchResultFactory.getInstance().createSearchResult(data, fields, values); //data is redundant as fields & vals are same
	}
	
	
	/**
	 * 
	 * @param sidForRemoteSearch - id of the remote search
	 * @param job - the remote search job
	 * Starts a thread that waits for the remote search to finish and records its metrics
	 */

	public void handlePartitionedExecution(String conId, String sidForRemoteSearch, Job job, List<HostPort> hp, SplunkSearchEndpoint sse) {
    	handlePartitionedExecution(conId,sidForRemoteSearch, job, hp,sse,sse.getSPL());

	}
	public void handlePartitionedExecution(String conId, String sidForRemoteSearch, Job job, List<HostPort> hp, SplunkSearchEndpoint sse, String queryToFire) {

		// Each call starts its own thread, which owns the wait, publishes the metrics, and
		// releases the connection for conId on every exit path.
		Thread t = new Thread(new DFCRunnable(){

			String currentSid;
			Job currentJob ;
			SplunkSearchEndpoint searchEndpoint ;
			
			@Override
			protected void runInternal() throws Exception {
				currentSid = sidForRemoteSearch;
				currentJob = job;
				searchEndpoint = sse ;
				// The -1 and 0 values stay in place unless metrics were read, and status stays
				// false.
				int scanCount = -1;
				int eventCount =  -1;
				int resultCount = -1;
				float duration = 0;
				boolean status = false;
				
				final boolean[] abort = new boolean[1];
				
				logger.info(String.format("Partitioned execution for sid=%s.", currentSid));

				long start = System.currentTimeMillis();

				try{

					// This waits for the job to become ready, polling every 10 ms. A failed job or
					// a wait longer than 60 s records an error for the sid, releases the
					// connection, and ends the thread.
					while (!currentJob.isReady()) {
						//in certain cases, it is possible that neither is ready, nor is it failed
						try {
							if (currentJob.isFailed()) {
								abort[0] = true;
								throw new RuntimeException(String.format("search job failed for sid=%s.", currentSid));//this flow has triggered the abort flow, so let that handle the rest of the clean up
							}
							Thread.sleep(10);
						} catch (Throwable t) {
							//only trap if really aborting, otherwise continue to spin
							if (abort[0]) {
								throw t; // the catch below records the failure and ends the thread
							}
						}
						long elapsed = System.currentTimeMillis() - start;
						if (elapsed > 60000) {
							RuntimeException re = new RuntimeException(String.format("search job did not report as ready within timeout limits: sid: %s, elapsed: %d millis", currentSid, elapsed));
							NIOSearchResultsReceiverManager.getInstance().setErrorDetailsForSearch(currentSid, re);
							FSHSplunkConnectionHandler.cleanupConnection(conId);
							return;
						}
					}
				}catch(Throwable t)
				{
					NIOSearchResultsReceiverManager.getInstance().setErrorDetailsForSearch(currentSid, t);
					FSHSplunkConnectionHandler.cleanupConnection(conId);
					return;
				}
				
				// The search is marked as waiting for metrics before the long wait for completion,
				// so the metrics set later have an expected slot.
				NIOSearchResultsReceiverManager.getInstance().setWaitForFSHMetrics(currentSid,true, false);
				logger.debug(String.format("Splunk remote search=%s is ready to send results.", currentSid));
				
				
				
				try {
					// Partitioned execution moves no results through this class. It only waits for
					// completion, in 100 ms steps, and then reads the job's counters.
					while(!job.isDone()) {
						Thread.sleep(100L);
					}
					
					if(job.isFailed()) {
						String error = String.format("The job with sid=%s failed in partitioned execution.",currentSid);
			        	logger.error(error);
			            throw new RuntimeException(error); //this flow has triggered the abort flow
					}
					
					logger.debug("Going to collect FSH metrics.");
					scanCount = job.getScanCount();
					eventCount = job.getEventCount();
					resultCount = job.getResultCount();
					duration = job.getRunDuration();
					status = true;
				} 
				catch (InterruptedException e) {
					logger.error(String.format("The job with sid=%s got interrupted.",currentSid));
		            job.cancel();
		            NIOSearchResultsReceiverManager.getInstance().setErrorDetailsForSearch(currentSid, e);
		            FSHSplunkConnectionHandler.cleanupConnection(conId);
		            return ;
				} catch (Throwable t) {
					logger.error(String.format("FSH Partitioned job=%s failed due to=%s" , currentSid, t.toString())); //logged
		            NIOSearchResultsReceiverManager.getInstance().setErrorDetailsForSearch(currentSid, t);
		            FSHSplunkConnectionHandler.cleanupConnection(conId);
		            return ;
				}

				
				
				FSHMetricsInfo fshMetricsInfo = new FSHMetricsInfo(currentSid, "",
						"", searchEndpoint.getUser(), searchEndpoint.getProvider(), queryToFire, eventCount,
						resultCount, scanCount, duration, status);
				
				NIOSearchResultsReceiverManager.getInstance().setFSHMetrics(currentSid, fshMetricsInfo);
				
				logger.info("Cleaning up connection id" + conId );
				FSHSplunkConnectionHandler.cleanupConnection(conId);
				
			}
		});
		// Threads are only added to this list and never removed, and it is cleared only by the
		// shutdown hook.
		fshExecutionThreadList.add(t);
		t.start();
		
	}

	
	public void handleNonPartitionedExecution(String conId, String remoteSidForRemote, Job job, List<HostPort> hp, SplunkSearchEndpoint sse) {
		handleNonPartitionedExecution(conId,remoteSidForRemote, job, hp, sse,sse.getSPL());

	}
	public void handleNonPartitionedExecution(String conId, String remoteSidForRemote, Job job, List<HostPort> hp, SplunkSearchEndpoint sse, String queryToFire) {
    	// The receiver reads results from the job and fills this sid's queue. The transmitter
    	// started below drains that queue to the workers in hp.
    	Thread receiver = new Thread(new DFCRunnable(){
        	private LinkedBlockingDeque<DFSChunkToDispatch> handleToCache; //cache the temp buffer

        	String currentSid;
			String connectionId ;
			Job currentJob ;
			SplunkSearchEndpoint searchEndpoint ;
			
			int scanCount = -1;
			int eventCount =  -1;
			int resultCount = -1;
			float duration = 0;
			boolean status = false;

			@Override
			protected void runInternal() throws Exception {
				currentSid = remoteSidForRemote;
				connectionId = conId;
				currentJob = job;
				searchEndpoint = sse ;
				SearchResult.FieldMeta[] srKeys = null;
				boolean firstSR = true;
				ArrayList<SearchResult> toSendSRChunk = new ArrayList<SearchResult>(DEFAULT_MAX_SEARCH_RESULTS);
				
				logger.info("Non-partitioned execution, dispatcher thread dispatching results to dfs workers for sid" + currentSid );
				
				// The map is shared by every search, so puts and gets are done under its lock. The
				// transmitter polls for this entry and finds nothing until this put has run.
				synchronized(cachePerSR)
				{
					handleToCache =  new LinkedBlockingDeque<DFSChunkToDispatch>();
					cachePerSR.put(currentSid, handleToCache);
				}

				final boolean[] abort = new boolean[1];
				
				long start = System.currentTimeMillis();

				try {
					while (!currentJob.isReady()) {
						//in certain cases, it is possible that neither is ready, nor is it failed
						logger.debug("Job is not ready yet, time elapsed" + ( System.currentTimeMillis() - start) );
						try {
							if (currentJob.isFailed()) {
								abort[0] = true;
								throw new RuntimeException(String.format("search job failed for sid: %s", currentSid));//this flow has triggered the abort flow, so let that handle the rest of the clean up
							}
							Thread.sleep(10); //wait for just 10 millis and then retry
						} catch (Throwable t) {
							//only trap if really aborting, otherwise continue to spin
							if (abort[0]) {
								throw new RuntimeException(String.format("aborting search since search failed: %s", currentSid));
							}
						}
						long elapsed = System.currentTimeMillis() - start;
						if (elapsed > 60000) {
							RuntimeException re = new RuntimeException(String.format("search job did not report as ready within timeout limits: sid: %s, elapsed: %d millis", currentSid, elapsed));
							NIOSearchResultsReceiverManager.getInstance().setErrorDetailsForSearch(currentSid, re);
							throw re;
						}
					}
				}catch(Throwable t)
				{
					NIOSearchResultsReceiverManager.getInstance().setErrorDetailsForSearch(currentSid, t);
					FSHSplunkConnectionHandler.cleanupConnection(conId);
					return;
				}

				logger.info(String.format("Splunk search:%s, ready to return results.", currentSid));
				NIOSearchResultsReceiverManager.getInstance().setWaitForFSHMetrics(currentSid,true, false);

				int chunkSize = FSHSplunkConnectionHandler.getChunkSize(connectionId);
				// Long.MAX_VALUE means the row limit in the iterator is never reached, so
				// iteration ends only when the job has no more results.
				long numRecs = Long.MAX_VALUE;
				
				int numberOfResults = 0 ;

				try
				{
					Iterator<SearchResult> srIterator = new SplunkResultIterator(currentJob, chunkSize,numRecs);
					while(srIterator.hasNext()) { 
						SearchResult sr = srIterator.next();
						// The header is taken from the first row with a non-empty field map. Empty
						// rows before it are skipped and not counted. Every later chunk is printed
						// with this same header, plus the fields of its rows that the header lacks.
						if (firstSR) {
							srKeys = getHeaderFields(sr);
							if(srKeys == null) { //continue to next row to get srKeys
								continue;
							}
							firstSR = false;
						}

						numberOfResults++;
						toSendSRChunk.add(sr);

						// Results are batched into chunks of DEFAULT_MAX_SEARCH_RESULTS rows. With
						// the default 100000, 250000 results give two full chunks plus a final
						// chunk of 50000.
						if (toSendSRChunk.size() >= DEFAULT_MAX_SEARCH_RESULTS) {
							sendToDispatchQueue(toSendSRChunk, srKeys, false);
							toSendSRChunk.clear();
						}
					}//end of while loop
					
				}catch (InterruptedException ie) {
					currentJob.cancel();
					NIOSearchResultsReceiverManager.getInstance().setErrorDetailsForSearch(currentSid, ie);
					FSHSplunkConnectionHandler.cleanupConnection(conId);
					return ;
				} catch (Throwable t) {
					logger.error(String.format("FSH Non-Partitioned job=%s failed due to=%s" , currentSid, t.toString())); //logged
					NIOSearchResultsReceiverManager.getInstance().setErrorDetailsForSearch(currentSid, t);
					FSHSplunkConnectionHandler.cleanupConnection(conId);
					return ;
				}
				// This final send runs even when the last batch is empty, so the transmitter
				// always gets a chunk marked as last. Without it the transmitter would never stop.
				sendToDispatchQueue(toSendSRChunk, srKeys, true);
				
				
				// A failure while reading metrics is only logged. Metrics are still published,
				// with the -1 and 0 defaults and status false.
				try {
					logger.debug("Going to collect FSH metrics.");
					scanCount = job.getScanCount();
					eventCount = job.getEventCount();
					resultCount = job.getResultCount();
					duration = job.getRunDuration();
					status = true;
				} catch (Throwable t) {
					logger.error(String.format("Metrics collection for remote search=%s failed.", currentSid));
				}
				
				FSHMetricsInfo fshMetricsInfo = new FSHMetricsInfo(currentSid, "",
						"", searchEndpoint.getUser(), searchEndpoint.getProvider(),  queryToFire, eventCount, resultCount,
						scanCount, duration, status);
				NIOSearchResultsReceiverManager.getInstance().setFSHMetrics(currentSid, fshMetricsInfo);
				logger.info("Setting FSH Details for sid" + currentSid + " info-->" + fshMetricsInfo.toJson());
				FSHSplunkConnectionHandler.cleanupConnection(conId);
				return;
			}
			
			private void sendToDispatchQueue(ArrayList<SearchResult> toSendSRChunk, SearchResult.FieldMeta[] srkeys, boolean queryFinish)
					throws IOException, InterruptedException {
				if (!toSendSRChunk.isEmpty()) {
					LinkedHashSet<SearchResult.FieldMeta> keys = new LinkedHashSet<SearchResult.FieldMeta>(Arrays.asList(srkeys));
					for (SearchResult sr : toSendSRChunk)
						keys.addAll(sr.getDataMap().keySet());
					srkeys = keys.toArray(new SearchResult.FieldMeta[keys.size()]);
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				BufferedWriter chunkWriter = new BufferedWriter(
						new OutputStreamWriter(baos, StandardCharsets.UTF_8));
				CSVPrinter csvPrinter = CSVFormat.DEFAULT
						.withHeader(convert(srkeys)).print(chunkWriter);
				for (int i = 0; i < toSendSRChunk.size(); i++) {
					// Values are written in the header's column order; a field the row lacks is an
					// empty cell.
					Object[] values = new Object[srkeys.length];
					for (int j = 0; j < srkeys.length; j++)
						values[j] = toSendSRChunk.get(i).getDataMap().get(srkeys[j]);
					csvPrinter.printRecord(values);
				}
				csvPrinter.flush();
				String srsPayload = new String(baos.toByteArray(),
						StandardCharsets.UTF_8);
				
				DFSChunkToDispatch chunkToDispatch = new DFSChunkToDispatch(currentSid, srsPayload, queryFinish);
				
				while (!handleToCache.offer(chunkToDispatch,1, TimeUnit.SECONDS)); // fill the queue but also check if
																	// the queue is full or not
			}
			
			private String[] convert(SearchResult.FieldMeta[] fields) {
				// With null fields, for example when no row had any fields, the CSV header falls
				// back to a single empty column name.
				if (fields == null) {
					logger.warn("FieldMeta is null, falling back to dummy");
					String[] dummy = { "" };
					return dummy;
				}
				String[] strFields = new String[fields.length];
				for (int i = 0; i < fields.length; i++) {
					if (fields[i] != null)
						strFields[i] = fields[i].fieldName();
				}
				return strFields;
			}

			private SearchResult.FieldMeta[] getHeaderFields(SearchResult sr) {
				// This returns null when the row has no fields, which tells the caller to try the
				// next row.
				HashMap<SearchResult.FieldMeta, Object> srdata = sr.getDataMap();
				if(srdata.isEmpty()) {
					return null;
				}
				
				Object[] srKeysObj = srdata.keySet().toArray(); //this method serves as the bridge between APIs
				SearchResult.FieldMeta[] srKeys = new SearchResult.FieldMeta[srKeysObj.length]; 
				//copy all the elements
				System.arraycopy(srKeysObj,0,srKeys,0,srKeys.length);
				return srKeys;
			}
		});
		fshExecutionThreadList.add(receiver);
		receiver.start();
		
		Thread transmitter = new Thread(new DFCRunnable(){
			String currentSid ;
			@Override
			protected void runInternal() throws Exception {
				currentSid = remoteSidForRemote;
				
				//one connection per worker, reused for all chunks
				ArrayList<Pair<SocketChannel, SSLEngine>> secureSockets = new ArrayList<Pair<SocketChannel, SSLEngine>>();
				{
					Iterator<HostPort> hpItr = hp.iterator();
					while(hpItr.hasNext())
					{
						HostPort element = hpItr.next();
						String host = element.getHost();
						int port = element.getPort();
						Pair<SocketChannel, SSLEngine> pairSoc = null;
						
						// A worker that cannot be reached fails the search for this sid. Sockets are
						// opened in the order of hp, and index i in the send loop refers to that order.
						while(true)
						{
							try {
								pairSoc = NIOTls.connect(host, port);
								secureSockets.add(pairSoc);
								break;
							} catch (IOException ioe) {
								logger.error(String.format("Could not connect to receiver reason: %s", ioe.getMessage()));
								NIOSearchResultsReceiverManager.getInstance().setErrorDetailsForSearch(currentSid, ioe);
								close(secureSockets);
								return;
							}	
						}
					}
				}
				
				LinkedBlockingDeque<DFSChunkToDispatch> handleToCache = null;
				
				// The receiver registers its queue under the sid on its own thread. This loop
				// waits, in 100 ms steps, until that entry exists, because both threads are
				// started without any other ordering between them.
				while(true)
				{
					synchronized(cachePerSR)
					{
						handleToCache = cachePerSR.get(currentSid);
						if(handleToCache == null)
						{
							Thread.sleep(100);
							continue;
						}
						else
						{
							break;
						}
							
					}
				}
				
    			boolean done = false;
    			try{
    				while(true)
        			{
        				for(int i=0 ; i<secureSockets.size() ; i++)
        				{
							// Chunks are handed to workers in turn, one per poll, so worker i gets
							// every n-th chunk that arrives. A 250 ms poll that returns nothing
							// just moves on to the next worker, and the outer loop ends when a
							// last chunk is seen or the receiver has ended without one.
							DFSChunkToDispatch dfsChunkToDispatch = handleToCache.poll(250, TimeUnit.MILLISECONDS);
							if (dfsChunkToDispatch == null && !receiver.isAlive() && handleToCache.isEmpty()) {
								// the receiver ended without a last chunk: it failed, and no more chunks come
								throw new IllegalStateException(String.format("results of remote search %s ended without a last chunk", currentSid));
							}
							if (dfsChunkToDispatch != null) {
								String payload = String.format("%s\n%s",
										dfsChunkToDispatch.getHeader(), dfsChunkToDispatch.getSrSet());
	            					byte[] encodedPayload = (payload)
	            							.getBytes(StandardCharsets.UTF_8);
	            					int sizeOfPayload = encodedPayload.length;
	            					ByteBuffer bb = ByteBuffer.allocate(4);
	            					bb.putInt(sizeOfPayload);
	            					Pair<SocketChannel, SSLEngine> pairSoc = secureSockets.get(i);
	            				
	            					// Each chunk goes out as a 4-byte length followed by the UTF-8
	            					// bytes of "header\nCSV", so the receiver can split frames on
	            					// one stream. A 1,000-byte payload is preceded by the int
	            					// 1000.
	            					NIOTls.write(pairSoc.first() ,pairSoc.second() , bb);
	            					NIOTls.write(pairSoc.first() ,pairSoc.second() ,ByteBuffer.wrap(encodedPayload));
	            					logger.info("Sent data to NIO for worker= "+ i + " --->" + pairSoc.first().toString());
	            					// The chunk flagged as last also marks query finish. Only this
	            					// worker receives it with data, so every other worker gets a
	            					// separate final payload below, and the loop then stops for
	            					// all workers.
	            					if(dfsChunkToDispatch.isLastChunk()) {
	            						logger.debug("This is the last chunk");
	                            		String finalPayload = DFSChunkToDispatch.getLastChunk(currentSid);
	                					sendQFToRemaningDFSWorkers(secureSockets, i, finalPayload);
	                					done = true;
	                					break; //we fell out the loop after sending the chunk to this worker
	                				}
	            			}
	            		}
	            		
	            		if(done) break; //the last chunk has been sent
    				}
    			}
        		catch(InterruptedException ie)
    			{
    				logger.error(String.format("Transmitter for FSH remote search %s has been interrupted", currentSid));
    			}
    			catch (Throwable t) {
    				NIOSearchResultsReceiverManager.getInstance().setErrorDetailsForSearch(currentSid, t);
    			}
    			// Sockets are closed on every exit path after the send loop, including
    			// interruption and errors. A failed disconnect on one socket does not stop the
    			// rest from closing.
    			close(secureSockets);
    			//this thread dies when this cleanup has happened 
			}
		
			private void close(ArrayList<Pair<SocketChannel, SSLEngine>> secureSockets) throws IOException
			{
				for(int i=0 ; i<secureSockets.size() ; i++)
				{
					Pair<SocketChannel, SSLEngine> pairSoc = secureSockets.get(i);
					try{
						NIOTls.disconnect(pairSoc.first(), pairSoc.second());
					}catch(Exception ex)
					{
						logger.error("Exception during disconnect " + ex.getMessage());
					}
				}
			}
			
			// The index doNotSend skips the worker that already got the last data chunk. A failed
			// write to one worker is logged and does not stop the others from getting their final
			// payload.
			private void sendQFToRemaningDFSWorkers(ArrayList<Pair<SocketChannel, SSLEngine>> secureSockets, int doNotSend, String payload) throws IOException {
				byte[] encodedPayload = (payload)
						.getBytes(StandardCharsets.UTF_8);
				int sizeOfPayload = encodedPayload.length;
				ByteBuffer bb = ByteBuffer.allocate(4);
				bb.putInt(sizeOfPayload);
				for (int i = 0; i < secureSockets.size(); i++) {
					if (i == doNotSend)
						continue;
					Pair<SocketChannel, SSLEngine> pairSoc = secureSockets.get(i);
					try {
						NIOTls.write(pairSoc.first(), pairSoc.second(), bb);
						NIOTls.write(pairSoc.first(), pairSoc.second(),ByteBuffer.wrap(encodedPayload));
					} catch (Exception ex) {
						logger.error("Error writing securely " + ex.getMessage());
					}
				}	
			}
		});
		fshExecutionThreadList.add(transmitter);
		transmitter.start();
	}
}
