/*
 * Receives search results that remote senders stream over TCP, grouped by remote search id, and
 * hands them one at a time to a consumer. addListener binds a server socket, registers it in the
 * sid's DFSEventReceivers group and starts a thread that accepts connections; each connection is
 * read on the shared scheduled pool, and its results are offered into the group's bounded queue.
 * When a sender's stream ends, its status record updates the group's finished count, and
 * getNextSearchResult polls the queue until that count reaches the number of senders announced
 * through addListener. The group map is shared by all calls and guarded by its own monitor.
 */
package com.splunk.df.search;

import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.sdk.Pair;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

@Deprecated
public class DFSEventReceiverManager implements DFSSearchConstants {
	static final Logger logger = Logger.getLogger(DFSEventReceiverManager.class);

	/**
	 * Capacity of each sid's queue; when it is full, reader threads keep retrying their offer, so
	 * reading from a sender stalls until the consumer drains entries.
	 */
	private static final int CHUNK_CACHE_MAX_SIZE = 50000;	
	/**
	 * Created eagerly in the static block, so getInstance never returns null.
	 */
	private static DFSEventReceiverManager singleton = null;
	private HashMap<String, DFSEventReceivers> receiverMap;
	/**
	 * Sized at twice the available processors, e.g. 16 threads on 8 cores; each accepted
	 * connection holds one thread until its stream ends, and further connections wait in the
	 * pool's queue.
	 */
	private ScheduledExecutorService ses;
	private static Integer lastBoundPort = -1;
	
	static {
		singleton = new DFSEventReceiverManager();
	}
	
	public static DFSEventReceiverManager getInstance() {
		return singleton;
	}
	
