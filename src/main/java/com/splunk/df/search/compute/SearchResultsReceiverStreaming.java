/*
 * Pulls search results out of the partitions of a distributed dataset into this process over a
 * size-framed socket protocol, optionally TLS-wrapped, and hands them out as an iterator. The
 * constructor binds a non-blocking server channel and starts two threads. The receiver accepts
 * sender connections, reads each chunk, decodes it into a bounded queue and echoes the chunk size
 * back as an acknowledgement. The transmitter runs a transform on the dataset whose partitions
 * connect back and push their results. Both threads and the iterator share the one-element
 * shutdown flag, which is set by the receiver once the expected count arrives, by the transmitter
 * when dispatch ends, or by close; hasNext drains the queue until the flag is set and the queue is
 * empty.
 */
package com.splunk.df.search.compute;

import com.splunk.df.search.DFCRunnable;
import com.splunk.df.search.SearchResultsReader;
import com.splunk.df.search.SearchResultsWriter;
import com.splunk.df.search.compute.sdk.Pair;
import com.splunk.df.search.compute.transformers.FieldExtractor;
import com.splunk.df.security.NIOTls;
import com.splunk.df.util.DFSException;
import com.splunk.df.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLEngine;

import org.apache.log4j.Logger;

public class SearchResultsReceiverStreaming implements Iterator<SearchResult>, ComputeEngineConstants, Closeable {
	static final Logger logger = Logger.getLogger(SearchResultsReceiverStreaming.class);
	
	/**
	 * Upper bound on each buffer allocated while reading a payload, so a large frame is assembled
	 * in 64 KiB pieces instead of one allocation sized by the peer.
	 */
	private static final int PAYLOAD_READ_CHUNK_SIZE = 64 * 1024;
	
	/**
	 * Bounded hand-off from the receiver thread to the iterator; when it is full the receiver
	 * waits, withholds the acknowledgement, and so paces the senders.
	 */
	private LinkedBlockingDeque<SearchResult> srcache = new LinkedBlockingDeque<SearchResult>(SEARCH_RESULT_QUEUE_SIZE_12G);
	private int numpars;
	private String host = null;
	/**
	 * A one-element array so the anonymous thread classes can change it and synchronize on it;
	 * once true it is never reset.
	 */
	private boolean shutdown[] = new boolean[1];
	private String sid;
	private Thread srreceiver;
	private Thread srtransmitter;
	private boolean closed;
	/**
	 * Written by the transmitter thread and read by the consuming thread in hasNext, hence
	 * volatile.
	 */
	private volatile Throwable transferFailure;
	
	/**
	 * Result fetched ahead by hasNext and handed out by next; null means nothing is buffered.
	 */
	private SearchResult nextsr;
	
	/**
	 * Closes the listening channel, then every client socket channel registered with the selector
	 * (cancelling its key), then the selector; errors are logged, not thrown, so one failure does
	 * not stop the rest.
	 */
	private static void closeChannels(ServerSocketChannel serverSocketChannel,Selector selector) {
		if (serverSocketChannel != null && serverSocketChannel.isOpen()) {
			try {
				serverSocketChannel.close();
			} catch (IOException ex) {
				logger.error("CloseChannels::Exception while closing server socket :: ", ex);
			}
		}
		
		try {
			Set<SelectionKey> keys = selector.keys();
			Iterator<SelectionKey> keysIter = keys.iterator();
			while (keysIter.hasNext()) {
				SelectionKey key = keysIter.next();
				SelectableChannel channel = key.channel();
				if (channel instanceof SocketChannel) {
					SocketChannel channelsc = (SocketChannel) channel;
					Socket socket = channelsc.socket();
					socket.getRemoteSocketAddress().toString();
					try {
						channelsc.close();
					} catch (IOException ex) {
						logger.error("CloseChannels::Exception while closing socket", ex);
					}
					key.cancel();
				}
			}
			selector.close();
			logger.info("CloseChannels::selector closed");
		} catch (Exception ex) {
			logger.error("CloseChannels::Exception while closing selector", ex);
		}
	}
	
