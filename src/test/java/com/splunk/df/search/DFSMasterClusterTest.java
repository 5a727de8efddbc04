/*
 * Starts a Spark standalone master and one worker once for the class through bin/dfs-cluster.sh
 * and waits until the worker registers. Each test then starts a DFS master (MasterProcess) and
 * drives it over its socket protocol. A ServerSocket plays the coordinator's control port:
 * register sends DFS_NEW_REQUEST, waits for the spark-submit, then reports the sid RUNNING with
 * that port and reads the request's reply. The tests cover launch arguments, slot limits, port
 * updates, cancel and shutdown.
 */
package com.splunk.df.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The master's jobs around coordinators, against a real Spark standalone master and worker started
 * by bin/dfs-cluster.sh. The test plays the coordinator: it listens on a port and reports RUNNING.
 */
public class DFSMasterClusterTest {
  static Path clusterDir;
  static Map<String, String> clusterEnv;
  /**
   * The master's RPC and web UI ports are picked free before the cluster starts and handed to the
   * script through its environment.
   */
  static int rpcPort, webPort;

  static String request(String sid, int dfcSlots, int dfwSlots, boolean dfwSlotsEnabled, int webUiPort) {
    // Only the slot settings vary between calls. The refusals "limit=1" and "limit=0" are read off
    // requests sent with dfc_num_slots 1 and with dfw_num_slots 0 enabled.
    JSONObject dfs = new JSONObject().put("dfc_control_port", 17100).put("dfc_num_slots", dfcSlots).put("dfw_num_slots", dfwSlots)
        .put("dfw_num_slots_enabled", dfwSlotsEnabled).put("dfs_max_reduce_partition_size", 150000)
        .put("dfw_receiving_data_port", 17500).put("dfw_receiving_data_port_count", 100);
    // Points the DFS master at the Spark web UI port the caller passes; a port nobody listens on
    // makes the request fail.
    JSONObject server = new JSONObject().put("spark_master_host", "127.0.0.1").put("spark_master_webui_port", webUiPort)
        .put("spark_master_connect_timeout", 5);
    return new JSONObject().put("sid", sid).put("splunkVersion", "7.3.0").put("SplunkServerName", "sh1")
        .put("splunkConf", new JSONObject().put("limits", new JSONObject().put("dfs", dfs)).put("server", server)).toString();
  }

  private static void cluster(String action) throws Exception {
    ProcessBuilder pb = new ProcessBuilder("bin/dfs-cluster.sh", action).inheritIO();
    pb.environment().putAll(clusterEnv);
    assertEquals(0, pb.start().waitFor());
  }

  @BeforeClass
  public static void startCluster() throws Exception {
    clusterDir = Files.createTempDirectory("dfs-cluster");
    rpcPort = MasterProcess.freePort();
    webPort = MasterProcess.freePort();
    clusterEnv = Map.of("SPARK_MASTER_PORT", "" + rpcPort, "SPARK_MASTER_WEBUI_PORT", "" + webPort,
        "SPARK_WORKER_WEBUI_PORT", "" + MasterProcess.freePort(), "DFS_CLUSTER_DIR", clusterDir.toString(),
        "DFS_CLASSPATH", System.getProperty("java.class.path"));
    cluster("start");
    // Polls the master's /json page every 200 ms for up to 90 s until it lists one alive worker.
    // Connection errors while the UI is still coming up are ignored.
    long end = System.currentTimeMillis() + 90000;
    while (System.currentTimeMillis() < end) {
      try (BufferedReader r = new BufferedReader(new InputStreamReader(new URL("http://127.0.0.1:" + webPort + "/json").openStream()))) {
        if (new JSONObject(r.lines().reduce("", String::concat)).getInt("aliveworkers") == 1) {
          return;
        }
      } catch (Exception notYet) {
      }
      Thread.sleep(200);
    }
    throw new IllegalStateException("Spark worker did not register");
  }

  @AfterClass
  public static void stopCluster() throws Exception {
    cluster("stop");
    MasterProcess.delete(clusterDir);
  }

