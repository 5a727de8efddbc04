/*
 * Runs FSHMetaPhaseExecutor's meta phase against one FakeSearchHead per test. The head's reported
 * version, search/ast reply and result counts are set before the call. Each test then checks what
 * the phase wrote into the dataset and deployment records. The expected estimation search depends
 * on the version: a single tstats for 6.5.x, a union of tstats from 6.6.0, a DFSException for two
 * indexes below 6.6.0, and an IllegalArgumentException for 6.4.9.
 */
package com.splunk.df.search;

import static org.junit.Assert.assertEquals;

import com.splunk.df.util.DFSException;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

/** The meta phase asks each provider for its version and tree, and estimates each dataset's size with tstats. */
public class FSHMetaPhaseEstimationTest {
  /**
   * The search/ast reply: a stats count by f over index a, wrapped under an "ast" key.
   */
  private static final String ONE_INDEX = "{\"ast\":{\"command\":\"stats\",\"aggregates\":[{\"function\":\"count\"}],\"by\":[\"f\"],"
      + "\"sources\":[{\"command\":\"search\",\"search\":{\"field\":\"index\",\"value\":\"a\"}}]}}";
  /**
   * substring(7, length - 1) strips the seven characters {"ast": and the closing brace, leaving
   * the bare tree. The second copy swaps index a for b, and both copies go under a union.
   */
  private static final String TWO_INDEXES = "{\"ast\":{\"command\":\"union\",\"sources\":["
      + ONE_INDEX.substring(7, ONE_INDEX.length() - 1) + "," + ONE_INDEX.substring(7, ONE_INDEX.length() - 1).replace("\"a\"", "\"b\"") + "]}}";

  /**
   * Each value in counts becomes one result row of every job. Only dataset 0, on provider p1, is
   * estimated. Afterwards the deployment must carry the version the head reported.
   */
  private static FederatedDataSetInfo run(String version, String ast, int... counts) throws Exception {
    try (FakeSearchHead sh = new FakeSearchHead(version)) {
      sh.ast = ast;
      sh.counts = counts;
      HashMap<Integer, FederatedDataSetInfo> datasets = new HashMap<>();
      datasets.put(0, new FederatedDataSetInfo("ds1", "| from datamodel:x", "p1", 0));
      HashMap<String, FederatedDeploymentInfo> deployments = new HashMap<>();
      deployments.put("p1", new FederatedDeploymentInfo("127.0.0.1", sh.port(), "p1", "svc", "pw"));
      // No rows are passed in. The provider's version, tree and counts reach the phase over HTTP
      // from the FakeSearchHead.
      new FSHMetaPhaseExecutor().executeDistributedMetaPhase(FakeSearchHead.dataset(new ArrayList<>()), datasets, deployments);
      assertEquals(new SplunkReleaseVersion(version), deployments.get("p1").getDeploymentVersion());
      return datasets.get(0);
    }
  }

  @Test
  public void singleTstatsBelow66AndEstimatesSummed() throws Exception {
    // The two result rows are summed: 3 + 4 = 7.
    FederatedDataSetInfo ds = run("6.5.3", ONE_INDEX, 3, 4);
    assertEquals("| tstats count where index=a", ds.getSearchForEstimation());
    assertEquals(Long.valueOf(7), ds.getEstimatedEventCount());
    // The expanded search is the tree rendered back as search text.
    assertEquals("search index=a | stats count by f", ds.getExpandedSearch());
  }

  @Test
  public void unionOfTstatsFrom66() throws Exception {
    // The union's single row of 5 is taken as the estimate.
    FederatedDataSetInfo ds = run("6.6.0", TWO_INDEXES, 5);
    assertEquals("| union [| tstats count where index=a][| tstats count where index=b]", ds.getSearchForEstimation());
    assertEquals(Long.valueOf(5), ds.getEstimatedEventCount());
  }

  @Test(expected = DFSException.class)
  public void twoIndexesRejectedBelow66() throws Exception {
    run("6.5.0", TWO_INDEXES, 5);
  }

  @Test(expected = DFSException.class)
  public void unreadableTreeFails() throws Exception {
    run("7.2.0", "not a tree", 5);
  }

  @Test(expected = IllegalArgumentException.class)
  public void versionsBelow65Rejected() throws Exception {
    run("6.4.9", ONE_INDEX, 5);
  }

  @Test
  public void noEstimateFallsBackTo1000EventsAndOneField() throws Exception {
    // With no result rows at all, the estimate is 1000 events and 1 field.
    FederatedDataSetInfo ds = run("7.2.0", ONE_INDEX);
    assertEquals(Long.valueOf(1000), ds.getEstimatedEventCount());
    assertEquals(Integer.valueOf(1), ds.getNumFields());
  }
}