	/**
	 * port is the first port to try and portCount how many to try; numsrs is the count of results
	 * after which the receiver stops, and the port actually bound is what senders are told to
	 * connect to.
	 */
	public SearchResultsReceiverStreaming(String sid,int port, int portCount, DistributedDataset dd, long numsrs, String host) throws IOException {
		this.shutdown[0] = false;
		this.closed = false;
		this.nextsr = null;
		this.sid = sid;
		numpars = dd.partitions();
		logger.debug("Number of partitions to retrieve search results from=" + numpars);
		
		
		Selector selector = Selector.open();
		
		// Returns the bound channel together with the port that succeeded, which replaces the
		// requested one.
		Pair< ServerSocketChannel, Integer > socPort = NIOTls.bindWithRetries(host, port, portCount);
		ServerSocketChannel serverSocketChannel = socPort.first();
		port = socPort.second();
		
		serverSocketChannel.configureBlocking(false);
		int ops = serverSocketChannel.validOps();
		// Registering all valid ops of a server channel means it is registered for accept only.
		serverSocketChannel.register(selector, ops, null);
		
		logger.info(String.format("Started nio receiver on port: %s:%d, sid: %s", host, port, sid));
		
		// Shared with the transmitter, which subtracts it from numsrs to decide how many results
		// ordered partitions still have to send.
		final long srsCounter[] = new long[]{0}; 
		final boolean receiverStarted[] = new boolean[1];
		receiverStarted[0] = false;
		 
		srreceiver = new Thread(new DFCRunnable(true) {
			@Override
		    protected void runInternal() throws Exception {
				try {
					// Infinite loop..
					// Keep server running
					while (true) {
	
						// The timed select lets the loop recheck the shutdown flag at least once
						// per timeout even when no sender is active.
						int ready = selector.select(NIO_SELECTOR_TIMEOUT_MILLIS);
						receiverStarted[0] = true;
						if (ready <= 0 && !shutdown[0]) {
							continue;
						} 
						
						// Shutdown takes priority over ready keys: pending reads are dropped and
						// the finally block closes every channel.
						if(shutdown[0]) {
							try{
								serverSocketChannel.close();
								logger.info(String.format("Closed receiver socket since shutdown requested: %s", sid));
								break;
							}catch(Throwable t) {
								logger.error(String.format("Error closing receiver channel %s, reason=%s", sid,t.getMessage()));
								break;
							}
						}
						
						Set<SelectionKey> clientKeys = selector.selectedKeys();
						Iterator<SelectionKey> clientKeysIter = clientKeys.iterator();
	
						while (clientKeysIter.hasNext()) {
							SelectionKey clientKey = clientKeysIter.next();
							// The key must be removed from the selected set, or the selector would
							// report it again on the next select.
							clientKeysIter.remove();
							
							if(!clientKey.isValid()) {
								logger.warn(String.format("Ignoring channel key since it is not valid, sid=%s", sid));
								continue;
							}
							
							if (clientKey.isAcceptable()) {
								// The accepted client is registered with the same selector; its
								// attachment carries any TLS engine and leftover buffers used by
								// later reads.
								NIOTls.accept(clientKey, selector, false);
							} else if (clientKey.isReadable()) {
						
								SocketChannel clientSocketChannel = (SocketChannel) clientKey.channel();
								logger.debug(String.format("Sender connection accepted from ip: %s %s",
										clientSocketChannel.getRemoteAddress().toString(),clientSocketChannel.getLocalAddress().toString()));

								NIOTls.ChannelAttachment attachment = (NIOTls.ChannelAttachment) clientKey.attachment();
								SSLEngine sslEngine = null;
								if(attachment != null) {
									sslEngine = attachment.sslEngine;
								}
								
								// Each frame starts with a 4-byte big-endian length, the default
								// order of ByteBuffer.
								ByteBuffer intbuff = ByteBuffer.allocate(4);
								ByteBuffer remainingNetBuffer = null;
								ByteBuffer remainingAppBuffer = null;
								if(attachment != null) {
									remainingNetBuffer = attachment.remainingNetBuffer;
									remainingAppBuffer = attachment.remainingAppBuffer;
								}
								Pair<ByteBuffer, ByteBuffer> remainingBuffers;
								// A null from the wrapper means end of stream or a read error, and
								// the connection is skipped; otherwise the returned leftover TLS
								// data is stored on the attachment so the next read continues from
								// it.
								if((remainingBuffers = read(clientSocketChannel, sslEngine,intbuff, remainingNetBuffer, remainingAppBuffer)) == null) {
									logger.debug(String.format("End of stream reached for sid: %s", sid));
									continue;
								}
								if(sslEngine != null && attachment != null) {
									if(remainingBuffers != null) {
										attachment.remainingNetBuffer = remainingBuffers.first();
										attachment.remainingAppBuffer = remainingBuffers.second();
									} else {
										attachment.remainingNetBuffer.clear();
										attachment.remainingAppBuffer.clear();
										attachment.remainingNetBuffer = null;
										attachment.remainingAppBuffer = null;
									}
								}
								int payloadSize = intbuff.getInt(0);
								intbuff.clear();
								// A negative length aborts the receiver thread via the outer
								// catch; a zero length reads no payload, adds no results and is
								// still acknowledged.
								if(payloadSize < 0) {
									throw new DFSException(logger, String.format("Invalid payload size= %d, sid=%s", payloadSize, sid));
								}
								ByteArrayOutputStream payloadStream = new ByteArrayOutputStream();
								int payloadRead = 0;
								while(payloadRead < payloadSize) {
									// For example a 150000-byte payload is read as pieces of
									// 65536, 65536 and 18928 bytes; the full capacity of each
									// piece is appended, so each read is expected to fill its
									// buffer.
									ByteBuffer payloadBuff = ByteBuffer.allocate(Math.min(PAYLOAD_READ_CHUNK_SIZE, payloadSize - payloadRead));
									if(attachment != null) {
										remainingNetBuffer = attachment.remainingNetBuffer;
										remainingAppBuffer = attachment.remainingAppBuffer;
									}
									if((remainingBuffers = read(clientSocketChannel, sslEngine, payloadBuff, remainingNetBuffer, remainingAppBuffer)) == null) {
										logger.info(String.format("End of stream reached, sid: %s, remote client address: %s", sid, clientSocketChannel.getRemoteAddress().toString()));
										// End of stream inside a payload is fatal for the receiver
										// thread, unlike end of stream at a frame boundary.
										throw new DFSException(logger, String.format("Cannot get end of stream here, was expecting the entire payload of size= %d", payloadSize));
									}
									if(sslEngine != null  && attachment != null) {
										if(remainingBuffers != null) {
											attachment.remainingNetBuffer = remainingBuffers.first();
											attachment.remainingAppBuffer = remainingBuffers.second();
										} else {
											attachment.remainingNetBuffer.clear();
											attachment.remainingAppBuffer.clear();
											attachment.remainingNetBuffer = null;
											attachment.remainingAppBuffer = null;
										}
									}
									payloadStream.write(payloadBuff.array(), 0, payloadBuff.capacity());
									payloadRead += payloadBuff.capacity();
								}
								byte payload[] = payloadStream.toByteArray();
								ByteArrayInputStream bais = new ByteArrayInputStream(payload);
								// Decodes the payload as UTF-8 text, the encoding getChunkPayload
								// uses on the sending side.
								Iterator<SearchResult> srs = new SearchResultsReader(new InputStreamReader(bais, StandardCharsets.UTF_8));
								int numSrs = 0;
								while (srs.hasNext()) {
									SearchResult sr = srs.next();
									// The timed offer is retried until space frees up, checking
									// shutdown every second so a closed consumer does not leave
									// this thread blocked.
									while(!srcache.offer(sr, 1000, TimeUnit.MILLISECONDS)) {
										if(shutdown[0]) {
											throw new DFSException(logger, String.format("Aborting pushing to cache since shutdown requested, sid=%s", sid));
										}
									}
									srsCounter[0] += 1l;
									numSrs++;
								}
								
								// The counter spans all connections; for example with numsrs 1000
								// and chunks of 600 and 400, it reaches 1000 after the second
								// chunk and the receiver stops after acknowledging it.
								if(srsCounter[0] >= numsrs) {
									logger.debug(String.format("Received all required search results from the workers %s, will shutdown receiver", sid));
									synchronized(SearchResultsReceiverStreaming.this.shutdown) {
										SearchResultsReceiverStreaming.this.shutdown[0] = true;
									}
								}
								// Acknowledge the chunk by echoing its size back to the sender
								intbuff.putInt(payloadSize);
								// The sender's writePayload blocks until this echo arrives, so
								// each connection has at most one unacknowledged chunk.
								NIOTls.write(clientSocketChannel, sslEngine,intbuff);
								
								intbuff.clear();
								if(shutdown[0]) {
									break;
								}
							}
						}
					}
				} catch (Throwable t) {
					logger.error(String.format("error while executing parallel reads from dfs workers: %s",t.getMessage()),t);
					// Errors after shutdown are only logged, since the consumer no longer needs
					// the remaining traffic.
					if(!shutdown[0]) {
						throw new DFSException(logger, "Error occurred=%s"+t.getMessage());
					}else {
						logger.warn(String.format("Not raising alert since shutdown requested, sid=%s, but receiver received some traffic on the wire=%s", sid, t.getMessage()));
					}
				} finally {
			     	closeChannels(serverSocketChannel, selector);
				}
				logger.info(String.format("Chunked search results over nio server receiver thread completed, sid=%s", sid));
				
		    }
		});
		
		final int fport = port;
		srreceiver.start();
		
		logger.info(String.format("Receiver started and ready to accept connection: %d", port));
		
		// Search results transmitter thread started.
		srtransmitter = new Thread(new DFCRunnable(true) {
			@Override
		    protected void runInternal() throws Exception {
				logger.info(String.format("About to transfer srs to the receiver= %s numsrs=%d", sid, numsrs));
				try {
				long srstoread = numsrs;
				// Ordered datasets are fetched one partition at a time so results enter the queue
				// in partition order, and each pass asks only for the results still missing
				// according to the receiver's counter.
				if(dd.ordered()) {
					logger.info(String.format("Ordered streaming fetch would be executed which is slower than unordered fetch"));
					for (int i = 0; i < numpars; i++) {
						synchronized(shutdown) {
							if(shutdown[0]) {
								logger.warn(String.format("Partition %d would not be processed since shutdown requested", i));
								break;
							}
						}
						srstoread = (numsrs - srsCounter[0]);
						if(srstoread <=0) {
							break;
						}
						DistributedDataset transferdd = createTransferSrsDD(dd, host, fport, sid, i, srstoread);
						// count forces evaluation of the transform, which is what makes the
						// workers send; its return value is ignored.
						transferdd.count();
					}
				} else {
					logger.info(String.format("Unordered streaming fetch would be executed since dataset is not sorted"));
					DistributedDataset transferdd = createTransferSrsDD(dd, host, fport, sid, -1, srstoread);
					transferdd.count();
					logger.info(String.format("Unordered streaming dispatch has completed"));
				}
				} catch(Throwable t) {
					transferFailure = t; // hasNext throws it to the reader
				} finally {
					// Setting shutdown even on success lets hasNext finish once the queue drains,
					// including when the dataset holds fewer than numsrs results.
					shutdown[0] = true;
				}
				logger.info(String.format("Worker to receiver srs transmitter thread completed: numpars: %d, sid: %s", numpars, sid));
			}
		});
		srtransmitter.start();
		
	}
	
