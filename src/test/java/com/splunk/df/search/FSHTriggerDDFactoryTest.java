/*
 * Starts two FakeSearchHeads and maps dataset ds1 to provider p1 and ds2 to P2. It checks that
 * each of FSHTriggerDDFactory's two entry points posts exactly one job to each provider, carrying
 * the dataset's search, the workers, the vpc partition method and the original user.
 * executeFSHTrigger gets its connections from dataset rows and sends the chosen remote sid as the
 * job id. executeFSHPartitioningAndTrigger gets the deployments map instead and lets the provider
 * name the job. After each test, the teardown waits for one logout per head before stopping both
 * servers.
 */
package com.splunk.df.search;

import static org.junit.Assert.assertEquals;

import com.splunk.commons.search.HostPort;
import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.SplunkSearchEndpoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Each dataset's search goes to the provider it names, with the workers and the user. */
public class FSHTriggerDDFactoryTest {
  private FakeSearchHead sh1, sh2;
  private final HashMap<Integer, FederatedDataSetInfo> datasets = new HashMap<>();
  private final HashMap<String, FederatedDeploymentInfo> deployments = new HashMap<>();
  /**
   * Keys carry a federated: prefix. The ds2 key is written as DS2, and the tests expect it to
   * still match dataset ds2.
   */
  private final HashMap<String, List<String>> dataSetToRemoteSid = new HashMap<>();
  /**
   * The jobs must list the workers in this order, comma-joined.
   */
  private final List<HostPort> workers = Arrays.asList(new HostPort("127.0.0.1", 9001), new HostPort("127.0.0.1", 9002));

  @Before
  public void setUp() throws Exception {
    sh1 = new FakeSearchHead("7.2.0");
    sh2 = new FakeSearchHead("7.2.0");
    datasets.put(0, new FederatedDataSetInfo("ds1", "search index=a | stats count by f", "p1", 0));
    datasets.put(1, new FederatedDataSetInfo("ds2", "search index=b | stats count by g", "P2", 1));
    deployments.put("p1", new FederatedDeploymentInfo("127.0.0.1", sh1.port(), "p1", "svc", "pw"));
    deployments.put("P2", new FederatedDeploymentInfo("127.0.0.1", sh2.port(), "P2", "svc", "pw"));
    for (FederatedDeploymentInfo d : deployments.values()) {
      // The version is set directly because no meta phase runs in these tests.
      d.setDeploymentVersion(SplunkReleaseVersion.ORANGESWIRL);
    }
    dataSetToRemoteSid.put("federated:ds1", new ArrayList<>(Arrays.asList("fsh_1")));
    // ds2's sid is listed twice. The trigger test still expects a single job on P2, and the
    // partitioning test removes the duplicate first.
    dataSetToRemoteSid.put("federated:DS2", new ArrayList<>(Arrays.asList("fsh_2", "fsh_2")));
  }

  @After
  public void tearDown() throws Exception {
    // The tests poll for logouts rather than expecting them to be recorded by the time the trigger
    // returns. Waiting here keeps the servers up until the logouts have arrived or the wait times
    // out.
    sh1.awaitLogouts(1);
    sh2.awaitLogouts(1);
    sh1.close();
    sh2.close();
  }

  /**
   * Each head must have received exactly one job. The id is null when the provider named the job
   * itself.
   */
  private void assertJob(FakeSearchHead sh, String search, String id) {
    assertEquals(1, sh.jobs.size());
    Map<String, String> job = sh.jobs.get(0);
    assertEquals(search, job.get("search"));
    assertEquals(id, job.get("id"));
    assertEquals("127.0.0.1:9001,127.0.0.1:9002", job.get("workers"));
    assertEquals("vpc", job.get("partition_method"));
    assertEquals("user1", job.get("original_user"));
  }

  @Test
  public void triggersEachDatasetOnItsProviderOnce() {
    List<SearchResult> rows = new ArrayList<>();
    // Each row carries a deployment, an endpoint built from it, and a connection opened on that
    // endpoint.
    SearchResult.FieldMeta[] fields = {ComputeEngineConstants.FSH_DEPLOYMENT, ComputeEngineConstants.SPLUNK_SEARCH_HEAD,
        ComputeEngineConstants.FSH_CONNECTION_ID};
    for (FederatedDeploymentInfo d : deployments.values()) {
      SplunkSearchEndpoint sse = new SplunkSearchEndpoint(d.getIP(), d.getPort(), d.getServiceAccount(), d.getPassword());
      rows.add(SearchResultFactory.getInstance().createSearchResult(fields,
          new Object[] {d, sse, FSHSplunkConnectionHandler.getNewConnection(sse)}));
    }
    HashMap<String, String> sids = FSHTriggerDDFactory.executeFSHTrigger(FakeSearchHead.dataset(rows), datasets,
        dataSetToRemoteSid, workers, "user1");
    // Each sid maps to itself because the sid is sent as the job id and the head echoes it back.
    assertEquals(Map.of("fsh_1", "fsh_1", "fsh_2", "fsh_2"), sids);
    assertJob(sh1, "search index=a | stats count by f", "fsh_1");
    assertJob(sh2, "search index=b | stats count by g", "fsh_2");
  }

  @Test
  public void partitioningPathFindsDatasetByNameAndSendsItsSearch() {
    // Drops the duplicate fsh_2, so each dataset has one sid.
    dataSetToRemoteSid.get("federated:DS2").remove(1);
    HashMap<String, String> sids = FSHTriggerDDFactory.executeFSHPartitioningAndTrigger(
        FakeSearchHead.dataset(new ArrayList<>()), datasets, deployments, dataSetToRemoteSid, workers, "user1");
    // No id is sent, so each head names its only job job1 (the job count is 1 after the add). Both
    // sids therefore map to job1.
    assertEquals(Map.of("fsh_1", "job1", "fsh_2", "job1"), sids);
    assertJob(sh1, "search index=a | stats count by f", null);
    assertJob(sh2, "search index=b | stats count by g", null);
  }
}