  /** Sends DFS_NEW_REQUEST for sid and, once spark-submit ran, reports RUNNING on dfc's port; returns the reply. */
  static String register(MasterProcess m, String sid, ServerSocket dfc, int dfcSlots) throws Exception {
    // The sid's dispatch folder must exist first; without it the start fails, as the failed-start
    // test shows.
    Files.createDirectories(m.home.resolve("var/run/splunk/dispatch").resolve(sid));
    // Launch count before the request, so the loop can tell when this sid's spark-submit has been
    // recorded.
    int launches = m.submitArgs().size();
    try (Socket s = m.open("DFS_NEW_REQUEST," + request(sid, dfcSlots, 1, false, webPort))) {
      long end = System.currentTimeMillis() + 20000;
      while (m.submitArgs().size() == launches && System.currentTimeMillis() < end) {
        Thread.sleep(20);
      }
      // State 1 with the fake coordinator's port, sent with a 1 ms wait because the master answers
      // updates by closing the connection; the ACK is then read from the still open request
      // socket.
      m.send("DFS_SEARCH_COORDINATOR_UPDATE," + sid + ",1," + sid + "," + dfc.getLocalPort(), 1);
      return MasterProcess.reply(s, 20000);
    }
  }

  static String received(ServerSocket dfc) throws Exception {
    // Waits at most 10 s for the master to connect, then returns the first line it sends.
    dfc.setSoTimeout(10000);
    try (Socket s = dfc.accept()) {
      return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
    }
  }

  @Test
  public void newRequestSizesAndLaunchesTheCoordinatorThenEnforcesTheSlotLimit() throws Exception {
    try (MasterProcess m = new MasterProcess(); ServerSocket dfc = new ServerSocket(0)) {
      assertEquals("ACK", m.send(DFSMasterTest.SPARK_SECURITY, 10000));
      assertEquals("ACK,127.0.0.1:" + dfc.getLocalPort(), register(m, "s1", dfc, 1));
      List<String> args = m.submitArgs();
      assertEquals("spark://127.0.0.1:" + rpcPort, args.get(args.indexOf("--master") + 1));
      // The request with one coordinator slot and one worker slot is expected to launch with 2
      // executor cores and a 2-core cap.
      assertTrue(args.contains("spark.executor.cores=2") && args.contains("spark.cores.max=2"));
      // The last two arguments are the application jar and the args file, whose dfcTitle joins a
      // fixed prefix, the search head name and the sid.
      assertTrue(args.get(args.size() - 2).endsWith("bin/jars/dfs-0.0.1.jar"));
      String argsFile = new String(Files.readAllBytes(Path.of(args.get(args.size() - 1))));
      assertTrue(argsFile.contains("dfcTitle:\"DATA_FABRIC_1.0.0_sh1_s1\""));
      // a repeated request for a running sid is answered at once
      assertEquals("ACK,127.0.0.1:" + dfc.getLocalPort(), m.send("DFS_NEW_REQUEST," + request("s1", 1, 1, false, webPort), 10000));
      // s1 already holds the single slot, so s2 is refused with limit=1; s3, sent with
      // dfw_num_slots 0 enabled, is refused with limit=0.
      assertTrue(m.send("DFS_NEW_REQUEST," + request("s2", 1, 1, false, webPort), 10000).endsWith("limit for search head. limit=1"));
      assertTrue(m.send("DFS_NEW_REQUEST," + request("s3", 5, 0, true, webPort), 10000).endsWith("maximum number for cluster (or) searchhead. limit=0"));
    }
  }

  @Test
  public void coordinatorUpdateMovesThePortAndShutdownRemovesIt() throws Exception {
    try (MasterProcess m = new MasterProcess(); ServerSocket dfc = new ServerSocket(0); ServerSocket moved = new ServerSocket(0)) {
      assertEquals("ACK", m.send(DFSMasterTest.SPARK_SECURITY, 10000));
      register(m, "s1", dfc, 1);
      m.send("DFS_SEARCH_COORDINATOR_UPDATE,s1,1,s1," + moved.getLocalPort(), 1);
      // The update gets no reply, so the test waits before checking that the ACK now names the
      // moved port.
      Thread.sleep(300);
      assertEquals("ACK,127.0.0.1:" + moved.getLocalPort(), m.send("DFS_NEW_REQUEST," + request("s1", 1, 1, false, webPort), 10000));
      // State 3 removes the sid, so a later cancel finds no running coordinator.
      m.send("DFS_SEARCH_COORDINATOR_UPDATE,s1,3,s1," + moved.getLocalPort(), 1);
      Thread.sleep(300);
      assertEquals("ACK_FAIL,no running DFC for sid=s1", m.send("DFS_CANCEL_SEARCH,s1", 10000));
    }
  }