	/**
	 * Builds a transform whose per-partition function streams that partition's results to the
	 * receiver and returns an empty iterator; numsrs caps how many results each partition sends.
	 */
	private static DistributedDataset createTransferSrsDD(DistributedDataset dd, String receiverHost, int receiverPort, String sid, int parid, long numsrs) {
		return dd.transform(new MapPartitioner() {
			private static final long serialVersionUID = 1L;
			
			@Override
			public FieldExtractor.ExtractionHint fieldExtractionHint() {
				return FieldExtractor.ExtractionHint.NOT_PRECOMPUTED;
			}
			
			@Override
			public boolean repartition() {
				return false;
			}
			
			@Override
			public Iterator<SearchResult> mapPartitions(int parid,Iterator<SearchResult> srs) {
				SocketChannel clientChannel = null;
				long totalSrs = 0L;
				Pair<SocketChannel, SSLEngine> pairSoc = null;
				SSLEngine sslEngine = null;
				try {
					int chunkCounter = 0;
					ArrayList<SearchResult> chunkSrs = new ArrayList<SearchResult>(defaultChunkSize);
					// Accumulates field metadata over all results seen so far, so each chunk is
					// written with the union of keys up to that point.
					HashSet<SearchResult.FieldMeta> srKeys = new HashSet<SearchResult.FieldMeta>();
					SearchResult.FieldMeta fields[] = null;
					boolean first = false;
					int chunkId = 0;
					while (srs.hasNext()) {
						SearchResult sr = srs.next();
						chunkSrs.add(sr);
						chunkCounter++;
						totalSrs++;
						boolean keysChanged = Utils.updateHeaderFields(srKeys, sr);
						fields = srKeys.toArray(new SearchResult.FieldMeta[srKeys.size()]);
						if (keysChanged) {
							logger.debug(String.format(
									"Search results keys have changed hence the header to search head would change: new keys: %s",fields.toString()));
						}
						// The connection is opened lazily on the first result, so an empty
						// partition never connects and the finally block has nothing to close.
						if (!first) {
							first = true;
							// open socket here
							while(true) {
								try {
									pairSoc = NIOTls.connect(receiverHost, receiverPort);
									clientChannel = pairSoc.first();
									sslEngine = pairSoc.second();
								}catch(IOException ioe) {
									logger.error(String.format("Could not connect to receiver reason: %s", ioe.getMessage()));
									throw ioe;
								}
								logger.debug(String.format("Connected to search results receiver: host: %s, port: %d", receiverHost, receiverPort));
								break;
							}
						}

						// With numsrs 2500 and a chunk size of 1000, chunks of 1000, 1000 and 500
						// are sent, the last one flagged by nomore and followed by break.
						boolean nomore = (totalSrs >= numsrs);
						if (nomore || chunkCounter >= defaultChunkSize) {
							chunkId++;
							//Send out the chunk to streaming receiver
							while(true) {
								// A failed write or a missing acknowledgement disconnects,
								// reconnects and resends the same chunk; if the reconnect itself
								// throws, the partition fails.
								try {
									writePayload(clientChannel, fields, chunkSrs, sid, sslEngine);
								}catch(IOException ioe) {
									logger.error(String.format("Error sending chunk to receiver: %s, will try resending the chunk after reconnecting, chunkd id: %d", ioe.getMessage(), chunkId));
									NIOTls.disconnect(pairSoc.first(), pairSoc.second());
									pairSoc = NIOTls.connect(receiverHost, receiverPort);
									clientChannel = pairSoc.first();
									sslEngine = pairSoc.second();
									continue;
								}
								break;
							}
							chunkCounter = 0;
							chunkSrs.clear();
							if(nomore) {
								break;
							}
							continue;
							
						}
					}
					// Sends the tail left when the partition ran out before reaching numsrs or a
					// full chunk.
					if(!chunkSrs.isEmpty()) {
						//Send the remaining search results to the receiver
						while(true) {
							try {
								writePayload(clientChannel,fields,chunkSrs,sid, sslEngine);
							}catch(IOException ioe) {
								logger.error(String.format("Error sending chunk to receiver: %s, will try resending the chunk after reconnecting, chunk id: %d", ioe.getMessage(), chunkId));
								NIOTls.disconnect(pairSoc.first(), pairSoc.second());
								pairSoc = NIOTls.connect(receiverHost, receiverPort);
								clientChannel = pairSoc.first();
								sslEngine = pairSoc.second();
								continue;
							}
							break;
						}
					}
					
				} catch(Throwable t) {
					// Any failure, including a failed reconnect, fails the partition task with the
					// sid, partition and port in the message.
					throw new DFSException(logger,String.format("Error processing sid=%s, par id=%d, receiver port=%d", sid, parid, receiverPort),t);
				} finally {
					if (clientChannel != null) {
						try {
							NIOTls.disconnect(pairSoc.first(), pairSoc.second());
						} catch (Throwable t) {
							logger.error(String.format("Error closing search results sender channel: %s, sid: %s",t.getMessage(),sid));
						}
					}
				}
				if(totalSrs > 0l) {
					logger.info(String.format("Transferred all search results in partition=%s, sid=%s, totalsrs=%d", parid, sid, totalSrs));
				}
				return (new ArrayList<SearchResult>()).iterator();
			}
		}, parid);
	}
	
	
	
