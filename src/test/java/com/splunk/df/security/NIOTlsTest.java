/*
 * Tests the coordinator's TLS server side through NIOTls. Each test opens a non-blocking listener
 * on a free loopback port and registers it with a selector for accepts. It waits in select() until
 * a client is pending, then calls NIOTls.accept. After that, the accepted peer's channel and
 * SSLEngine are found again among the selector's keys and the key's attachment. NIOTls gets no
 * configuration from the tests; the only TLS settings they supply are those that stores() hands to
 * SSLConfig.getInstance before any test runs.
 */
package com.splunk.df.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

import com.splunk.df.search.compute.sdk.Pair;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The coordinator's TLS server side: accepting clients and reading from them. */
public class NIOTlsTest {
  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();

  /** One JKS (key entry CN=dfc) serves as key store and trust store of both ends. */
  @BeforeClass
  public static void stores() throws Exception {
    // keytool comes from the running JDK (java.home/bin). It makes a one-day EC key pair with the
    // same password for store and key, so the one file can be named as key store and trust store
    // of both ends.
    Path ks = tmp.newFolder().toPath().resolve("dfc.jks");
    Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
        "-keystore", ks.toString(), "-storetype", "JKS", "-storepass", "pw123456", "-keypass", "pw123456", "-alias", "dfc",
        "-dname", "CN=dfc", "-keyalg", "EC", "-validity", "1").redirectErrorStream(true).start();
    // Merging stderr into stdout makes keytool's own message the assertion text when its exit code
    // is not 0.
    assertEquals(new String(p.getInputStream().readAllBytes()), 0, p.waitFor());
    JSONObject sec = new JSONObject().put("tls_enabled", true).put("dfs_keystore_path", ks.toString())
        .put("dfs_truststore_path", ks.toString()).put("dfs_keystore_password", "pw123456")
        .put("dfs_key_password", "pw123456").put("dfs_truststore_password", "pw123456");
    // The settings sit under server.dfs_security, the shape SSLConfigTest also feeds in. The
    // returned instance is dropped because SSLConfig keeps it and hands it out from getInstance().
    SSLConfig.getInstance(new JSONObject().put("server", new JSONObject().put("dfs_security", sec)).toString());
  }

  static SelectionKey listen(Selector selector) throws IOException {
    // Port 0 lets the system choose a free port; port(key) reads back the one that was bound.
    ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
    // The standard NIO rule is that a channel must be non-blocking before register, or register
    // throws IllegalBlockingModeException.
    server.configureBlocking(false);
    return server.register(selector, SelectionKey.OP_ACCEPT);
  }

  static int port(SelectionKey key) throws IOException {
    return ((InetSocketAddress) ((ServerSocketChannel) key.channel()).getLocalAddress()).getPort();
  }

  /** A client that is no TLS client is turned away, and the server socket stays open for the next one. */
  @Test(timeout = 60000)
  public void clientFailingTheHandshakeIsClosedAndServerKeepsAccepting() throws Exception {
    try (Selector selector = Selector.open()) {
      SelectionKey key = listen(selector);
      try (Socket plain = new Socket("127.0.0.1", port(key))) {
        // The client sends plain text, not a TLS handshake record, so the handshake inside accept
        // cannot succeed.
        plain.getOutputStream().write("hello\n".getBytes());
        selector.select();
        NIOTls.accept(key, selector, true);
        // A read of -1 shows that the server side closed the accepted connection.
        assertEquals(-1, plain.getInputStream().read());
      }
      // The listening channel must still be open after a failed handshake, so later clients can
      // still be accepted.
      assertTrue(key.channel().isOpen());
      key.channel().close();
    }
  }

  /**
   * A client that writes a plain line after the handshake and closes ends the read with the TLS error, whether the line
   * comes in a fresh read or is left over from the read before.
   */
  @Test(timeout = 60000)
  public void readEndsWhenThePeerFailsTheSessionAndCloses() throws Exception {
    // With leftOver false, the client's plain line is the first thing the server reads after the
    // handshake. With true, an encrypted int 7 goes first, and the plain line can then arrive in
    // the same socket read and stay behind in the buffers that read returns.
    for (boolean leftOver : new boolean[] {false, true}) {
      try (Selector selector = Selector.open()) {
        SelectionKey key = listen(selector);
        Thread client = new Thread(() -> {
          try {
            Pair<SocketChannel, SSLEngine> c = NIOTls.connect("127.0.0.1", port(key));
            if (leftOver) {
              NIOTls.write(c.first(), c.second(), ByteBuffer.allocate(4).putInt(7));
            }
            // Writing straight to the channel skips the SSLEngine, so the server receives bytes
            // that are not a TLS record.
            c.first().write(ByteBuffer.wrap("hello\n".getBytes()));
            c.first().close();
          } catch (Exception e) {
            throw new IllegalStateException(e);
          }
        });
        client.start();
        selector.select();
        NIOTls.accept(key, selector, false);
        // Joining before the server reads puts every client byte and the close on the socket
        // first, so in the leftOver case both writes can come in one read.
        client.join();
        // accept registers the new connection on the same selector, so the only key other than the
        // listener's is the peer.
        SelectionKey peer = selector.keys().stream().filter(k -> k != key).findFirst().get();
        SocketChannel channel = (SocketChannel) peer.channel();
        SSLEngine engine = ((NIOTls.ChannelAttachment) peer.attachment()).sslEngine;
        ByteBuffer buff = ByteBuffer.allocate(4);
        try {
          // A pair of nulls stands for "nothing left over"; read returns the pair to pass to the
          // next read.
          Pair<ByteBuffer, ByteBuffer> rest = new Pair<>(null, null);
          if (leftOver) {
            rest = NIOTls.read(channel, engine, buff, null, null);
            // getInt(0) is an absolute read, so it does not depend on where read left the buffer's
            // position.
            assertEquals(7, buff.getInt(0));
            buff.clear();
          }
          NIOTls.read(channel, engine, buff, rest.first(), rest.second());
          // assertFalse with true always fails, so reaching this line means read returned instead
          // of throwing.
          assertFalse("read returned after a failed session", true);
        } catch (SSLException expected) {
          // read must close the channel as well as throw.
          assertFalse(channel.isOpen());
        }
        key.channel().close();
      }
    }
  }
}
