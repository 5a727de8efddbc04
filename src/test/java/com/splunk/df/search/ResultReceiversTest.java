/*
 * Tests three process-wide receivers over loopback sockets. DFSEventReceiverManager takes
 * federated row chunks, NIOSearchResultsReceiverManager takes length-prefixed peer chunks, and
 * SearchResultsReceiverStreaming takes rows that dataset partitions push to the coordinator.
 * Senders write DFSChunkToDispatch payloads by hand, some cut short or reset. Each test checks
 * that the reader gets the rows, a null or a RuntimeException within a 30 s timeout. Every test
 * uses its own sid, and the group prefix plus number in each name fixes the run order.
 */
package com.splunk.df.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.MapPartitioner;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.SearchResultsReceiverStreaming;
import com.splunk.df.security.SSLConfig;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The receivers of result streams (peer rows, federated rows, rows to the coordinator) on loopback ports. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the receivers are process-wide: a failed stream stays failed
public class ResultReceiversTest {
  private static final SearchResult.FieldMeta F = SearchResult.FieldMeta.newFieldMeta("f");
  /**
   * These are singletons shared by every test in the JVM.
   */
  private static final NIOSearchResultsReceiverManager NIO = NIOSearchResultsReceiverManager.getInstance();
  private static final DFSEventReceiverManager EVENTS = DFSEventReceiverManager.getInstance();

  @BeforeClass
  public static void tlsOff() { // another test in this JVM may have turned TLS on
    // The tests below connect with plain sockets and expect this empty dfs_security section to be
    // in effect.
    SSLConfig.getInstance("{\"server\":{\"dfs_security\":{}}}");
  }

  /**
   * A federated chunk: header line, newline, then rows. last sets the finished flag.
   */
  private static byte[] chunk(String sid, String rows, boolean last) {
    DFSChunkToDispatch d = new DFSChunkToDispatch(sid, rows, last);
    return (d.getHeader() + "\n" + d.getSrSet()).getBytes(StandardCharsets.UTF_8);
  }

  /**
   * A 4-byte big-endian length (ByteBuffer's default order), which the NIO tests send before a
   * chunk.
   */
  private static byte[] size(int n) {
    return ByteBuffer.allocate(4).putInt(n).array();
  }

  /**
   * Writes each part in turn, then closes the socket, which ends the stream on the receiving side.
   */
  private static void send(String host, int port, byte[]... parts) throws IOException {
    try (Socket s = new Socket(host, port)) {
      for (byte[] p : parts)
        s.getOutputStream().write(p);
    }
  }

  /** Started without the optional tuning params. */
  private static SearchResult nioReceiver() {
    // The returned SearchResult holds the host and port to send to, under DFC_RECEIVER_HOST and
    // DFC_RECEIVER_PORT.
    return NIO.getReceiverPort(31600, 20, 0, null, null, false, 1, new HashMap<String, Integer>());
  }

  /**
   * A single remote search to wait for, named by sid.
   */
  private static RemoteSearchInfo[] sid(String sid) {
    return new RemoteSearchInfo[] {new RemoteSearchInfo(sid, 1)};
  }

  @Test(timeout = 30000)
  public void events1ReadWithMoreListenersThanPoolThreads() throws Exception {
    // Registers idle listeners, twice the processor count, that never receive data, before the one
    // that matters. The s4 row must still arrive within the test timeout.
    for (int i = 0; i < Runtime.getRuntime().availableProcessors() * 2; i++)
      EVENTS.addListener("idle" + i, 1, 31650);
    // addListener returns the port it bound, and the chunk is sent there.
    int port = EVENTS.addListener("s4", 1, 31650);
    send("127.0.0.1", port, chunk("s4", "f\r\nv\r\n", true));
    assertEquals("v", EVENTS.getNextSearchResult("s4").getFieldValue(F).toString());
  }

  @Test(timeout = 30000, expected = RuntimeException.class)
  public void events2FailWhenASenderBreaksOff() throws Exception {
    int port = EVENTS.addListener("s40", 1, 31650);
    // The header promises 50 bytes of SRI, but only 5 follow before the socket closes. The next
    // read for s40 must throw.
    send("127.0.0.1", port, "sri_len=50,srs_len=0\nshort".getBytes(StandardCharsets.UTF_8));
    EVENTS.getNextSearchResult("s40");
  }

  @Test(timeout = 30000)
  public void events3FailPastTheLastPort() throws Exception {
    // lastBoundPort is a private static field. It is set to 65535 and restored in the finally
    // block, since later listeners in this JVM bind from it.
    Field last = DFSEventReceiverManager.class.getDeclaredField("lastBoundPort");
    last.setAccessible(true);
    Object saved = last.get(null);
    last.set(null, 65535); // a long-running process has bound ports up to the last one
    try {
      // The next port would be above 65535, the highest TCP port, so adding a listener must throw.
      EVENTS.addListener("s57", 1, 31650);
      fail("bound a port past 65535");
    } catch (RuntimeException expected) {
      // expected
    } finally {
      last.set(null, saved);
    }
  }

