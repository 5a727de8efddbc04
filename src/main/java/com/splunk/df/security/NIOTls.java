/*
 * Opens TCP connections on non-blocking NIO channels, optionally wrapped in TLS through SSLEngine,
 * and moves length-prefixed frames over them. Client calls (connect, connectWithAuthentication)
 * and server calls (accept, rdinAccept) build an SSLContext, drive the handshake through
 * handleHandShake, doWrap and doUnWrap, and return or register the channel with its engine; a null
 * engine means plain TCP. Each frame is a 4-byte big-endian length and then that many bytes. write
 * sends frames and read receives them, returning leftover bytes the caller must pass into its next
 * read on the same channel. A secret-hash exchange and a selector-driven server handing out TLS
 * settings build on these.
 */
package com.splunk.df.security;

import com.splunk.df.search.DFCCallable;
import com.splunk.df.search.DFSExecutorService;
import com.splunk.df.search.DFSSearchCoordinator;
import com.splunk.df.search.SearchResultInfoUtils;
import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.sdk.Pair;
import com.splunk.df.util.DFSException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;
import org.apache.spark.SparkEnv;
import org.bouncycastle.util.encoders.Base64;
import org.json.JSONObject;

public class NIOTls {
	
	
	final static Logger logger = Logger.getLogger(NIOTls.class);
	private static final int MAX_PORT = 65535;
	/**
	 * bindWithRetries sets portNum to this value when a scan with no port count wraps around, so
	 * the loop increment makes the second pass begin at 1024.
	 */
	private static final int LAST_RESERVED_PORT = 1023;
	// Base64 text of a SHA-256 digest: the only payload either side sends while authenticating
	private static final int HASHED_SECRET_SIZE = 44;
	
	/**
	 * Per-connection state kept as a selector key's attachment: the channel's engine plus the
	 * encrypted and decrypted bytes left over from the previous read. Those leftovers must go into
	 * the next read on the same channel, or their bytes are lost.
	 */
	public static class ChannelAttachment
	{
		public SSLEngine sslEngine;
		/**
		 * Encrypted bytes already taken from the socket but not yet unwrapped, kept flipped for
		 * reading; null until a read on this channel returns leftovers.
		 */
		public ByteBuffer remainingNetBuffer;
		/**
		 * Decrypted bytes produced by an unwrap but not yet handed to a caller; its position marks
		 * the first byte not yet copied out.
		 */
		public ByteBuffer remainingAppBuffer;
		
		/**
		 * Starts with no leftovers, as accept and rdinAccept use it right after the handshake.
		 */
		public ChannelAttachment(SSLEngine sslEngine) {
			this(sslEngine, null, null);
		}
		
		public ChannelAttachment(SSLEngine sslEngine, ByteBuffer remainingNetBuffer, ByteBuffer remainingAppBuffer )
		{
			this.sslEngine = sslEngine;
			this.remainingNetBuffer = remainingNetBuffer;
			this.remainingAppBuffer = remainingAppBuffer;
		}
	}
	
	/**
	 * Scans ports upward from startPort, up to and including startPort + portCount, and returns
	 * the first ServerSocketChannel that binds, together with its port. A portCount of zero, or a
	 * range past 65535, means scan to 65535. Example: startPort 19000 and portCount 500 try 19000
	 * through 19500, 501 ports in all, before DFSException is thrown.
	 */
	public static Pair<ServerSocketChannel, Integer> bindWithRetries( String host, int startPort, int portCount) throws IOException 
	{
	    int maxPort = startPort + portCount;
	    if (portCount == 0 || maxPort > MAX_PORT) 
	    {
	        maxPort = MAX_PORT;
	    }
	    for (int portNum = startPort; portNum <= maxPort; portNum++) 
	    {
	    	InetSocketAddress   serverSocketAddr = new InetSocketAddress(host, portNum);
	    	ServerSocketChannel serverSocketChannel = ServerSocketChannel.open();
	    	try
	    	{
	    		serverSocketChannel.bind(serverSocketAddr);
	    		logger.info(String.format("Start receiver port on %d", portNum) );
	    		return new Pair<>(serverSocketChannel, portNum);
	        } catch 
	    	(Throwable t) {
	        	logger.warn(String.format("Could not start receiver port on %d, reason=%s", portNum, t.getMessage()));
	            // With no port count, a failure at 65535 starts a second pass over
	            // 1024..startPort: portNum becomes 1023, the increment makes it 1024, and maxPort
	            // drops to startPort. Example: with startPort 60000, if every port fails then 1024
	            // through 60000 are tried next. portNum cannot reach 65535 again, so the scan
	            // wraps at most once.
	            if (portCount == 0 && portNum == MAX_PORT) 
	            {
	            	portNum = LAST_RESERVED_PORT;
		        	maxPort = startPort;
	            }
	        }
	    }
	    throw new DFSException(logger, String.format( "Could not find available receiver port"));
	}
	
	/**
	 * Client side of the secret-checked link: connects, runs a client-mode TLS handshake with no
	 * key managers of its own, then runs authenticateDFC. Its server counterpart is
	 * authenticateDFSWorker, called inside accept when authenticateDFWDFC is true. Returns null,
	 * after closing the channel, when the secret check fails; other failures throw.
	 */
	public static Pair<SocketChannel, SSLEngine> connectWithAuthentication(String address, int port, String tls_protocol) throws Exception 
	{
		SocketChannel socketChannel = SocketChannel.open();
		socketChannel.configureBlocking(false);
		socketChannel.connect(new InetSocketAddress(address, port));
		// A non-blocking connect may still be pending, so finishConnect is polled every 100 ms
		// with no upper bound; a refused connection surfaces as an IOException from finishConnect.
		while (!socketChannel.finishConnect())
		{
			logger.debug(String.format("Try to finish connecting to address %s and port %d", address, port));
			Thread.sleep(100L);
		}
		
		logger.info("socketChannel remote and local :: " + socketChannel.getRemoteAddress().toString() + "::" + socketChannel.getLocalAddress());
		logger.info(String.format("TLS enabled, requesting a secure connection using TLS protocol %s", tls_protocol ));
		
		SSLContext sslContext = SSLContext.getInstance(tls_protocol);
		sslContext.init(null, trustAllCertificates(), new SecureRandom());
		
		SSLEngine sslEngine = sslContext.createSSLEngine(address, port);
		// Client mode must be set before beginHandshake; SSLEngine rejects a mode change once the
		// handshake has started.
		sslEngine.setUseClientMode(true);
		sslEngine.beginHandshake();
		
		handleHandShake(socketChannel, sslEngine);
		
		// Runs only after the handshake, so the secret travels inside the TLS records that write
		// produces.
		if (!authenticateDFC(socketChannel, sslEngine)) 
		{
			logger.error("Error authenticating DFC, disconnecting the connection");
			disconnect(socketChannel, sslEngine);
			return null;
		}
		logger.info("TLS Handshake was successful");
		logger.info(String.format("Sender connection accepted from ip: %s", socketChannel.getRemoteAddress().toString()));
		
		return new Pair<>(socketChannel, sslEngine);
	}
	