	private static void write(SocketChannel channel, ByteBuffer buff) throws IOException {
		buff.rewind();
		// until everything is written to the socket
		while (buff.remaining() > 0) {
			channel.write(buff);
		}
		buff.rewind();
	}
	/**
	 * Sends one frame (4-byte length, then the payload) and blocks for the receiver's 4-byte echo;
	 * the echoed value is only logged.
	 */
	private static void writePayload(SocketChannel channel,SearchResult.FieldMeta[] fields, List<SearchResult> srs, String sid, SSLEngine sslEngine) throws Exception {
		ByteBuffer intbuff = ByteBuffer.allocate(4);
		byte[] payload = getChunkPayload(fields, srs);

		int payloadSize = payload.length;
		logger.debug(String.format("Payload size=%d, sid=%s", payloadSize, sid));
		intbuff.putInt(payloadSize);
		
		ByteBuffer payloadBuff = ByteBuffer.wrap(payload);
		
		// Size-prefixed frame, then wait for the receiver to echo the size back
		NIOTls.write(channel, sslEngine, intbuff);
		NIOTls.write(channel, sslEngine, payloadBuff);
		
		intbuff.clear();
		// Null buffers mean no leftover TLS data is carried into this read; a null result becomes
		// an IOException, which the caller's retry loop answers by reconnecting.
		Pair<ByteBuffer, ByteBuffer> remainingBuffers = NIOTls.read(channel, sslEngine, intbuff, null, null);
		if(remainingBuffers == null) {
			logger.error("WritePayload:: read failed to get the ack");
			throw new IOException("receiver closed before acknowledging the chunk");
		}
		int receiverack = intbuff.getInt(0);
		logger.info(String.format("Write payload :: Received after write payload:: %d", receiverack));
		intbuff.clear();
		logger.info(String.format("Transferred payload size=%d, sid=%s", payloadSize, sid));
	}
	
	
	/**
	 * Serializes the chunk with its field header through SearchResultsWriter into UTF-8 bytes held
	 * in memory.
	 */
	private static byte[] getChunkPayload(SearchResult.FieldMeta[] fields, List<SearchResult> srs) throws IOException {
		Iterator<SearchResult> srsi = srs.iterator();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		OutputStreamWriter bsw = new OutputStreamWriter(baos, StandardCharsets.UTF_8);
		SearchResultsWriter.write(srsi, fields, bsw);
		return baos.toByteArray();
	}
	