  @Test
  public void cancelSearchStopsTheRegisteredCoordinator() throws Exception {
    try (MasterProcess m = new MasterProcess(); ServerSocket dfc = new ServerSocket(0)) {
      assertEquals("ACK", m.send(DFSMasterTest.SPARK_SECURITY, 10000));
      register(m, "s1", dfc, 1);
      assertEquals("ACK", m.send("DFS_CANCEL_SEARCH,s1", 10000));
      // Cancel reaches the coordinator as a forced shutdown on its control port.
      assertEquals("DFS_SHUTDOWN,FORCED", received(dfc));
      assertEquals("ACK_FAIL,no running DFC for sid=s2", m.send("DFS_CANCEL_SEARCH,s2", 10000));
      dfc.close();
      // With the fake port closed, the next cancel cannot connect.
      assertTrue(m.send("DFS_CANCEL_SEARCH,s1", 10000).startsWith("ACK_FAIL,could not reach DFC of sid=s1"));
    }
  }

  /**
   * Two new sids racing for the last slot: one is refused. A start that fails (no dispatch folder
   * for its args file) is reported once and not tried again.
   */
  @Test
  public void newIdsRacingForTheLastSlotAndAFailedStart() throws Exception {
    try (MasterProcess m = new MasterProcess()) {
      assertEquals("ACK", m.send(DFSMasterTest.SPARK_SECURITY, 10000));
      try (Socket failed = m.open("DFS_NEW_REQUEST," + request("s0", 1, 1, false, webPort))) {
        // Reads up to two replies to show the failure is reported only once.
        List<String> replies = MasterProcess.replies(failed, 2, 5000);
        assertEquals(replies.toString(), 1, replies.size());
        assertTrue(replies.get(0).startsWith("ACK_FAIL,Error occurred while trying to start Data Fabric Coordinator."));
      }
      Files.createDirectories(m.home.resolve("var/run/splunk/dispatch/s1"));
      Files.createDirectories(m.home.resolve("var/run/splunk/dispatch/s2"));
      // Both requests are opened before either reply is read, so they compete for the one slot and
      // at least one refusal must appear.
      try (Socket a = m.open("DFS_NEW_REQUEST," + request("s1", 1, 1, false, webPort));
          Socket b = m.open("DFS_NEW_REQUEST," + request("s2", 1, 1, false, webPort))) {
        String both = MasterProcess.reply(a, 5000) + " / " + MasterProcess.reply(b, 5000);
        assertTrue(both, both.contains("limit for search head. limit=1"));
      }
    }
  }

  /** ALL also tells every registered coordinator, while one still starting (port -1) is skipped. */
  @Test
  public void shutdownAllStopsCoordinatorsAndThePool() throws Exception {
    try (MasterProcess m = new MasterProcess(); ServerSocket dfc = new ServerSocket(0)) {
      assertEquals("ACK", m.send(DFSMasterTest.SPARK_SECURITY, 10000));
      register(m, "s1", dfc, 2);
      Files.createDirectories(m.home.resolve("var/run/splunk/dispatch/s2"));
      try (Socket starting = m.open("DFS_NEW_REQUEST," + request("s2", 2, 1, false, webPort))) {
        // Two recorded --master flags mean s2's spark-submit ran. s2 never reports RUNNING, so it
        // is still starting.
        while (m.submitArgs().stream().filter(a -> a.equals("--master")).count() < 2) {
          Thread.sleep(20);
        }
        assertNull(m.send("DFS_SHUTDOWN," + ShutdownType.ALL.ordinal(), 500));
        assertEquals("DFS_SHUTDOWN,ALL", received(dfc));
        // After ALL the pool rejects new work, so cancel fails with the executor's rejection.
        assertTrue(m.send("DFS_CANCEL_SEARCH,s1", 10000).startsWith("ACK_FAIL,java.util.concurrent.RejectedExecutionException"));
      }
    }
  }
}