	/**
	 * General client connection: TLS is applied only if SSLConfig enables it, using the DFW
	 * keystore and a trust manager built from the DFW truststore. With TLS off, the pair carries a
	 * null engine, which write and read treat as plain TCP. No secret exchange follows the
	 * handshake here.
	 */
	public static Pair<SocketChannel, SSLEngine> connect(String address, int port) throws Exception 
	{
		SocketChannel socketChannel = SocketChannel.open();
		socketChannel.configureBlocking(false);
		socketChannel.connect(new InetSocketAddress(address, port));
		while (!socketChannel.finishConnect())
		{
			logger.debug(String.format("Try to finish connecting to address %s and port %d", address, port));
			Thread.sleep(100L);
		}
		
		logger.info("socketChannel remote and local :: " + socketChannel.getRemoteAddress().toString() + "::" + socketChannel.getLocalAddress());
		
		SSLConfig sslConfig = SSLConfig.getInstance();
		if (sslConfig.isTlsEnabled()) 
		{
			logger.info(String.format("TLS enabled, requesting a secure connection using TLS protocol %s", sslConfig.getTlsProtocol() ));
			logger.info(String.format("isOverrideDefaultCertificate %s --- isUseSparkSecurityConfigs %s  --- isUseNodeSpecificCertificates %s" , sslConfig.isOverrideDefaultCertificate(), sslConfig.isUseSparkSecurityConfigs(), sslConfig.isUseNodeSpecificCertificates() ));	
			SSLContext sslContext = SSLContext.getInstance(sslConfig.getTlsProtocol());
			try 
			{
				sslContext.init( getKeyManagers(sslConfig.getDFWKeystorePath(), sslConfig.getDFWKeystorePassword(), sslConfig.getDFWKeyPassword()),
								 getTrusManagers(sslConfig.getDFWTruststorePath(), sslConfig.getDFWTruststorePassword()),
								 new SecureRandom()
								);
			} catch (Exception e)
			{
				// Only failures other than DFSException get the generic hint about stores and
				// passwords; the exception is rethrown either way, so the caller sees the original
				// cause.
				if (!(e instanceof DFSException)) 
					logger.error("SSLContext Failed. Please check the provided keystore, truststore, and corresponding password.");
				throw e;
			}
			
			SSLEngine sslEngine = sslContext.createSSLEngine(address, port);
			sslEngine.setUseClientMode(true);
			sslEngine.beginHandshake();
			
			handleHandShake(socketChannel, sslEngine);
			
			logger.info("TLS Handshake was successful");
			logger.info(String.format("Sender connection accepted from ip: %s", socketChannel.getRemoteAddress().toString()));
			
			return new Pair<>(socketChannel, sslEngine);
		}
		return new Pair<>(socketChannel, null);
	}
	
	/**
	 * A null channel is ignored.
	 */
	public static void disconnect(SocketChannel socketChannel) throws Exception {
		if (socketChannel != null)
			socketChannel.close();
	}
	
	/**
	 * closeOutbound only marks the engine's outbound side done; the close_notify it queues is
	 * never wrapped or written here, because the channel is closed right after.
	 */
	public static void disconnect(SocketChannel socketChannel, SSLEngine sslEngine) throws Exception {
		if (sslEngine != null )
			sslEngine.closeOutbound();
		if (socketChannel != null)
			socketChannel.close();
	}
	/**
	 * Accepts one pending connection from a server key and registers it for OP_READ on the
	 * selector. With TLS on, authenticateDFWDFC picks the mode. When true, the DFC keystore is
	 * paired with trustAllCertificates, no client certificate is asked for, and
	 * authenticateDFSWorker must pass. When false, the DFC truststore is used and a client
	 * certificate is demanded.
	 */
	public static void accept(SelectionKey selectionKey, Selector selector, Boolean authenticateDFWDFC) throws Exception {
		// ServerSocketChannel.accept returns null when no connection is pending, so this is meant
		// for a key that reported isAcceptable, as the provider loop checks before calling.
		SocketChannel socketChannel = ((ServerSocketChannel)selectionKey.channel()).accept();
		// A channel must be non-blocking before it can be registered with a selector; register
		// would throw IllegalBlockingModeException otherwise.
		socketChannel.configureBlocking(false);
		
		SSLConfig sslConfig = SSLConfig.getInstance();
		if(sslConfig.isTlsEnabled())
		{
			logger.info(String.format("TLS enabled, accepting a secure connection using TLS protocol %s", sslConfig.getTlsProtocol() ));
			logger.info(String.format("isOverrideDefaultCertificate %s --- isUseSparkSecurityConfigs %s -- isUseNodeSpecificCertificates %s -- authenticateDFWDFC %s" , sslConfig.isOverrideDefaultCertificate(), sslConfig.isUseSparkSecurityConfigs(), sslConfig.isUseNodeSpecificCertificates(), authenticateDFWDFC ));
			SSLContext sslContext = SSLContext.getInstance(sslConfig.getTlsProtocol());

			
			try 
			{
				if (authenticateDFWDFC)
				{
					sslContext.init( 
									 getKeyManagers(sslConfig.getDFCKeystorePath(), sslConfig.getDFCKeystorePassword(), sslConfig.getDFCKeyPassword()),
									 trustAllCertificates(), 
									 new SecureRandom()
									);					
				} else 
				{
					sslContext.init( 
									 getKeyManagers(sslConfig.getDFCKeystorePath(), sslConfig.getDFCKeystorePassword(), sslConfig.getDFCKeyPassword()),
									 getTrusManagers(sslConfig.getDFCTruststorePath(), sslConfig.getDFCTruststorePassword()), 
									 new SecureRandom()
									);
				}
			} catch (Exception e)
			{ 
				if (!(e instanceof DFSException)) 
					logger.error("SSLContext Failed. Please check the provided keystore, truststore, and corresponding password.");
				throw e;
			}
			SSLEngine sslEngine = sslContext.createSSLEngine();
			sslEngine.setUseClientMode(false);
			
			// Client certificates are demanded only in the mode where no secret exchange follows
			// the handshake.
			if (!authenticateDFWDFC) 
				sslEngine.setNeedClientAuth(true);
			
			sslEngine.beginHandshake();
		
			try 
			{
				handleHandShake(socketChannel, sslEngine);
				
				// The && short-circuits, so the secret check runs only in authenticateDFWDFC mode;
				// a failure closes the channel without registering it.
				if(authenticateDFWDFC && !authenticateDFSWorker(socketChannel, sslEngine) ) 
				{	
					logger.error("Error authenticating DFW, disconnecting the connection");
					disconnect(socketChannel, sslEngine);
					return;
				}
				logger.info("TLS Handshake was successful");
				
				logger.info( String.format("Sender connection accepted from ip: %s", socketChannel.getRemoteAddress().toString() ) );
			
				ChannelAttachment attachment = new ChannelAttachment(sslEngine);
				// The attachment registered here is how a later readable event finds this
				// channel's engine and leftover buffers.
				socketChannel.register(selector, SelectionKey.OP_READ, attachment);
			} 
			catch (Exception ex) 
			{
				// one client failing its handshake leaves the server accepting others
				logger.error(String.format("TLS handshake failed from ip: %s with exception %s", socketChannel.getRemoteAddress().toString(), ex.getMessage() ));
				socketChannel.close();
			}
		} else 
		{
			// Without TLS the key carries no attachment, so the read side passes a null engine and
			// read falls back to plain channel reads.
			socketChannel.register(selector, SelectionKey.OP_READ);
		}
	}

	/**
	 * Loads a JKS keystore from a file, runs DFSSecurityUtils.checkCertificateValidity on it, and
	 * builds key managers with the platform's default algorithm. storePassword opens the store and
	 * keyPassword unlocks the private key; a null password throws NullPointerException at
	 * toCharArray.
	 */
	private static KeyManager[] getKeyManagers(String storePath,
			String storePassword, String keyPassword) throws Exception
	{
		KeyStore keyStore = KeyStore.getInstance("JKS");
		InputStream inputStreamStore = new FileInputStream(storePath);
		try 
		{
			keyStore.load(inputStreamStore, storePassword.toCharArray());
		} catch (Exception e) 
		{
			logger.error("Keystore failed.");
			throw e;
		} finally 
		{
			// The finally closes the stream whether load succeeds or throws.
			if (inputStreamStore != null)
			{
				inputStreamStore.close();
			}
		}
		// Runs after loading and before the factory is built, so any exception it throws aborts
		// SSLContext setup in the caller.
		DFSSecurityUtils.checkCertificateValidity(keyStore);
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory
				.getDefaultAlgorithm());
		keyManagerFactory.init(keyStore, keyPassword.toCharArray());

