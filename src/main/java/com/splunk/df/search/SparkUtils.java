package com.splunk.df.search;

import com.splunk.commons.search.HostPort;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.VoidFunction;
import org.apache.spark.broadcast.Broadcast;

@Deprecated
public class SparkUtils {
	static final Logger logger = Logger.getLogger(SparkUtils.class);
	
	/**
	 * Creates x number of splunk event receivers and returns back to you the data structures needed to retrieve the chunks
	 * @param sc
	 * @param startPort
	 * @param numReceivers
	 * @param uuid
	 * @return RDD of HostPort that are to contact to retrieve the data.  This RDD should be used to shut down the receivers
	 * through a call to 'shutdownReceivers'.
	 */
	public static JavaRDD<HostPort> createReceivers(final JavaSparkContext sc, final int startPort, final int numReceivers, final String uuid) {
		// One placeholder per receiver, each in its own partition, so the map below starts one
		// receiver per partition.
		ArrayList<String> dummies = new ArrayList<String>();
		for(int i=0; i < numReceivers; i++) {
			dummies.add("dummy" + i);
		}
		
		JavaRDD<String> dummyRdd = sc.parallelize(dummies, dummies.size());
		final Broadcast<String> uuidBc = sc.broadcast(uuid);
		JavaRDD<HostPort> receivers = dummyRdd.map(new Function<String, HostPort>(){
			private static final long serialVersionUID = 1L;

			@Override
			public HostPort call(String dummy) throws Exception {
				// Tries ports upward from startPort until a bind succeeds, so a receiver can end
				// up on any higher free port.
				int port = startPort;
				while(true){
					try{
						ServerSocket ss = new ServerSocket(port);
						logger.info("Successfully bound to port: " + port);
						SplunkEventReceiverManager.getInstance().addListener(uuidBc.getValue(), ss);
						logger.info("Receiver added to the receiver pool with uuid: " + uuidBc.getValue() + " on port: " + port);
						break;
					}catch(IOException ie) {
						//ignore, just increment the port and try again
						port++;
					}
				}
				// The reported host comes from the environment, so it is null when the variable is
				// not set.
				String host = System.getenv("SPLUNK_HOSTNAME");
				int boundPort = port;
				logger.info("Receiver started on host: " + host + "; port: " + boundPort);
				
				return new HostPort(host, boundPort);
			}
		});
		return receivers;
	}
	
	/**
	 * Creates an RDD that pulls event chunks for the given uuid from the receivers,
	 * returning at most numChunks chunks per receiver call.
	 * @param receivers
	 * @param uuid
	 * @param numChunks
	 * @return
	 */
	public static JavaRDD<SplunkEventChunk> createEventingRdd(JavaRDD<HostPort> receivers, final String uuid, final int numChunks) {
		JavaRDD<SplunkEventChunk> chunksRdd = receivers.flatMap(new FlatMapFunction<HostPort, SplunkEventChunk>() {
			@Override
			public Iterator<SplunkEventChunk> call(HostPort receiver)
					throws Exception {
				
				//Log the current host next to the receiver host
				String host = System.getenv("SPLUNK_HOSTNAME");
				logger.debug("Current host: " + host + ", receiver host: " + receiver.getHost());
				
				// Returns at most numChunks chunks per call and stops early when no chunk is
				// waiting, handing control back to Spark between batches.
				Iterator<SplunkEventChunk> it = new Iterator<SplunkEventChunk>() {
					SplunkEventChunk chunk = null;
					int chunksReturned = 0;
					
					@Override
					public boolean hasNext() {
						
						if(chunksReturned >= numChunks) {
							//If we've already returned the max number of chunks that
							//can be returned in one call, then we will return false
							//to quickly return to spark
							logger.debug("returned " + chunksReturned + " in one batch");
							return false;
						}
						
						//If we haven't filled up the batch yet grab the ext chunk
						//and return true if we get one
						if(chunk != null) {
							return true;
						} else {
							try {
								chunk = SplunkEventReceiverManager.getInstance().getNextEventChunk(uuid);
							} catch (InterruptedException ie) {
								// On interruption the batch ends; chunk is still null here, so
								// this returns false, and the interrupt is kept for the caller.
								logger.error("Error while getting event chunk: " + ie.getMessage());
								Thread.currentThread().interrupt();
								return (chunk != null);
							}
							if(chunk != null) {
								return true;
							} else {
								
								logger.debug("No more chunks found in cache");
								logger.debug("Returned " + chunksReturned + " in one batch");
								return false;
							}
						}
					}

					@Override
					public SplunkEventChunk next() {
						logger.debug("Returning chunk to spark: " + chunk);
						SplunkEventChunk ret = chunk;
						chunksReturned++;
						// Cleared so the next hasNext fetches a new chunk.
						chunk = null;
						return ret;
					}

					@Override
					public void remove() {
					}			
				};
				return it;
			}
		});
		return chunksRdd;
	}
	
	/**
	 * Stops the receiver on the port recorded for each entry, then drops any cached copy of the
	 * dataset.
	 */
	public static void shutdownReceivers(JavaRDD<HostPort> receivers, final String uuid) {
		receivers.foreach(new VoidFunction<HostPort>(){
			private static final long serialVersionUID = 1L;
			@Override
			public void call(HostPort receiver) throws Exception {
				SplunkEventReceiverManager.getInstance().stopReceiver(uuid, receiver.getPort());
				logger.debug("Stopped receiver: " + receiver);
			}	
		});
		receivers.unpersist();
	}
}
