/*
 * Tests of the DFS master that need no compute cluster. Most share one master started for the
 * class. The shutdown test starts its own master for each shutdown type, because a shutdown leaves
 * the pool stopped. Each test sends a protocol line and checks the reply, the files written or the
 * log.
 */
package com.splunk.df.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.splunk.df.security.SSLConfig;
import com.splunk.df.security.TestCerts;

import java.io.FileInputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The master's jobs that need no compute cluster, each against a master started by bin/dfs-master.sh. */
public class DFSMasterTest {
  /**
   * A bootstrap that turns on use_spark_security_configs with no certificate files. It is
   * accepted, and tests send it before requests that start coordinators.
   */
  static final String SPARK_SECURITY = "DFS_SECURITY_BOOTSTRAP_REQ,{\"server\":{\"dfs_security\":{\"use_spark_security_configs\":true}}}";

  static MasterProcess m;

  /** Started, m has logged through etc/log-dfs.cfg that it listens on 127.0.0.1. */
  @BeforeClass
  public static void startMaster() throws Exception {
    m = new MasterProcess();
  }

  @AfterClass
  public static void stopMaster() throws Exception {
    m.close();
  }

  @Test
  public void wrongArgumentCountPrintsUsage() throws Exception {
    // Launched through m.start(), the master is expected to exit with 1 and write its usage to
    // master.err.
    assertEquals(1, m.start().waitFor());
    assertTrue(new String(Files.readAllBytes(m.home.resolve("master.err"))).contains("Usage: DFSMaster port"));
  }

  @Test
  public void securityBootstrapWritesDefaultStoresFromPems() throws Exception {
    Path d = Files.createDirectories(m.home.resolve("etc/auth"));
    // The store file names checked below match the default keystore and truststore names in
    // DFSSecurityConstants.
    JSONObject sec = TestCerts.defaultCertificates(d);
    String conf = new JSONObject().put("server", new JSONObject().put("dfs_security", sec)).toString();

    assertEquals("ACK", m.send("DFS_SECURITY_BOOTSTRAP_REQ," + conf, 10000));
    char[] pw = TestCerts.storePassword();
    KeyStore ks = KeyStore.getInstance("JKS");
    ks.load(new FileInputStream(d.resolve("dfs_keystore.jks").toFile()), pw);
    // The server entry holds a two-certificate chain and a key opened with the same store
    // password.
    assertEquals(2, ks.getCertificateChain("server").length);
    assertTrue(ks.getKey("server", pw) != null);
    KeyStore ts = KeyStore.getInstance("JKS");
    ts.load(new FileInputStream(d.resolve("dfs_truststore.jks").toFile()), pw);
    assertTrue(ts.isCertificateEntry("dfs-server") && ts.isCertificateEntry("test-ca"));

    // unusable configurations
    assertEquals("ACK_FAIL", m.send("DFS_SECURITY_BOOTSTRAP_REQ," + conf.replace("kpw", "wrong"), 10000));
    // A missing certificate file, a config without dfs_security, and a TLS protocol the JVM lacks
    // (SSLConfig's constructor throws) each fail the bootstrap.
    assertEquals("ACK_FAIL", m.send("DFS_SECURITY_BOOTSTRAP_REQ," + conf.replace("srv.pem", "missing.pem"), 10000));
    assertEquals("ACK_FAIL", m.send("DFS_SECURITY_BOOTSTRAP_REQ,{\"server\":{}}", 10000));
    assertEquals("ACK_FAIL", m.send("DFS_SECURITY_BOOTSTRAP_REQ,{\"server\":{\"dfs_security\":{\"use_spark_security_configs\":true,"
        + "\"tls_enabled\":true,\"tls_protocol\":\"NoSuchTLS\"}}}", 10000));
  }

  @Test
  public void sslConfigRequestAnswersTheServerConf() throws Exception {
    String conf = "{\"server\":{\"dfs_security\":{\"use_spark_security_configs\":true,\"tls_enabled\":true,\"tls_protocol\":\"TLSv1.3\"}}}";
    assertEquals("ACK", m.send("DFS_SECURITY_BOOTSTRAP_REQ," + conf, 10000));
    String reply = m.send("DFS_SSL_CONFIG_REQ", 10000);
    // The reply is the bootstrap JSON on one line, as getServerConf gives it, so normalized JSON
    // compares equal.
    assertEquals(new JSONObject(conf).toString(), reply);
    // Parsing the reply replaces this JVM's SSLConfig instance.
    SSLConfig c = SSLConfig.getInstance(reply);
    assertTrue(c.isTlsEnabled() && c.isUseSparkSecurityConfigs());
    assertEquals("TLSv1.3", c.getTlsProtocol());
  }

  /** REGULAR and FORCED stop the pool: requests it serves fail; the listener still answers. */
  @Test
  public void shutdownRegularAndForcedStopThePool() throws Exception {
    for (ShutdownType type : new ShutdownType[] {ShutdownType.REGULAR, ShutdownType.FORCED}) {
      try (MasterProcess own = new MasterProcess()) { // stops on SIGTERM through the shutdown hook
        assertEquals("ACK_FAIL,no running DFC for sid=s1", own.send("DFS_CANCEL_SEARCH,s1", 10000));
        // DFS_SHUTDOWN takes the type's ordinal and gets no reply within 500 ms.
        assertNull(own.send("DFS_SHUTDOWN," + type.ordinal(), 500));
        // Afterwards the pool rejects the cancel, while the bootstrap line is still answered.
        assertTrue(own.send("DFS_CANCEL_SEARCH,s1", 10000).startsWith("ACK_FAIL,java.util.concurrent.RejectedExecutionException"));
        assertEquals("ACK", own.send(SPARK_SECURITY, 10000));
        assertFalse(own.log().contains("Invoked with shutdown state"));
        own.process.destroy();
        own.process.waitFor();
        assertTrue(own.log().contains("Shutdown hook finished running!"));
      }
    }
  }

  @Test
  public void newRequestReportsAnUnreachableComputeMaster() throws Exception {
    assertEquals("ACK", m.send(SPARK_SECURITY, 10000));
    // The web UI port is a free port nobody listens on, so reaching the compute master fails.
    String req = DFSMasterClusterTest.request("s1", 1, 1, true, MasterProcess.freePort());
    try (Socket s = m.open("DFS_NEW_REQUEST," + req)) { // and no coordinator is started after it
      // Up to two replies are read to show the failure is sent exactly once.
      List<String> replies = MasterProcess.replies(s, 2, 5000);
      assertEquals(replies.toString(), 1, replies.size());
      assertTrue(replies.get(0).startsWith("ACK_FAIL,Error Communicating with DFM : "));
    }
  }

  /** Requests that get no reply are closed. */
  @Test
  public void coordinatorUpdateAndStatusReportAreClosed() throws Exception {
    for (String line : new String[] {"DFS_SEARCH_COORDINATOR_UPDATE,s9,1,s9,17100", "DFS_REPORT_SYSTEM_STATUS,x"}) {
      try (Socket s = m.open(line)) {
        s.setSoTimeout(5000);
        // -1 is end of stream, meaning the master closed the connection; the 5 s timeout turns a
        // hang into a failure.
        assertEquals(-1, s.getInputStream().read());
      }
    }
  }
}
