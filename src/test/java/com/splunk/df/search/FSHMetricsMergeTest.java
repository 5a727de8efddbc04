/*
 * Calls the private static DFSSearchExecutor.getSri through reflection, passing a list of receiver
 * SRIs and a map from remote sid to dataset and provider names. It then checks the three parts of
 * the result: the merged SRI, a JSON of FSH totals, and a '#'-joined text with one entry per
 * remote search plus a totals entry. A metrics entry that arrives twice for the same remote sid
 * counts once. An SRI without metrics yields null totals and empty text.
 */
package com.splunk.df.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.sdk.Pair;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The coordinator folds the receivers' SRIs: FSH metrics once per remote sid, named by dataset and provider. */
public class FSHMetricsMergeTest implements DFSSearchConstants {

  @SuppressWarnings("unchecked")
  private static Pair<SearchResult, Pair<JSONObject, String>> getSri(List<SearchResult> sris,
      HashMap<String, Pair<String, String>> lookup) throws Exception {
    // The parameter types must be exactly Iterator and HashMap, or getDeclaredMethod throws
    // NoSuchMethodException.
    Method m = DFSSearchExecutor.class.getDeclaredMethod("getSri", Iterator.class, HashMap.class);
    m.setAccessible(true);
    // The receiver is null because the method is static.
    return (Pair<SearchResult, Pair<JSONObject, String>>) m.invoke(null, sris.iterator(), lookup);
  }

  /**
   * Builds a receiver SRI holding an unread-chunk count and a list of FSH metrics.
   */
  private static SearchResult sri(long unread, FSHMetricsInfo... metrics) {
    SearchResult.FieldMeta[] f = {RDIN_NUM_UNREAD_SRS, FSH_REMOTE_METRICS};
    return SearchResultFactory.getInstance().createSearchResult(f, new Object[] {unread, Arrays.asList(metrics)});
  }

  private static FSHMetricsInfo metrics(String sid, int events, int results, int scans) {
    // Only the sid and the event, result and scan counts vary. The search text "search x" and the
    // duration 0.5 show up in every entry.
    return new FSHMetricsInfo(sid, "", "", "svc", "splunk", "search x", events, results, scans, 0.5f, true);
  }

  @Test
  public void sumsEachRemoteSearchOnceAndNamesItsDatasetAndProvider() throws Exception {
    HashMap<String, Pair<String, String>> lookup = new HashMap<>();
    lookup.put("r1", new Pair<>("federated:ds1", "p1"));
    lookup.put("r2", new Pair<>("federated:ds2", "p2"));
    // Three SRIs are passed: one with r1, an empty result, and one with r2 plus r1 again. Because
    // r1 counts once, events are 4 + 40 = 44, results 3 + 30 = 33 and scans 5 + 50 = 55.
    Pair<SearchResult, Pair<JSONObject, String>> out = getSri(Arrays.asList(
        sri(2, metrics("r1", 4, 3, 5)), SearchResultFactory.getInstance().emptyResult(),
        sri(1, metrics("r2", 40, 30, 50), metrics("r1", 4, 3, 5))), lookup);

    // Unread counts add up across SRIs: 2 + 1 = 3. The empty result adds nothing.
    assertEquals(3L, out.first().getDataMap().get(RDIN_NUM_UNREAD_SRS));
    JSONObject totals = out.second().first();
    assertEquals(44L, totals.getLong("_fsh_consolidated_event_count"));
    assertEquals(33L, totals.getLong("_fsh_consolidated_result_count"));
    assertEquals(55L, totals.getLong("_fsh_consolidated_scan_count"));
    String[] entries = out.second().second().split("#");
    // Two distinct remote sids give two entries, plus the totals entry last.
    assertEquals(3, entries.length);
    // The deployment and dataset names come from the lookup for r1. The duration is printed with
    // six decimals, so 0.5 becomes 0.500000.
    assertEquals("Remote Deployment Info: deploymentName=p1 datasetName=federated:ds1 remoteSearch=search x "
        + "splunk.serviceAccount=svc remoteSid=r1 remoteEvent=4 remoteScanCount=5 remoteResultCount=3 duration=0.500000", entries[0]);
    // The totals entry keeps a trailing space.
    assertEquals("FSH Total Counts: totalEventCount=44 totalScanCount=55 totalResultCount=33 ", entries[2]);
  }

  @Test
  public void noMetricsGiveNoTotals() throws Exception {
    // One SRI with an unread count of 0 and no metrics, and an empty lookup.
    Pair<SearchResult, Pair<JSONObject, String>> out = getSri(Arrays.asList(sri(0)), new HashMap<>());
    assertNull(out.second().first());
    assertEquals("", out.second().second());
  }
}