  @Test(timeout = 30000)
  public void nio1WaitEndsAtTheTimeoutWithoutAbort() {
    nioReceiver();
    // No data arrives for sid "idle". After 200 ms the call returns null instead of throwing.
    assertNull(NIO.getNextSearchResultChunk(sid("idle"), true, 200, false));
  }

  @Test(timeout = 30000)
  public void nio2ReadsOnAfterAPeerThatAnnouncedMoreThanTheHeap() throws Exception {
    SearchResult hp = nioReceiver();
    String host = hp.getFieldValue(DFSSearchConstants.DFC_RECEIVER_HOST).toString();
    int port = Integer.parseInt(hp.getFieldValue(DFSSearchConstants.DFC_RECEIVER_PORT).toString());
    // Announces Integer.MAX_VALUE bytes, 2,147,483,647, and sends none of them. The receiver must
    // still accept the next connection.
    send(host, port, size(Integer.MAX_VALUE)); // then hangs up
    byte[] c = chunk("s3", "f\r\nv\r\n", true);
    // A well-formed frame: the chunk's byte length, then the chunk.
    send(host, port, size(c.length), c);
    // Waits up to 20 s, within the 30 s test timeout.
    assertEquals("v", NIO.getNextSearchResultChunk(sid("s3"), true, 20000, true).next().getFieldValue(F).toString());
  }

  @Test(timeout = 30000)
  public void nio3ConnectionBrokenMidChunkFailsTheSearch() throws Exception {
    SearchResult hp = nioReceiver();
    Socket s = new Socket(hp.getFieldValue(DFSSearchConstants.DFC_RECEIVER_HOST).toString(),
        Integer.parseInt(hp.getFieldValue(DFSSearchConstants.DFC_RECEIVER_PORT).toString()));
    OutputStream out = s.getOutputStream();
    // Announces 100 bytes but sends only 10.
    out.write(size(100));
    out.write(new byte[10]);
    out.flush();
    s.setSoLinger(true, 0); // the connection is reset, not closed
    s.close();
    try {
      // s59 never sent anything, yet waiting for it fails: the broken connection fails the search
      // as a whole.
      NIO.getNextSearchResultChunk(sid("s59"), true, 5000, true);
      fail("no failure");
    } catch (RuntimeException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("remote search failed"));
    }
  }

  /** Two partitions of one row each; count() runs them in turn, the second after a pause, or fails as a whole. */
  private static DistributedDataset dataset(long pauseMillis, RuntimeException jobFailure) {
    // Keeps the partitioner passed to transform so that count() can push rows through it.
    MapPartitioner[] mp = new MapPartitioner[1];
    return (DistributedDataset) Proxy.newProxyInstance(DistributedDataset.class.getClassLoader(),
        new Class<?>[] {DistributedDataset.class}, (proxy, m, args) -> {
          // partitions, ordered, transform and count are answered; any other method returns its
          // own name as its value.
          switch (m.getName()) {
            case "partitions":
              return 2;
            case "ordered":
              return false;
            case "transform":
              mp[0] = (MapPartitioner) args[0];
              return proxy;
            case "count":
              // The failure is thrown before any partition runs, so no rows are sent.
              if (jobFailure != null)
                throw jobFailure;
              for (int p = 0; p < 2; p++) {
                // Partition 0 runs at once and partition 1 after pauseMillis; they send the single
                // rows v0 and v1.
                Thread.sleep(p * pauseMillis);
                mp[0].mapPartitions(p, Collections.singletonList(SearchResultFactory.getInstance()
                    .createSearchResult(new SearchResult.FieldMeta[] {F}, new Object[] {"v" + p})).iterator());
              }
              // Reports two rows, one per partition.
              return 2L;
            default:
              return m.getName();
          }
        });
  }

  @Test(timeout = 30000)
  public void streaming1ReaderGetsTheTransferFailure() throws Exception {
    // The failure thrown by count() must reach the reader: the first hasNext throws with "executor
    // lost" in its message.
    SearchResultsReceiverStreaming srr = new SearchResultsReceiverStreaming("s31", 31700, 20,
        dataset(0, new IllegalStateException("executor lost")), Long.MAX_VALUE, "127.0.0.1");
    try {
      srr.hasNext();
      fail("no failure");
    } catch (RuntimeException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("executor lost"));
    } finally {
      // The receiver is closed in the finally block, so it is released even when an assertion
      // fails.
      srr.close();
    }
  }

  @Test(timeout = 30000)
  public void streaming2ClosesBeforeAllPartitionsWereSent() throws Exception {
    // The 3 s pause before partition 1 leaves time for the reader to take v0 and close while
    // partition 1 is still waiting.
    SearchResultsReceiverStreaming srr = new SearchResultsReceiverStreaming("s15", 31700, 20, dataset(3000, null),
        Long.MAX_VALUE, "127.0.0.1");
    assertTrue(srr.hasNext());
    assertEquals("v0", srr.next().getFieldValue(F).toString());
    srr.close(); // the reader stops early: the second partition finds no receiver
  }
}
