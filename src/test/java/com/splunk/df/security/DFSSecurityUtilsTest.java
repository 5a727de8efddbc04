/*
 * Tests default certificate bootstrap and the check of peer certificate names. The bootstrap runs
 * in a child JVM started from this class's main, because SPLUNK_HOME, which sets the default store
 * and secret paths, can only be given to a new process; the test then opens the keystore and
 * truststore it wrote and checks the chain, the key and the trusted CAs. allowed builds an
 * SSLConfig holding the two name lists and returns what checkX509CommonAlternativeNames decides
 * for a certificate.
 */
package com.splunk.df.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Set;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DFSSecurityUtilsTest {
  /**
   * One temporary folder tree shared by all tests in this class and removed after they finish.
   */
  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();

  /** The bootstrap step in a JVM whose SPLUNK_HOME (hence the default store and secret paths) is a temporary folder. */
  public static void main(String[] args) throws Exception {
    // args[0] is the JSON config from the parent test; any exception here ends the child with a
    // non-zero exit code, which the parent checks.
    SSLConfig.getInstance(args[0]);
    DFSSecurityUtils.generateDefaultCertificates();
  }

  /**
   * Opens a JKS store using the same password TestCerts provides for the key entry.
   */
  static KeyStore load(Path p) throws Exception {
    KeyStore ks = KeyStore.getInstance("JKS");
    try (FileInputStream in = new FileInputStream(p.toFile())) {
      ks.load(in, TestCerts.storePassword());
    }
    return ks;
  }

  @Test
  public void defaultStoresFromPemsTrustOldCAsFromTheFolderTree() throws Exception {
    Path home = tmp.newFolder().toPath(), auth = Files.createDirectories(home.resolve("etc/auth"));
    JSONObject sec = TestCerts.defaultCertificates(auth);
    Path old = auth.resolve("old");
    X509Certificate oldCa = DFSSecurityUtils.readCertificate(TestCerts.selfSigned(Files.createDirectories(old.resolve("2019")), "old-ca", "/CN=Old-CA", null).toString());
    sec.put("old_ca_certificate_folder", old.toString()); // old-ca.key beside it is no .pem and is skipped
    String conf = new JSONObject().put("server", new JSONObject().put("dfs_security", sec)).toString();
    // The child runs this class on the current classpath; stderr is merged into stdout so a
    // failure's output becomes the assertion message.
    ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
        System.getProperty("java.class.path"), DFSSecurityUtilsTest.class.getName(), conf).redirectErrorStream(true);
    pb.environment().put("SPLUNK_HOME", home.toString());
    Process p = pb.start();
    // All output is read before waitFor, so the child cannot block on a full pipe.
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(out, 0, p.waitFor());

    KeyStore ks = load(auth.resolve("dfs_keystore.jks"));
    X509Certificate srv = DFSSecurityUtils.readCertificate(auth.resolve("srv.pem").toString());
    X509Certificate ca = DFSSecurityUtils.readCertificate(auth.resolve("ca.pem").toString());
    // The server entry's chain must be the server certificate followed by the CA certificate.
    assertArrayEquals(new Certificate[] {srv, ca}, ks.getCertificateChain("server"));
    // Signing one byte with the stored key and verifying it with srv's public key proves that the
    // key and the certificate belong together.
    Signature s = Signature.getInstance("SHA256withRSA");
    s.initSign((PrivateKey) ks.getKey("server", TestCerts.storePassword()));
    s.update(new byte[] {1});
    byte[] sig = s.sign();
    s.initVerify(srv);
    s.update(new byte[] {1});
    assertTrue("key entry does not match the server certificate", s.verify(sig));

    KeyStore ts = load(auth.resolve("dfs_truststore.jks"));
    // JKS stores aliases lowercase, so the old CA is listed as additionalca0 but is still found
    // with AdditionalCA0.
    assertEquals(Set.of("dfs-server", "test-ca", "additionalca0"), Set.copyOf(Collections.list(ts.aliases())));
    assertEquals(oldCa, ts.getCertificate("AdditionalCA0"));
    assertTrue(DFSSecurityUtils.isCertificateInKeyStore(auth.resolve("dfs_truststore.jks").toString(), new String(TestCerts.storePassword()), oldCa));
  }

  static boolean allowed(X509Certificate c, String cns, String sans) {
    // org.json's put with a null value leaves the key out, so null means that list is not
    // configured.
    JSONObject sec = new JSONObject().put("search_peer_to_dfw_common_name_list", cns).put("search_peer_to_dfw_alt_name_list", sans);
    try {
      return DFSSecurityUtils.checkX509CommonAlternativeNames(c, SSLConfig.getInstance(new JSONObject().put("server", new JSONObject().put("dfs_security", sec)).toString()));
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** A peer passes on its CN or on a DNS alt name (names compared lowercase), also when it has no CN; without lists every peer passes. */
  @Test
  public void peerCertificateNamesAllowedAndRefused() throws Exception {
    Path d = tmp.newFolder().toPath();
    X509Certificate peer = DFSSecurityUtils.readCertificate(TestCerts.selfSigned(d, "peer", "/CN=Peer1", "IP:127.0.0.1,DNS:Peer.Example,DNS:b.example").toString());
    X509Certificate noSan = DFSSecurityUtils.readCertificate(TestCerts.selfSigned(d, "nosan", "/CN=Peer2", null).toString());
    X509Certificate noCn = DFSSecurityUtils.readCertificate(TestCerts.selfSigned(d, "nocn", "/O=Peers", "DNS:c.example").toString());
    // Without either list, the peer passes.
    assertTrue(allowed(peer, null, null));
    assertTrue(allowed(peer, "x, PEER1", null));
    // A CN list that does not match still lets the peer in through a matching DNS alt name.
    assertTrue(allowed(peer, null, "b.example"));
    assertTrue(allowed(peer, "x", "peer.example"));
    assertFalse(allowed(peer, "x", null));
    // The IP alt name does not count; only DNS entries are compared with the alt-name list.
    assertFalse(allowed(peer, null, "127.0.0.1,x.example"));
    assertFalse(allowed(peer, "x", "y.example"));
    // The CN is not checked against the alt-name list, and this certificate has no alt names, so
    // it is refused.
    assertFalse(allowed(noSan, null, "peer2"));
    // A certificate without a CN is allowed through its DNS alt name.
    assertTrue(allowed(noCn, "x", "c.example"));
  }
}