	private DFSEventReceiverManager() {
		receiverMap = new HashMap<String, DFSEventReceivers>();
		ses = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors() * 2);
	}
	
	public void stopReceiver(String remoteSid, int port) {
		DFSEventReceivers receivers;
		synchronized(receiverMap) { receivers = receiverMap.get(remoteSid); }
		if(receivers == null) {
			logger.error("no receivers found for sid: " + remoteSid);
			return;
		}
		receivers.stopReceiving(port);
	}

	/**
	 * Example: a first call with 9000 while 9000 is taken binds 9001; a later call with 9000 then
	 * starts at 9002, because the caller's start port counts only before any successful bind.
	 */
	private static ServerSocket startReceiver(int startPort) {
		long ts = System.currentTimeMillis();
		synchronized (lastBoundPort) {
			if(lastBoundPort > 0)
				startPort = lastBoundPort + 1;
			// Retries with the next port on any bind failure, up to the last valid port.
			while(startPort <= DFSearchDispatcher.MAX_ALLOWED_PORT) {
				try {
					ServerSocket ss = new ServerSocket(startPort);
					lastBoundPort = startPort;
					return ss;
				} catch(Throwable t) {
					logger.error(String.format("could not bind to port: %d, will try with: %d", startPort, (startPort+1)));
				}
				startPort++;
			}
			throw new RuntimeException("could not bind to any port up to 65535");
		}
	}
	
	/**
	 * Returns the bound port for senders to connect to, as soon as the accept thread is started.
	 * Each call adds numberOfIndexers to the sid's expected finished count, so calls of 3 and 2
	 * for one sid expect 5 finished signals.
	 */
	public int addListener(final String remoteSid, final int numberOfIndexers, final int startPort) {
		final ServerSocket ss = startReceiver(startPort);
    	final int port = ss.getLocalPort();
    	DFSEventReceivers receivers = null;
    	
    	synchronized(receiverMap) {
        	receivers = receiverMap.get(remoteSid);
        	if(receivers == null) {
        		receivers = new DFSEventReceivers(remoteSid);
        		receiverMap.put(remoteSid, receivers);
        	}
    		// Done under the map lock, so concurrent calls for one sid share one group and both
    		// counts are added.
    		receivers.updateFinalCount(numberOfIndexers);    		
    	}
    	
    	receivers.addReceiver(ss);

    	// One queue per sid, shared by every connection on every port of that sid.
    	final LinkedBlockingDeque<SearchResult> chunkCache = receivers.getSrCache();
    	final DFSEventReceivers tempRecvs = receivers;
    	
    	// The accept loop has a thread of its own, so the pool's threads stay free for the readers.
    	new Thread(new Runnable() {
    		@Override
    		public void run() {
            	try {
    	    		Socket tempS;
    	    		// accept blocks until a sender connects; once the server socket is closed it
    	    		// throws, which ends the loop through the outer catch.
    	    		while ((tempS = ss.accept()) != null) {
    	    			final Socket s = tempS;
    	    			ses.schedule(new DFCRunnable() {
							@Override
							protected void runInternal() throws Exception {
								final String senderHost = s.getInetAddress().getHostName();
		    	    			final int senderPort = s.getPort();
		    	    			logger.error("connected to sender: host: " + senderHost + ", port: " + senderPort);
								InputStream iStream = null;
		    	    			try {
		    	    				BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream()));
		    						// The pair's first element is the sender's status record; it
		    						// goes to updateSri only after all results from the iterator
		    						// are queued, so the finished signal never overtakes that
		    						// sender's results.
		    						Pair<SearchResult, Iterator<SearchResult>> srisrs = SplunkSearchResultsIterator.iterator(br);
		    						SearchResult sri = srisrs.first();
		    						Iterator<SearchResult> srs = srisrs.second();
		    						while (srs.hasNext()) {
		    							// The offer below retries every second while the queue is
		    							// full, so no result is dropped; the thread waits for as
		    							// long as the consumer does not drain.
		    							SearchResult sr = srs.next();
		    							while(!chunkCache.offer(sr, 1000, TimeUnit.MILLISECONDS));
		    						}
		    						tempRecvs.updateSri(sri);
		    						logger.error("all events read from sender host: "+senderHost+ " port -->"+senderPort);
		    					} catch (Throwable t) {
									logger.error("error while reading from sender: " + s.getRemoteSocketAddress(), t);
									tempRecvs.failure = t; // this sender's finished signal never comes: the reader fails with the reason
		    					} finally {
		    						if(iStream != null) {
										try {
											iStream.close();
											logger.error("closed reader for sender: " + s.getRemoteSocketAddress());
										} catch(Throwable t) {
                                            logger.error("error while closing sender reader", t);
                                        }
		    						}
		    						
									try {
										s.close();	        									
									} catch(Throwable t) {
                                        logger.error("error while closing socket", t);
                                    }
		    					}
							}
						}, 0, TimeUnit.SECONDS);
					}
            	} catch(Throwable t) {
            		// Any accept failure, including the one caused by closing the socket, removes
            		// this port's listener from the sid's group.
            		stopReceiver(remoteSid, port);
            	}
    		}
    	}).start();
		return port;
	}

	/**
	 * Throws for an unknown sid; returns null until some sender's status record has arrived.
	 */
	public SearchResult getUpdatedSri(String remoteSid) {
		DFSEventReceivers receivers;
		synchronized(receiverMap) { receivers = receiverMap.get(remoteSid); }
		if(receivers == null) {
			throw new RuntimeException(String.format("receivers for found for remote sid: %s", remoteSid));
		}
		return receivers.getSRI();
	}
	
	/**
	 * Blocks, polling every 10 ms, until a result arrives. Returns null only after the finished
	 * flag has been seen and the queue is still empty, and it closes the receivers at that point.
	 * Throws once a sender of this sid failed mid-stream.
	 */
	public SearchResult getNextSearchResult(String remoteSid) {
		DFSEventReceivers receivers;
		synchronized(receiverMap) { receivers = receiverMap.get(remoteSid); }
		if(receivers == null) {
            logger.error("Receivers not found for remoteSid==>"+ remoteSid);
			return null;
		}
		LinkedBlockingDeque<SearchResult> srCache = receivers.getSrCache();
		if(srCache == null) {
			throw new RuntimeException(String.format("chunk cache not found for remote sid: %s", remoteSid));
		}
		
		SearchResult sr = null;
		SearchResult sri;
		boolean queryFinished = false;
		try {
			long lastAlert = System.currentTimeMillis();
			while((sr = srCache.poll(ComputeEngineConstants.RECEIVER_QUEUE_WAIT_TIME_MILLIS, TimeUnit.MILLISECONDS)) == null) {
				if(receivers.failure != null) {
					throw receivers.failure;
				}
				// The finished flag was seen on an earlier pass, so this empty poll is the extra
				// wait that lets the last queued results drain before the receivers are closed and
				// null is returned.
				if(queryFinished) {
					receivers.shutdown();
					return sr;
				}
				sri = receivers.getUpdatedSri();
				if(sri == null) continue;
				// updateSri stored a Boolean here, true once every expected sender has finished.
				queryFinished = (Boolean)sri.getFieldValue(REMOTE_SEARCH_QUERY_FINISHED);
				if(queryFinished) continue;
				long curr = System.currentTimeMillis();
				long elapsed = curr - lastAlert;
				// Warns at most once per 10 seconds while no finished signal has come.
				if(elapsed > (10*1000)) {
					logger.error(String.format("!!!! query finished not received, cache is empty even after %d millis; will wait: remote sid: %s", elapsed, remoteSid));
					lastAlert = curr;
				}
			}
			return sr;
		} catch(Throwable t) {
			logger.error(String.format("error occurred while reading events from cache: %s", t.getMessage()), t);
			throw new RuntimeException(t);
		}		
	}
	
	/**
	 * The port is copied at construction so that stopReceiving can still match it after the socket
	 * has been closed and nulled.
	 */
	private static class DFSEventReceiver {
		private ServerSocket ss;
		private int port;
		private String remoteSid;
		
		DFSEventReceiver(String remoteSid, ServerSocket ss) {
			this.remoteSid = remoteSid;
			this.ss = ss;
			port = ss.getLocalPort();
		}
		
		public String toString() {
			return String.format("receiver: %s, %d", remoteSid, port);
		}

		void close() {
			if(ss == null) return;
			try {
				ss.close();
				ss = null;
			} catch(Throwable t) {
				logger.error("could not close server socket", t);
			}
		}
		
	}
	
	/**
	 * Per-sid state: the listening sockets, the shared result queue, the latest status record, and
	 * the counts of expected and received finished signals.
	 */
	static class DFSEventReceivers {
		private final Object lock;
		private LinkedBlockingDeque<SearchResult> srCache;
		private SearchResult latestSRIForReceiver;
		private ArrayList<DFSEventReceiver> receivers;
		private long startTime;
		private String remoteSid;
		/**
		 * Expected number of finished signals, summed from numberOfIndexers over every addListener
		 * call for the sid.
		 */
		private int finishedCount;
		private int currentCount;
		private String currentHost;
		private int currentPort;
		private String[] fieldNames;
		private Object[] values;
		/**
		 * Volatile so that the consumer thread sees a failure recorded by a reader thread.
		 */
		private volatile Throwable failure;
		HashMap<String,Object> data= new HashMap<String,Object>();
		
		DFSEventReceivers(String remoteSid) {
			this.remoteSid = remoteSid;
			srCache = new LinkedBlockingDeque<SearchResult>(CHUNK_CACHE_MAX_SIZE);
			receivers = new ArrayList<DFSEventReceiver>();
			startTime = System.currentTimeMillis();
			lock = new Object();
			finishedCount = 0;
			currentCount = 0;
			currentHost = "";
			currentPort = -1;
			values = new Object[2];
		}
		
		public void shutdown() {
			synchronized (receivers) {
				Iterator<DFSEventReceiver> ri = receivers.iterator();
				while(ri.hasNext()) {
					DFSEventReceiver rec = ri.next();
					try {
						rec.close();
					} catch(Throwable t) {
						logger.error(String.format("error closing receiver: %s", rec.toString()));
					}
				}
			}
		}
		
		public void updateFinalCount(int numberOfSplunkPeers) {
			finishedCount += numberOfSplunkPeers;		
		}
		
		/**
		 * A sender counts as finished when the raw field is "1". With an expected count of 3, two
		 * finished senders leave the stored flag false and the third sets it true; an expected
		 * count of 0 makes it true at once. A missing field throws NullPointerException, which the
		 * reader records as the group's failure.
		 */
		public boolean updateSri(SearchResult sri) {
			boolean queryFinished = "1".equals(sri.getDataMap().get(REMOTE_SEARCH_QUERY_FINISHED).toString().trim()); 
			synchronized(lock) {
				if(queryFinished) currentCount++;
				if(finishedCount <= currentCount) {
					sri.updateField(REMOTE_SEARCH_QUERY_FINISHED, true);
				} else {
					sri.updateField(REMOTE_SEARCH_QUERY_FINISHED, false);
				}
				latestSRIForReceiver = sri;			
			}
			return queryFinished;
		}

		long getStartTime() {
			return startTime;
		}
		
		int getNoOfReceivers() {
			return receivers.size();
		}

		LinkedBlockingDeque<SearchResult> getSrCache() {
			return srCache;
		}

		SearchResult getUpdatedSri() {
			return latestSRIForReceiver;
		}
		
		DFSEventReceiver addReceiver(ServerSocket ss) {
			DFSEventReceiver recv = new DFSEventReceiver(remoteSid, ss);
			synchronized (receivers) {
				receivers.add(recv);				
			}
			return recv;
		}
		
		void removeReceiver(DFSEventReceiver recv) {
			recv.close();
			receivers.remove(recv);
		}
		
		public boolean isEmpty() {
			return receivers.isEmpty();
		}

		/**
		 * The loop breaks right after removing from the list, so the iterator is never advanced
		 * over the changed list.
		 */
		public void stopReceiving(int port) {
			synchronized (receivers) {
				Iterator<DFSEventReceiver> ri = receivers.iterator();
				while(ri.hasNext()) {
					DFSEventReceiver receiver = ri.next();
					if(receiver.port == port) {
						receiver.close();
						receivers.remove(receiver);
						break;
					}
				}
			}
		}
		
		public SearchResult getSRI() {
			return latestSRIForReceiver;
		}
		
		/**
		 * Only the first call stores host and port; later calls are checked by assertions, which
		 * run only when the JVM enables them.
		 */
		public void addHostPort(String currentHost, int port){
			synchronized (lock) {
				if(currentPort==-1){
					currentPort = port;
					this.currentHost = currentHost;
					values[0] = currentHost+":"+Integer.toString(currentPort);
					logger.error("Adding host port -->"+values[0]);
					data.put(fieldNames[0], values[0]);
				}else{
					assert currentPort == port;
					assert this.currentHost.equalsIgnoreCase(currentHost);
				}
			}
		}
	}
	
}
