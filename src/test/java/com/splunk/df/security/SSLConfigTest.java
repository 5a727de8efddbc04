/*
 * Checks how SSLConfig reads its JSON. It covers the master settings, the copy made for a DFW with
 * getToDFW and read back in, and the rule that rejected text leaves the previous instance in
 * place.
 */
package com.splunk.df.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;

public class SSLConfigTest {
  /**
   * tls_enabled comes as the string "true". No DFC trust store is given, so the default is
   * expected. The common names are mixed case with a space, and they are expected back lower-cased
   * and trimmed: "Peer1, PEER2" gives {peer1, peer2}.
   */
  static final String CONF = "{\"server\":{\"dfs_security\":{\"tls_enabled\":\"true\",\"private_key_file\":\"/k.pem\","
      + "\"private_key_password\":\"kpw\",\"dfs_keystore_path\":\"/x/ks.jks\",\"dfs_keystore_password\":\"dpw\","
      + "\"dfw_truststore_path\":\"/node/ts.jks\",\"search_peer_to_dfw_common_name_list\":\"Peer1, PEER2\"}}}";

  /** A DFW gets the DFS stores by file name (shipped to its working directory) unless it has its own. */
  @Test
  public void dfwCopyDropsThePrivateKeyAndPointsAtShippedStores() {
    SSLConfig master = SSLConfig.getInstance(CONF);
    assertEquals("/x/ks.jks", master.getDFCKeystorePath());
    assertEquals("dpw", master.getDFWKeystorePassword());
    assertEquals(DFSSecurityConstants.DEFAULT_TRUSTSTORE_PATH, master.getDFCTruststorePath());
    assertEquals(Set.of("peer1", "peer2"), master.getSearchPeerToDFWCommonNameList());
    assertNull(master.getSearchPeerToDFWAltNameList());

    // The copy is marked to_dfw and given a generated store password before it is parsed again.
    // Read that way, the keystore path shrinks to its file name, "ks.jks". The truststore comes
    // from the dfw_truststore_path setting, and its password is the generated one.
    JSONObject toDfw = new JSONObject(master.getToDFW()).put("to_dfw", "true");
    toDfw.getJSONObject("server").getJSONObject("dfs_security").put("default_dfw_keystore_password", "gen");
    SSLConfig dfw = SSLConfig.getInstance(toDfw.toString());
    assertNull(dfw.getPrivateKeyPassword());
    assertTrue(dfw.isTlsEnabled());
    assertEquals("ks.jks", dfw.getDFWKeystorePath());
    assertEquals("/node/ts.jks", dfw.getDFWTruststorePath());
    assertEquals("gen", dfw.getDFWTruststorePassword());
  }

  @Test
  public void unusableTextKeepsThePreviousConfig() {
    SSLConfig before = SSLConfig.getInstance(CONF);
    // There are three bad inputs: empty text, a server object with no dfs_security, and an unknown
    // TLS protocol. Each must throw, and getInstance() must still return an equal config
    // afterwards.
    for (String bad : new String[] {"", "{\"server\":{}}", CONF.replace("\"tls_enabled\"", "\"tls_protocol\":\"NoSuchTLS\",\"tls_enabled\"")}) {
      try {
        SSLConfig.getInstance(bad);
        assertFalse("accepted: " + bad, true);
      } catch (RuntimeException expected) {
        assertEquals(before, SSLConfig.getInstance());
      }
    }
  }
}