	private static boolean read(SocketChannel channel, ByteBuffer buff, String sid) throws IOException {
		buff.rewind();
		
		while (buff.remaining() > 0) {
			int ret = channel.read(buff);
			if (ret < 0) {
				if (buff.capacity() != buff.remaining()) {
					throw new DFSException(logger,"Partial read of data, sid="+sid);
				}
				return false;
			}
		}

		buff.rewind();
		return true;
	}
	
	/**
	 * Turns any exception from the TLS-aware read into a logged null, which the receiver loop
	 * treats as end of stream.
	 */
	private Pair<ByteBuffer, ByteBuffer> read(SocketChannel socketChannel, SSLEngine sslEngine, ByteBuffer buff, ByteBuffer peerNetBuffer, ByteBuffer remainingAppBuffer) throws IOException {
		try {
			return NIOTls.read(socketChannel, sslEngine,buff, peerNetBuffer, remainingAppBuffer);
		}catch (Exception ex) {
			logger.error("Read error :: ", ex);
		}
		return null;
	}
	
	/**
	 * Polls the queue in timed waits while shutdown is false; after shutdown is seen it makes
	 * exactly one more poll, so results queued before the flag was set are still returned. Once
	 * that poll is empty it rethrows any transfer failure, else returns false; repeated calls
	 * without next keep the same buffered result.
	 */
	@Override
	public boolean hasNext() {
		if(nextsr != null) {
			return true;
		}
		
		boolean lastTry = false;
		do {
			if(shutdown[0]) {
				lastTry = true;
			}
			try {
				nextsr = srcache.poll(RECEIVER_QUEUE_WAIT_TIME_MILLIS, TimeUnit.MILLISECONDS);
				if(nextsr != null) {
					return true;
				}
			}catch(Throwable t) {
				throw new DFSException(logger, t.getMessage());
			}
		}while(!lastTry);
		
		if(transferFailure != null) {
			throw new DFSException(logger, String.format("Transfer of search results failed, sid=%s, reason=%s", sid, transferFailure.getMessage()), transferFailure);
		}
		logger.info("Retrieved all srs from cache="+sid);
		return false;
	}