		return keyManagerFactory.getKeyManagers();

	}

	/**
	 * Truststore counterpart of getKeyManagers: loads a JKS file, runs the same certificate check,
	 * and builds trust managers with the default algorithm; trust managers need no key password.
	 */
	private static TrustManager[] getTrusManagers(String storePath,
			String storePassword) throws Exception 
	{
		KeyStore trustStore = KeyStore.getInstance("JKS");
		InputStream inputStreamStore = new FileInputStream(storePath);
		try 
		{
			trustStore.load(inputStreamStore, storePassword.toCharArray());
		} catch (Exception e)
		{
			logger.error("Truststore failed.");
			throw e;
		} finally 
		{
			if (inputStreamStore != null)
			{
				inputStreamStore.close();
			}
		}
		DFSSecurityUtils.checkCertificateValidity(trustStore);
		TrustManagerFactory trustManagerFactory = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(trustStore);
		return trustManagerFactory.getTrustManagers();
	}
	
	

	/**
	 * Drives the handshake to completion on the calling thread by looping on the engine's status.
	 * NEED_WRAP sends records through doWrap, NEED_UNWRAP reads and feeds records through
	 * doUnWrap, and NEED_TASK runs delegated work. A failed wrap or unwrap closes both engine
	 * directions and throws IllegalStateException. peerNetData lives across iterations, so a
	 * record received in pieces is assembled there, because doUnWrap compacts it.
	 */
	private static void handleHandShake(SocketChannel socketChannel, SSLEngine sslEngine) throws Exception 
	{
		int bufferSize = sslEngine.getSession().getPacketBufferSize();
		
		// All four buffers take the session's packet buffer size; appData stays empty, because
		// handshake wraps produce records without consuming application bytes.
		ByteBuffer appData = ByteBuffer.allocate(bufferSize);
		ByteBuffer netData = ByteBuffer.allocate(bufferSize);
		ByteBuffer peerAppData = ByteBuffer.allocate(bufferSize);
		ByteBuffer peerNetData = ByteBuffer.allocate(bufferSize);
		
		HandshakeStatus handshakeStatus = sslEngine.getHandshakeStatus();
		// The channel is non-blocking, so NEED_UNWRAP with nothing to read repeats, reading zero
		// bytes, until the peer's records arrive.
		while ( handshakeStatus != HandshakeStatus.NOT_HANDSHAKING &&
				handshakeStatus != HandshakeStatus.FINISHED )
		{	
			switch (handshakeStatus) 
			{
			case NEED_WRAP:	try
							{
								handshakeStatus = doWrap(socketChannel, sslEngine, appData, netData);
							} catch (Exception ex) {
								if (!sslEngine.isOutboundDone()) 
								{
									// inform peer about the close/end of communication
									sslEngine.closeOutbound();
								}
								if (!sslEngine.isInboundDone()) 
								{
									sslEngine.closeInbound();
								}
								logger.error(ex.getMessage());
								throw new IllegalStateException("Handshake failed during NEED_WRAP");
							}
			break; 	
			
			case NEED_UNWRAP: try 
							  {
								handshakeStatus = doUnWrap(socketChannel, sslEngine, peerAppData, peerNetData);
							  } catch (Exception ex) 
							  {
								if (!sslEngine.isOutboundDone()) 
								{
									//	inform peer about the close/end of communication.
									sslEngine.closeOutbound();
								}
								if (!sslEngine.isInboundDone()) 
								{
									sslEngine.closeInbound();
								}
								logger.error(ex.getMessage() );
								throw new IllegalStateException("Handshake failed during NEED_UNWRAP");
							  }
			break;
			
			// Tasks go to a new single-thread executor that is shut down without waiting. While
			// they run, the engine keeps reporting NEED_TASK, so the loop comes back here, finds
			// no further task and rereads the status until the tasks finish.
			case NEED_TASK : ExecutorService executorService = Executors.newSingleThreadExecutor();
							 Runnable task;
	                         while ((task=sslEngine.getDelegatedTask())!=null)
	                         {
	                             executorService.execute(task);
	                         }
	                         executorService.shutdown();
	                         handshakeStatus = sslEngine.getHandshakeStatus();
	        break;
					
			// Listed only to keep the switch exhaustive; the while condition already stops on
			// these two states.
			case FINISHED:
			case NOT_HANDSHAKING:
			break;

			default: throw new IllegalStateException("Handshake failed with invalid status: " + handshakeStatus);
			}
		}	
	}
	
	/**
	 * Wraps one outgoing handshake record into netData and writes all of it before returning,
	 * repeating the write on the non-blocking channel until the socket takes every byte. The
	 * returned status tells handleHandShake its next step.
	 */
	private static HandshakeStatus doWrap(SocketChannel socketChannel, SSLEngine sslEngine,
			ByteBuffer appData, ByteBuffer netData) throws Exception {
		netData.clear();

		SSLEngineResult sslEngineResult = sslEngine.wrap(appData, netData);
		
		switch (sslEngineResult.getStatus())
		{
		// flip turns netData from filling to draining, so the channel writes exactly the bytes
		// wrap produced.
		case OK:	netData.flip();
					while ( netData.hasRemaining() )
					{
						socketChannel.write(netData);
					}
		break;
		
		case BUFFER_OVERFLOW: netData = reallocBuffer(netData, sslEngine.getSession().getPacketBufferSize());
		break;
		
		case BUFFER_UNDERFLOW: throw new IllegalStateException("Buffer underflow during wrap");
		
		// A CLOSED result can still carry a close_notify record, so it is flushed the same way as
		// OK.
		case CLOSED:   netData.flip();
					   while ( netData.hasRemaining() )
					   	   socketChannel.write(netData);
		break;
		
		default:throw new IllegalStateException( "Failed to wrap with status::  " + sslEngineResult.getStatus() );
		}
		
		return sslEngineResult.getHandshakeStatus();
	}
	
	/**
	 * Reads whatever the channel has into peerNetData, which may already hold part of a record,
	 * and unwraps one record into peerAppData. At end of stream, it closes both engine directions
	 * and returns the engine's new status, unless both were already closed, in which case it
	 * throws.
	 */
	private static HandshakeStatus doUnWrap(SocketChannel socketChannel, SSLEngine sslEngine, 
			ByteBuffer peerAppData, ByteBuffer peerNetData) throws Exception
	{
		if (socketChannel.read(peerNetData) < 0) {
			if (sslEngine.isInboundDone() && sslEngine.isOutboundDone()) {
				throw new IllegalStateException("Handshake failed during unwrap");
			}
			 try{
		         // closeInbound throws SSLException when the stream ended without the peer's
		         // close_notify; that is logged and closing continues.
		         sslEngine.closeInbound();
		     }catch(SSLException ex) {
		    	 logger.error("Inbound engine close failed :: " + ex.getMessage());
		     }
			sslEngine.closeOutbound();
			return sslEngine.getHandshakeStatus();
		}
		
		// flip exposes the newly read and the kept bytes to unwrap. compact then moves any
		// unconsumed part of a record to the front and returns the buffer to fill mode for the
		// next read.
		peerNetData.flip();
		SSLEngineResult sslEngineResult = sslEngine.unwrap(peerNetData, peerAppData);
		peerNetData.compact();
		
		switch (sslEngineResult.getStatus())
		{
		case OK:
        break;
		
		case BUFFER_OVERFLOW: peerAppData = reallocBuffer(peerAppData, sslEngine.getSession().getApplicationBufferSize());
							  logger.info("doUnWrap buffer overflow");
		break;
		
		case BUFFER_UNDERFLOW: 
							 // After compact, the limit equals the capacity, which was sized to
							 // the packet buffer size, so handleBufferUnderflow returns the same
							 // buffer; the partial record stays in it and the next NEED_UNWRAP
							 // pass reads more.
							 peerNetData = handleBufferUnderflow(peerNetData, sslEngine.getSession().getPacketBufferSize());
		break;
		
		case CLOSED:
					 // The peer closed during the handshake: if this side was already closed the
					 // handshake fails; otherwise closeOutbound changes the status so this side's
					 // close_notify is wrapped next.
					 if (sslEngine.isOutboundDone()) 
					 {
						throw new IllegalStateException("Handshake failed during unwrap");
					 } 
	                 sslEngine.closeOutbound();
		return sslEngine.getHandshakeStatus();
		
		default:throw new IllegalStateException( "Failed to unwrap with status::  " + sslEngineResult.getStatus() );
		}
		return sslEngineResult.getHandshakeStatus();
	}
	
	/**
	 * Sends the whole of appData, from index 0 to its limit. With an engine, each wrap takes as
	 * much as one record holds, and that record is fully written before the next wrap, so a large
	 * buffer becomes several records. With a null engine, the bytes go out unchanged.
	 */
	public static void write(SocketChannel socketChannel, SSLEngine sslEngine, ByteBuffer appData) throws Exception 
	{
		if (sslEngine != null)
		{	
			// rewind sends from index 0 whatever the position is. Callers build frames with
			// ByteBuffer.allocate(4).putInt(n), which leaves position 4 at limit 4; without rewind
			// nothing would remain and the length prefix would not be sent.
			appData.rewind();
			
			ByteBuffer netData = ByteBuffer.allocate(sslEngine.getSession().getPacketBufferSize());
			
			while (appData.hasRemaining())
			{
				netData.clear();
				SSLEngineResult sslEngineResult  = sslEngine.wrap(appData, netData);
				switch (sslEngineResult.getStatus()) 
				{
				case OK:   netData.flip();
						   // Repeats the write until the whole record is out, because a partly
						   // written record would break the TLS stream.
						   while ( netData.hasRemaining() )
						   {
							   socketChannel.write(netData);
						   }
				break;
				
				case BUFFER_OVERFLOW: netData = reallocBuffer(netData, sslEngine.getSession().getPacketBufferSize());
				break;
				
				case BUFFER_UNDERFLOW: throw new SSLException("Buffer underflow occured during write");
				
				// The engine has closed, so the channel is closed too and the rest of appData is
				// dropped without an exception.
				case CLOSED: disconnect(socketChannel, sslEngine);
				return;
				
				default:throw new IllegalStateException("Write failed with invalid status: " + sslEngineResult.getStatus());
				}
			}
			}else 
			{	
				appData.rewind();
				while (appData.remaining() > 0)
				{
					socketChannel.write(appData);
				}
				// Rewinding again leaves the caller's buffer readable from the start.
				appData.rewind();
			}
	}
	
	/**
	 * Returns a new, empty buffer of the requested capacity when that exceeds the current
	 * capacity, and otherwise one of double the current capacity; no bytes are copied. Example: a
	 * 100-byte buffer yields 300 bytes when 300 is requested, and 200 bytes when 50 is requested.
	 */
	private static ByteBuffer reallocBuffer(ByteBuffer byteBuffer, int capacity)
	{
		if ( capacity > byteBuffer.capacity() )
		{
			byteBuffer = ByteBuffer.allocate(capacity);
		}
		else 
		{
			byteBuffer = ByteBuffer.allocate(2 * byteBuffer.capacity());
		}
		return byteBuffer;
	}
	
	/**
	 * Makes room for a full packet. A buffer whose limit already reaches the requested capacity
	 * comes back unchanged. Otherwise, a new buffer of that capacity receives the bytes between
	 * the old position and limit and is returned in fill mode. Example: position 200, limit 1000
	 * and 16709 requested give a new buffer holding 800 bytes, positioned at 800.
	 */
	private static ByteBuffer handleBufferUnderflow(ByteBuffer byteBuffer, int capacity)
	{
		ByteBuffer newBuffer;
		
		if (capacity <= byteBuffer.limit())
		{
			return byteBuffer;
		}
		else 
		{
			newBuffer = ByteBuffer.allocate(capacity);
			newBuffer.put(byteBuffer);
		}
		return newBuffer;
	}
	
	
	/**
	 * Fills appData completely with decrypted bytes, or raw bytes when sslEngine is null, and
	 * returns (peerNetData, peerAppData) as the leftovers for the next read on the same channel. A
	 * null result means the stream ended or the engine closed, and the channel is already closed.
	 * appData's size sets how much is read, which is how a 4-byte length and then exactly that
	 * many payload bytes are taken.
	 */
	public static Pair<ByteBuffer, ByteBuffer> read
	(	SocketChannel socketChannel, 
		SSLEngine sslEngine, 
		ByteBuffer appData, 
		ByteBuffer peerNetData,
		ByteBuffer peerAppData ) throws Exception 
	{
	
		long startTime = System.currentTimeMillis();
		// taking default value of 20 secs = 20000 millisec
		long timeout = 20000;
		
		if (sslEngine != null) 
		{
			
			// First, plaintext decrypted by the previous call is used. Example: one unwrap yielded
			// 48 bytes, a 4-byte length and a 44-byte secret. The length read copied 4 and left
			// the position at 4, so a call asking for 44 copies bytes 4 through 47. Using array()
			// needs a heap buffer, which every allocate here gives.
			if (peerAppData != null && peerAppData.hasRemaining())
			{
				int copyBytes = Math.min(appData.remaining(), peerAppData.remaining());
				appData.put(peerAppData.array(), peerAppData.position(), copyBytes);
				peerAppData.position(peerAppData.position() + copyBytes);
			} 
			// Next, encrypted bytes left by the previous call are unwrapped. Underflow reads more
			// from the socket, so this loop ends only with appData full, on timeout, or by
			// returning.
			if (peerNetData != null && peerNetData.hasRemaining())
			{
				while (appData.remaining() > 0)
				{
					// Clearing drops nothing: leftover plaintext was either all copied above, or
					// appData is already full and this loop does not run; each unwrap then writes
					// from index 0.
					peerAppData.clear();
					SSLEngineResult sslEngineResult = null;
					try
					{
						sslEngineResult = sslEngine.unwrap(peerNetData, peerAppData);
					} catch (SSLException ssex)
					{
						ssex.printStackTrace();
						logger.error("-----------------Exception occurred:: " + ssex.getMessage());
						ByteBuffer b = ByteBuffer.allocate(peerNetData.capacity() * 2);
		    			int bytesRead = socketChannel.read(b);
		    			logger.debug("Bytesread in exception :: " + bytesRead);
		    			// waits no longer than the read timeout, and not at all once the peer has closed
		    			while (bytesRead == 0 && System.currentTimeMillis() - startTime <= timeout)
	                	{
		    				bytesRead = socketChannel.read(b);
	                		logger.debug("Bytesread in exception :: " + bytesRead);
	                	}
		    			if (bytesRead <= 0)
		    			{
		    				disconnect(socketChannel, sslEngine);
		    				throw ssex;
		    			}
		    			// nb has room for both parts plus 100 bytes; after the two puts, flip
		    			// makes it readable from its start.
		    			ByteBuffer nb = ByteBuffer.allocate(peerNetData.capacity() + b.capacity() + 100);
	                	nb.put(peerNetData);
	                	b.flip();
	                	nb.put(b);
	                	peerNetData = nb;
			            peerNetData.flip();
						continue;
					}
					
					switch(sslEngineResult.getStatus()) 
					{
						case OK:
									// Copies only what appData still needs and marks that many
									// bytes consumed; the rest stays in peerAppData for the next
									// call. Example: appData needs 44 more bytes and unwrap
									// produced 20, so all 20 are copied and the loop unwraps the
									// next record.
									peerAppData.flip();
									
									int copyBytes = Math.min(appData.remaining(), peerAppData.remaining());
									appData.put(peerAppData.array(), 0,  copyBytes);
									peerAppData.position(copyBytes);
						break;
						
						// The replacement is empty and twice as large; unwrap consumed nothing on
						// overflow, so retrying loses no input.
						case BUFFER_OVERFLOW : peerAppData = reallocBuffer(peerAppData, peerAppData.capacity()*2);
											   logger.info( "Buffer overflow");
						break;
						
						case BUFFER_UNDERFLOW : 
												// peerNetData holds only part of a record. Up to its
												// capacity in new bytes is read and joined after the
												// unread part, in a buffer sized for both plus 10
												// bytes, then flipped for the next unwrap. When zero
												// bytes arrive, the loop repeats until the timeout.
												ByteBuffer b = ByteBuffer.allocate(peerNetData.capacity());
								                int bytesRead = socketChannel.read(b);
								                ByteBuffer nb = ByteBuffer.allocate(peerNetData.remaining()+b.position()+10);
								                nb.put(peerNetData);
								                b.flip();
								                nb.put(b); 
								                peerNetData = nb;
												peerNetData.flip();
												
							                    // Only real progress pushes the timeout forward.
							                    if (bytesRead > 0)
							                    {
							                    	startTime = System.currentTimeMillis();
							                    }
							                    if(bytesRead < 0)
							                    {
							                    	logger.debug("Read:: End of stream closing connection");
							                    	disconnect(socketChannel, sslEngine);
							                   	 	return null;
							                    }
						break;
						
						case CLOSED:
									 // The peer sent close_notify, so the connection is closed and
									 // null tells the caller the frame will not complete.
									 logger.info("Close connection");
									 disconnect(socketChannel, sslEngine);
									 return null;
						
						default:  throw new IllegalStateException("Read failed with invalid status: " + sslEngineResult.getStatus());
					
					}
					long elapsedTime = System.currentTimeMillis() - startTime;
	                if (elapsedTime > timeout)
	                {
	                    break;
	                }
	            
				}
			}
			
			// Reads fresh records once no leftovers remain. New buffers sized from the session are
			// allocated on each pass, and whatever stays in them after appData fills is what read
			// returns.
			while (appData.remaining() > 0)
			{
				
				peerAppData = ByteBuffer.allocate( sslEngine.getSession().getApplicationBufferSize() );
				peerNetData = ByteBuffer.allocate( sslEngine.getSession().getPacketBufferSize() );
				
				// The non-blocking read may return 0; the pass then only checks the timeout and
				// tries again at once.
				int bytesRead = socketChannel.read(peerNetData);
				
				peerNetData.flip();
				
				if (bytesRead > 0)
				{
					// Same per-status handling as the loop over leftovers above, applied to the
					// bytes just read.
					while (appData.remaining() > 0)
					{
						peerAppData.clear();
						SSLEngineResult sslEngineResult = null;
			          
						try
						{
							sslEngineResult = sslEngine.unwrap(peerNetData, peerAppData);
						} catch (SSLException sslex)
						{
			                sslex.printStackTrace();
							logger.error("Exception occurred:: " + sslex.getMessage());
							ByteBuffer b = ByteBuffer.allocate(peerNetData.capacity() * 2);
			    			bytesRead = socketChannel.read(b);
			    			logger.debug("Bytesread in exception :: " + bytesRead);
			    			// waits no longer than the read timeout, and not at all once the peer has closed
			    			while (bytesRead == 0 && System.currentTimeMillis() - startTime <= timeout)
		                	{
			    				bytesRead = socketChannel.read(b);
		                		logger.debug("Bytesread in exception :: " + bytesRead);
		                	}
			    			if (bytesRead <= 0)
			    			{
			    				disconnect(socketChannel, sslEngine);
			    				throw sslex;
			    			}
			    			ByteBuffer nb = ByteBuffer.allocate(peerNetData.capacity() + b.capacity() + 100);
		                	nb.put(peerNetData);
		                	b.flip();
		                	nb.put(b);
		                	peerNetData = nb;
				            peerNetData.flip();
							continue;
						}
			            switch(sslEngineResult.getStatus()) 
						{
							case OK:  peerAppData.flip();
									  int copyBytes = Math.min(appData.remaining(), peerAppData.remaining());
									  appData.put(peerAppData.array(), 0,  copyBytes);
									  peerAppData.position(copyBytes);
							break;
							
							case BUFFER_OVERFLOW : peerAppData = reallocBuffer(peerAppData, peerAppData.capacity()*2);
												   logger.debug("Buffer overflow:: ");
							break;
										   
							case BUFFER_UNDERFLOW : 
													ByteBuffer b = ByteBuffer.allocate(peerNetData.capacity());
						                            bytesRead = socketChannel.read(b);
						                            ByteBuffer nb = ByteBuffer.allocate(peerNetData.remaining()+b.position()+10);
						                            nb.put(peerNetData);
						                            b.flip();
						                            nb.put(b); 
						                            peerNetData = nb;
													peerNetData.flip();
													
								                    if (bytesRead > 0)
								                    {
								                    	startTime = System.currentTimeMillis();
								                    }
								                    if(bytesRead < 0)
								                    {
								                    	logger.debug("Read:: End of stream closing connection");
								                    	disconnect(socketChannel, sslEngine);
								                   	 	return null;
								                    }
							break;
							
							case CLOSED: 
										 logger.info("Close connection");
										 disconnect(socketChannel, sslEngine);
										 return null;
							
							default:  throw new IllegalStateException("Read failed with invalid status: " + sslEngineResult.getStatus());
						
						}
					}
					// bytesRead may have been updated by reads inside the unwrap loop; a positive
					// last value resets the timeout.
					if (bytesRead > 0)
	                {
	                	startTime = System.currentTimeMillis();
	                }
				} else if(bytesRead < 0) 
				{
					// The stream ended before appData filled. closeInbound complains when no
					// close_notify arrived, which is expected here; the channel is then closed and
					// null returned.
					logger.debug("End of stream");
					try 
					{
						sslEngine.closeInbound();
					}catch(Exception e) {
						logger.warn("This engine was forced to close inbound, without having received the proper SSL/TLS close notification message from the peer, due to end of stream.");
					}
					disconnect(socketChannel, sslEngine);
					return null;
					
				}
				
				long elapsedTime = System.currentTimeMillis() - startTime;
                if (elapsedTime > timeout)
                {
                    break;
                }
			}
			// Callers read frames with absolute gets such as getInt(0) or through array(); rewind
			// also leaves position 0 for relative reads.
			appData.rewind();
		} else {
			
			// Plain TCP: bytes are read straight into appData from index 0 until it is full,
			// repeating while the non-blocking read returns 0, with no timeout; the leftovers
			// returned are the arguments unchanged.
			appData.rewind();
			while (appData.remaining() > 0)
			{
				int bytesRead = socketChannel.read(appData);
				
				if(bytesRead < 0)
				{
					disconnect(socketChannel);
					return null ;
				}
			}
			appData.rewind();
		}
		
		return new Pair<ByteBuffer, ByteBuffer>(peerNetData, peerAppData);
	}
	//trust all certificates
	public static TrustManager[] trustAllCertificates()
	{
		return new TrustManager[] { new X509TrustManager() 
			{
				public X509Certificate[] getAcceptedIssuers()
				{
					return null;
				}
				public void checkClientTrusted(X509Certificate[] certs,
						String authType) {
				}

				public void checkServerTrusted(X509Certificate[] certs,
						String authType) {
				}
			} };
	}
	
	/**
	 * Reads one key from spark-defaults.conf in SPARK_HOME's conf directory using Properties
	 * parsing. Returns null when the key is absent or the file cannot be read. If SPARK_HOME is
	 * unset, the path begins with the text null, the open fails, and null comes back.
	 */
	public static String getConf(String key) {
		String sparkConfFile = System.getenv("SPARK_HOME") + File.separator + "conf" + File.separator + "spark-defaults.conf";
		Properties prop = new Properties();
	    InputStream confFile = null;
	    String value = null;
	  
	    try {
	        confFile = new FileInputStream(sparkConfFile);
	        prop.load(confFile);
	        value = prop.getProperty(key);
		} catch (IOException ex) {
	        ex.printStackTrace();
	    } finally {
	        if (confFile != null) {
	            try {
	                confFile.close();
	            } catch (IOException e) {
	            	logger.error("Exception while closing the file:: " + e.getMessage());
	            }
	        }
	    }
		return value;
	}
	
	/**
	 * Server half of the shared-secret exchange, run by accept after the handshake; its peer is
	 * authenticateDFC. Expects a 4-byte length equal to HASHED_SECRET_SIZE followed by that many
	 * Base64 bytes, then compares the decoded digest with SHA-256 of the local secret. On a match,
	 * it replies with a length-prefixed Base64 SHA-256 of the secret joined to itself. Any
	 * mismatch or early end of stream returns false without replying.
	 */
	public static boolean authenticateDFSWorker(SocketChannel socketChannel, SSLEngine sslEngine) throws Exception 
	{
		// The secret comes from Spark's security manager first and from spark.authenticate.secret
		// in spark-defaults.conf second.
		String secret = SparkEnv.get().securityManager().getSecretKey();
		
		if ( secret == null )
		{
			secret = getConf("spark.authenticate.secret");
			if (secret == null || secret.isEmpty())
			{
				logger.warn("Default secret key is being used, change it immediately and enable spark authentication");
				secret = "changeme";
			}
		}	
			
		
		ByteBuffer intBuff = ByteBuffer.allocate(4);
		Pair<ByteBuffer, ByteBuffer> remainingBuffers = null;
		ByteBuffer			remainingNetBuffer = null;
		ByteBuffer			remainingAppBuffer = null;
		
		logger.info("Starting to read on the socket:: " + socketChannel.getRemoteAddress().toString() + ":: " + socketChannel.getLocalAddress().toString());
		if ( (remainingBuffers = read(socketChannel, sslEngine, intBuff, remainingNetBuffer, remainingAppBuffer)) == null) 
		{
			logger.error(String.format("authenticateDFSWorker:: end of stream reached before finishing the authentication"));
			return false;
		}
		// getInt(0) reads the prefix big-endian, matching putInt on the sender. Example: a 44-byte
		// payload arrives as 00 00 00 2C. Any other size is refused before a buffer is sized from
		// it.
		int payloadSize = intBuff.getInt(0);
		if (payloadSize != HASHED_SECRET_SIZE)
		{
			logger.error(String.format("authenticateDFSWorker:: unexpected hashed secret size %d", payloadSize));
			return false;
		}
		
		ByteBuffer payloadBuff = ByteBuffer.allocate(payloadSize);
		intBuff.clear();
		
		// Leftovers from the length read must feed the payload read, because both frames can
		// arrive in the same TLS record.
		remainingNetBuffer = remainingBuffers.first();
		remainingAppBuffer = remainingBuffers.second();
		
		if ( read(socketChannel, sslEngine, payloadBuff, remainingNetBuffer, remainingAppBuffer) == null ) 
		{
			logger.error(String.format("authenticateDFSWorker:: end of stream reached before finishing the authentication, remote client address: %s", socketChannel.getRemoteAddress().toString()));
			return false;
		}
		// The Base64 text is decoded back to raw digest bytes and turned into a String the same
		// way as the local digest below, so both sides of equals are built alike.
		String hashedSecretFromDFW = new String( Base64.decode(payloadBuff.array()));
		
		//creating hashed secret from the sparkCongig values
		MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
		messageDigest.update( secret.getBytes() );
		//Converting byte[] to string
		String hashedSecret =  new String( messageDigest.digest() );
		
		if (!hashedSecret.equals(hashedSecretFromDFW)) 
		{
			logger.error("authenticateDFSWorker: failed authentication, shared secret is not the same ");
			return false;
		}
		
		// digest() above reset the MessageDigest, so this update starts a new hash over secret +
		// secret alone, making the reply differ from what the client sent.
		String newSecret = secret + secret;
		messageDigest.update(newSecret.getBytes());
		String newHashedSecret = Base64.toBase64String(messageDigest.digest());
		
		// The length is taken from the Base64 bytes, 44 for a SHA-256 digest, which
		// authenticateDFC checks against HASHED_SECRET_SIZE.
		ByteBuffer sizeBuffer = ByteBuffer.allocate(4).putInt(newHashedSecret.getBytes().length);
		write(socketChannel, sslEngine, sizeBuffer);
		ByteBuffer finalPayloadBuffer = ByteBuffer.wrap(newHashedSecret.getBytes());
		write(socketChannel, sslEngine, finalPayloadBuffer);
		
		logger.info("authenticateDFW:: success");
		
		return true;
	}
	
	/**
	 * Client half of the exchange, called by connectWithAuthentication. Sends a length-prefixed
	 * Base64 SHA-256 of the secret, then accepts the server's reply only if it decodes to SHA-256
	 * of the secret joined to itself. Returns false on a wrong length, early end of stream or
	 * mismatch, and the caller then disconnects.
	 */
	public static boolean authenticateDFC(SocketChannel socketChannel, SSLEngine sslEngine) throws Exception 
	{
		
		String secret = SparkEnv.get().securityManager().getSecretKey();
		if ( secret == null )
		{
			secret = getConf("spark.authenticate.secret");
			if (secret == null || secret.isEmpty())
			{
				logger.warn("Default secret key is being used, change it immediately and enable spark authentication");
				secret = "changeme";
			}
		}			
		
		MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
		messageDigest.update( secret.getBytes() );
		// Base64 of the 32-byte digest is 44 characters, the size the server insists on.
		String hashedString =  Base64.toBase64String( messageDigest.digest() );
		
		ByteBuffer sendBuf = ByteBuffer.wrap( hashedString.getBytes() );
		
		ByteBuffer sizeBuffer = ByteBuffer.allocate(4).putInt(hashedString.getBytes().length);
		// Length and payload go out as two writes, each its own TLS record; the server's read
		// joins them through the returned leftovers.
		write(socketChannel, sslEngine, sizeBuffer);
		write(socketChannel, sslEngine, sendBuf);
		
		logger.debug("Waiting for response from DFC");
		Pair<ByteBuffer, ByteBuffer> remainingBuffers = null;
		ByteBuffer			remainingNetBuffer = null;
		ByteBuffer			remainingAppBuffer = null;
		
		ByteBuffer intBuff = ByteBuffer.allocate(4);
		if ( (remainingBuffers = read(socketChannel, sslEngine, intBuff, remainingNetBuffer, remainingAppBuffer)) == null ) 
		{
			logger.error(String.format("authenticateDFC:: end of stream reached before finishing the authentication"));
			return false;
		}
		int payloadSize = intBuff.getInt(0);
		if (payloadSize != HASHED_SECRET_SIZE)
		{
			logger.error(String.format("authenticateDFC:: unexpected hashed secret size %d", payloadSize));
			return false;
		}
		
		ByteBuffer payloadBuff = ByteBuffer.allocate(payloadSize);
		intBuff.clear();
		
		// The length read's leftovers carry any reply bytes that arrived in the same record.
		remainingNetBuffer = remainingBuffers.first();
		remainingAppBuffer = remainingBuffers.second();
		
		if ( read(socketChannel, sslEngine, payloadBuff, remainingNetBuffer, remainingAppBuffer) == null ) 
		{
			logger.error(String.format("authenticateDFC:: end of stream reached before finishing the authentication, remote client address: %s", socketChannel.getRemoteAddress().toString()));
			return false;
		}
		String hashedSecretReceived = new String( Base64.decode(payloadBuff.array()) );
		
		// The earlier digest() reset the MessageDigest, so this hash covers secret + secret alone,
		// the value the server sends.
		String newSecret = secret + secret;
		messageDigest.update(newSecret.getBytes());
		String newHashedSecret = new String(messageDigest.digest());
		if (newHashedSecret.equals(hashedSecretReceived))
		{
			logger.info("authenticateDFC:: success");
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Fetches TLS settings from the provider run by startSSLConfigInfoProviderServer. It connects
	 * with the secret exchange, sends a request frame, reads a length-prefixed Base64 reply,
	 * decodes it, and hands the text to SSLConfig.getInstance. Any exception is caught and logged,
	 * and then no configuration is installed.
	 */
	public static void createSSLConfigInfo(int keyStoreProviderPort, String host, String tlsProtocol)
	{
		String sslConfigFromDFC = null;
		Pair<SocketChannel, SSLEngine> pairSoc = null;
		SSLEngine sslEngine = null;
		SocketChannel clientChannel = null;
		
		logger.debug("createSSLConfigInfo trying to connect to host:: " + host + " :: " + keyStoreProviderPort);
		try {
			pairSoc = connectWithAuthentication(host, keyStoreProviderPort, tlsProtocol);
			
			clientChannel = pairSoc.first();
			sslEngine = pairSoc.second();
			
			ByteBuffer intbuff = ByteBuffer.allocate(4);
			
			// The request body is the bytes of this literal, sent behind a 4-byte length like
			// every frame.
			byte[] payload = "SSLConfig".getBytes();
			int payloadSize = payload.length;
			intbuff.putInt(payloadSize);
			
			ByteBuffer payloadBuff = ByteBuffer.wrap(payload);
			
			// write rewinds intbuff, so the position of 4 left by putInt does not matter.
			write(clientChannel, sslEngine, intbuff);
			write(clientChannel, sslEngine, payloadBuff);
			
			intbuff.clear();
			logger.debug( String.format("createSSLConfigInfo:: waiting to read after Payload size=%d", payloadSize) );
			
			Pair<ByteBuffer, ByteBuffer> remainingBuffers = null;
			// The reply read starts with no leftovers, since authenticateDFC passes none back.
			if ( (remainingBuffers = read(clientChannel, sslEngine, intbuff, null, null)) == null ) 
			{
				logger.error("writePayload:: read failed to get the ack");
			}
			payloadSize = intbuff.getInt(0);
			
			logger.debug(String.format("createSSLConfigInfo:: writePayload:: Received after write payload:: %d", payloadSize));
			intbuff.clear();
			
			logger.info(String.format("createSSLConfigInfo:: Transferred payload size=%d", payloadSize ));
			payloadBuff = ByteBuffer.allocate(payloadSize);
			
			logger.debug("createSSLConfigInfo:: Search results received payload size=" + payloadSize );
			// Leftovers from the length read go into the payload read, because the payload can
			// arrive in the same records.
			if ( read(clientChannel, sslEngine, payloadBuff, remainingBuffers.first(), remainingBuffers.second() ) == null ) 
			{
				logger.error(String.format("End of stream reached, remote client address: %s", clientChannel.getRemoteAddress().toString()));
			}
			// Reverses the provider's Base64 encoding of its JSON text.
			sslConfigFromDFC = new String(  Base64.decode(payloadBuff.array()) );
			disconnect(clientChannel, sslEngine);
			
		} catch (Exception ioe)
		{
			logger.error( String.format("Could not connect to keystore provider reason: %s, will retry to connect", ioe.getMessage()) );
		}
		
		if (sslConfigFromDFC != null)
		{
			// Reached only when the whole exchange produced a reply; the received text is passed
			// to SSLConfig.getInstance.
			SSLConfig.getInstance(sslConfigFromDFC);
		} 
	}
	
	/**
	 * Binds a port between 19000 and 19500, registers it with a new selector, and submits a loop
	 * to executorService that accepts clients through the secret exchange and answers each request
	 * frame with TLS settings. Returns the bound port at once, before any client is served.
	 */
	public static int startSSLConfigInfoProviderServer( String sid, String host, 
													   final DFSExecutorService executorService, 
													   final DFSSearchCoordinator dfc, 
													   final  SearchResultInfoUtils searchResultsInfo ) throws IOException
	{
		final Selector selector = Selector.open();
		Pair<ServerSocketChannel, Integer> socPort = NIOTls.bindWithRetries(host, 19000, 500);
		final ServerSocketChannel serverSocketChannel = socPort.first();
		final int port = socPort.second();
		
		serverSocketChannel.configureBlocking(false);
		
		// A ServerSocketChannel's only valid operation is OP_ACCEPT, so this key reports new
		// connections; accepted channels get their own keys in accept.
		int ops = serverSocketChannel.validOps();
		serverSocketChannel.register(selector, ops, null);
		
		logger.debug(String.format("SSLConfigInfoProviderThread started key store provider on port: %s:%d for search %s", host, port, sid));
		
		executorService.submit(new DFCCallable() {

			@Override
			protected Object runInternal() throws Exception {
					try {
					while (true) 
					{
						// select wakes after the timeout even when nothing happens; zero ready
						// keys just loops again.
						int ready = selector.select(ComputeEngineConstants.NIO_SELECTOR_TIMEOUT_MILLIS);
						if (ready <= 0)
						{ continue; }
						
						Set<SelectionKey> clientKeys = selector.selectedKeys();
						Iterator<SelectionKey> clientKeysIter = clientKeys.iterator();
						
						while (clientKeysIter.hasNext()) 
						{
							SelectionKey clientKey = clientKeysIter.next();
							// The selector never clears its selected set, so without this removal
							// the same key would be handled again on the next pass.
							clientKeysIter.remove();
							
							if (!clientKey.isValid())
							{
								logger.error( String.format("Ignoring channel key since it is not valid: %s", clientKey.toString()) );
								continue;
							}
							
							if (clientKey.isAcceptable())
							{
								// Passing true runs authenticateDFSWorker after the handshake; a
								// client that fails it is closed and never registered, so it can
								// send no requests.
								accept(clientKey, selector, true);
							}
							else if (clientKey.isReadable()) 
							{
								SocketChannel clientSocketChannel = (SocketChannel) clientKey.channel();
								
								logger.info( String.format("SSLConfigInfoProviderThread ****** sender connection accepted from ip: %s %s", clientSocketChannel.getRemoteAddress().toString(), clientSocketChannel.getLocalAddress().toString()) );
								// An attachment exists only when accept ran with TLS on; otherwise
								// sslEngine stays null and read uses plain reads.
								ChannelAttachment attachment = (ChannelAttachment) clientKey.attachment();
								SSLEngine sslEngine = null;
								if (attachment != null )
								{
									sslEngine = attachment.sslEngine;
								}
								
								ByteBuffer intbuff = ByteBuffer.allocate(4);
								ByteBuffer	remainingNetBuffer = null;
								ByteBuffer	remainingAppBuffer = null;
								if (attachment != null )
								{
									remainingNetBuffer = attachment.remainingNetBuffer;
									remainingAppBuffer	= attachment.remainingAppBuffer;
								}
								logger.debug("SSLConfigInfoProviderThread:: about to read");
								Pair<ByteBuffer, ByteBuffer> remainingBuffers = null;
								// read returns null only after closing the channel, and closing
								// cancels the key, so the loop moves on.
								if ( ( remainingBuffers = read(clientSocketChannel, sslEngine, intbuff, remainingNetBuffer, remainingAppBuffer) ) == null ) 
								{
									logger.info( String.format("End of stream reached for sid: %s", sid) );
									continue;
								}
								
								// The attachment keeps read's leftovers between selector wakeups,
								// so already decrypted bytes of the next frame survive after this
								// handler returns.
								if (sslEngine != null && attachment != null )
								{
									if (remainingBuffers != null)
									{
										attachment.remainingNetBuffer = remainingBuffers.first();
										attachment.remainingAppBuffer = remainingBuffers.second();
									}
									else 
									{
										attachment.remainingNetBuffer.clear();
										attachment.remainingAppBuffer.clear();
										attachment.remainingNetBuffer = null;
										attachment.remainingAppBuffer = null;
									}
								}
								// The request length comes from the client as sent and sizes the
								// buffer for the body, which is read in full so the stream sits at
								// the next frame.
								int payloadSize = intbuff.getInt(0);
								
								intbuff.clear();
								ByteBuffer payloadBuff = ByteBuffer.allocate(payloadSize);
								logger.debug("SSLConfigInfoProviderThread:: Search results received payload size=" + payloadSize );
								
								if (attachment != null )
								{
									remainingNetBuffer = attachment.remainingNetBuffer;
									remainingAppBuffer	= attachment.remainingAppBuffer;
								}
								
								// End of stream inside a request is fatal: the DFSException leaves
								// the selector loop, which closes the server channel and leads to
								// runOnFailure.
								if ( (remainingBuffers = read(clientSocketChannel, sslEngine, payloadBuff, remainingNetBuffer, remainingAppBuffer) ) == null ) 
								{
									logger.error( String.format("End of stream reached, sid: %s, remote client address: %s", sid, clientSocketChannel.getRemoteAddress().toString() ));
									throw new DFSException(logger, String.format("Cannot get end of stream here, was expecting the entire payload of size= %d", payloadSize));
								}
								if (sslEngine != null && attachment != null )
								{
									if (remainingBuffers != null)
									{
										attachment.remainingNetBuffer = remainingBuffers.first();
										attachment.remainingAppBuffer = remainingBuffers.second();
									}
									else 
									{
										attachment.remainingNetBuffer.clear();
										attachment.remainingAppBuffer.clear();
										attachment.remainingNetBuffer = null;
										attachment.remainingAppBuffer = null;
									}
								}
								
								// Each reply starts from SSLConfig's JSON for the worker side,
								// adds to_dfw, and puts a newly generated keystore password under
								// server.dfs_security, so every request gets its own password.
								// getJSONObject throws JSONException if those objects are missing,
								// which also ends the loop.
								JSONObject toDFWJson = new JSONObject(SSLConfig.getInstance().getToDFW());
								toDFWJson.put("to_dfw", "true");
								JSONObject dfsSecurityToDFW =  toDFWJson.getJSONObject("server")
										.getJSONObject("dfs_security");
								dfsSecurityToDFW.put("default_dfw_keystore_password", 
										DFSSecurityUtils.generateKeyStorePasswd());
								String sslConfigToDFW = Base64.toBase64String(toDFWJson.toString().getBytes());
								//Sending ack to dfw
								byte[] payload = sslConfigToDFW.getBytes();
								
								// The reply is framed like requests: the length of the Base64
								// bytes, then the bytes.
								intbuff.putInt(payload.length);
								write(clientSocketChannel, sslEngine, intbuff);
								intbuff.clear();
								ByteBuffer payLoadBuffer = ByteBuffer.wrap(payload);
								write(clientSocketChannel, sslEngine, payLoadBuffer);
							}
						}
					}
				} catch (Throwable t)
				{
					// A Throwable is the only way out of the while (true) loop; it is logged and
					// rethrown so the callable's failure path runs.
					logger.error(String.format("This error is fatal, this error should not occur under any circumstances other than dfc shutdown: %s", t));
					throw t;
				}
				finally 
				{
					// The server channel is closed on every exit from the loop.
					serverSocketChannel.close();
					logger.error(String.format("Closing keyStoreInfoProviderThread server socket %s", sid));
				}
			}
			// Wraps any non-DFSException so sendAckError always receives a DFSException, then asks
			// the coordinator to shut down; the possibly wrapped Throwable is returned.
			@Override
			protected Object runOnFailure(Throwable t) throws Exception
			{
				if (!(t instanceof DFSException))
					t = new DFSException(String.format("Error caused while starting SSLConfig info provider server , error cause=%s", t.getMessage() ) );
				
				searchResultsInfo.sendAckError(Thread.currentThread(), t);
				dfc.informMasterDfcShutdown();
				return t;
			}
		});
		
		return port;
	}
	
	/**
	 * Server-side accept for the rdin-rdout link. With TLS on, it uses the DFW keystore and
	 * truststore and requires a client certificate; when isVerifySearchPeerToDFWClientCertificate
	 * is set, it also checks the peer's first certificate. Unlike accept, a failed handshake or
	 * check closes the channel and rethrows, so the error reaches the caller.
	 */
	public static void rdinAccept(SelectionKey selectionKey, Selector selector) throws Exception 
	{
		SocketChannel socketChannel = ((ServerSocketChannel)selectionKey.channel()).accept();
		socketChannel.configureBlocking(false);
		
		SSLConfig sslConfig = SSLConfig.getInstance();
		if(sslConfig.isTlsEnabled())
		{
			logger.info("Requesting a secure rdin-rdout connection");
			SSLContext sslContext = SSLContext.getInstance(sslConfig.getTlsProtocol());
			
			try 
			{ 
				sslContext.init( 
								 getKeyManagers(sslConfig.getDFWKeystorePath(), sslConfig.getDFWKeystorePassword(), sslConfig.getDFWKeyPassword()),
								 getTrusManagers(sslConfig.getDFWTruststorePath(), sslConfig.getDFWTruststorePassword()), 
								 new SecureRandom()
								);
			} catch (Exception e)
			{ 
				if (!(e instanceof DFSException)) 
					logger.error("SSLContext Failed. Please check the provided keystore, truststore, and corresponding password.");
				throw e;
			}
			
			SSLEngine sslEngine = sslContext.createSSLEngine();
			sslEngine.setUseClientMode(false);
			
			sslEngine.setNeedClientAuth(true);
			
			sslEngine.beginHandshake();
		
			try 
			{
				handleHandShake(socketChannel, sslEngine);
				
				if(sslConfig.isVerifySearchPeerToDFWClientCertificate())
				{
					logger.info("Check certificate common name and alternative name");
	                SSLSession sslSession = sslEngine.getSession();
	                Certificate[] certificates = sslSession.getPeerCertificates();
	                // getPeerCertificates lists the peer's own certificate first. It passes if
	                // DFSSecurityUtils.isCertificateInKeyStore finds it in the DFW keystore;
	                // otherwise checkX509CommonAlternativeNames must succeed.
	                if(certificates[0] instanceof X509Certificate){
	                     //Check keystore for client certificate
	                    if ( DFSSecurityUtils.isCertificateInKeyStore(sslConfig.getDFWKeystorePath(),
	                                                            sslConfig.getDFWKeystorePassword(),
	                                                            (X509Certificate)certificates[0]
	                                                            )
	                    ){
	                        logger.info("Rdin accept certificate validation was successful"); 
	                    }else if (!DFSSecurityUtils.checkX509CommonAlternativeNames( (X509Certificate) certificates[0], SSLConfig.getInstance()))
	                    {
	                        logger.error("Common and Alternative name check failed");
	                        disconnect(socketChannel, sslEngine);
	                        throw new DFSException("Rdout to DFW TLS certificate common name and alternative check failed");
	                    }
	                }
				}
				logger.info("Rdin accept Handshake was successful");
				logger.info( String.format("Sender connection accepted from ip: %s", socketChannel.getRemoteAddress().toString() ) );
			
				ChannelAttachment attachment = new ChannelAttachment(sslEngine);
				socketChannel.register(selector, SelectionKey.OP_READ, attachment);
			} 
			catch (Exception ex) 
			{
				socketChannel.close();
				logger.error("rdinAccept Failed handshake:: " + ex.getMessage() );
				// Only this channel is closed; the rethrown exception leaves the caller to decide
				// whether its server keeps running.
				throw ex;
			}
		} else 
		{
			// No attachment without TLS, as in accept, so readers take a null engine and read
			// plainly.
			socketChannel.register(selector, SelectionKey.OP_READ);
		}
	}
}
