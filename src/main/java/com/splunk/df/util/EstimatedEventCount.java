package com.splunk.df.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The search head's event count estimate, limits.dfs.estimatedEventCount: one entry per indexer,
 * {"splunk_server": name, "count": events}.
 */
public class EstimatedEventCount {
  private long totalEventCount = 0;
  private final int splunkServerCount;

  public EstimatedEventCount(JSONArray perServer) {
    // Counts every entry, including entries that have no count.
    splunkServerCount = perServer.length();
    for (int i = 0; i < perServer.length(); i++) {
      JSONObject entry = perServer.getJSONObject(i);
      // An entry without a count adds 0; an entry that is not an object makes getJSONObject throw.
      totalEventCount += entry.optLong("count", 0);
    }
  }

  public long getTotalEventCount() {
    return totalEventCount;
  }

  public int getSplunkServerCount() {
    return splunkServerCount;
  }
}