	/**
	 * Hands out the result buffered by hasNext and clears it; without a prior hasNext call it
	 * returns null.
	 */
	@Override
	public SearchResult next() {
		SearchResult ret =  nextsr;
		nextsr = null;
		return ret;
	}
	
	@Override
	public void remove() {
		
	}

	/**
	 * Sets shutdown and waits for both threads; a second call returns at once. The receiver exits
	 * within one selector timeout, while the transmitter returns only after the count it is
	 * running completes.
	 */
	@Override
	public void close() throws IOException {
		if(closed) {
			return;
		}
		
		try {
			shutdown[0] = true;
			logger.info(String.format("Will wait for all the threads to complete: %s", sid));
			srreceiver.join();
			srtransmitter.join();
			logger.info("All threads completed, sid="+sid);
		}catch(Throwable t) {
			logger.error("Error while waiting for threads to complete, sid=%s"+t.getMessage());
		}finally {
			closed = true;
		}
		
	}
	
	/**
	 * Delegates to close, so a receiver never closed is joined when it is collected.
	 */
	@Override
	public void finalize() {
		try {
			close();
			logger.info("Closed receiver since it is being destroyed");
		}catch(Throwable t) {
			logger.error(String.format("Error finalizing search results receiver %s, sid=%s", t.getMessage(), sid));
		}
	}
	
}
