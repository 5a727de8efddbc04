/*
 * Builds the stats settings map for the aggregators, keyed by FieldMeta. It takes the "splunkConf"
 * entry of the context as JSON text and copies each key of its limits.stats object into the map.
 * Parse errors are logged and do not fail the call.
 */
package com.splunk.df.search.compute;

import com.splunk.df.search.compute.SearchResult.FieldMeta;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Reads the stats limits (limits.stats of the "splunkConf" JSON) into a settings map for the
 * aggregators. The result always holds "list_maxsize" (100 unless configured).
 */
public class SplunkConfExtractor implements ComputeEngineConstants {

  static final Logger logger = Logger.getLogger(SplunkConfExtractor.class);

  public static HashMap<FieldMeta, Object> extract(ComputeEngineContext ctx) {
    HashMap<FieldMeta, Object> ret = new HashMap<FieldMeta, Object>();
    // The default goes in first, so it is still there when the conf is absent or does not parse; a
    // configured key whose FieldMeta equals it replaces it.
    ret.put(LIST_MAX_SIZE, DEFAULT_LIST_SIZE);
    Object conf = ctx.get(SPLUNK_CONF);
    if (conf == null) {
      return ret;
    }
    try {
      // optJSONObject yields null when "limits" is missing or is not an object, so a conf without
      // it leaves only the default.
      JSONObject limits = new JSONObject(conf.toString()).optJSONObject(LIMITS);
      JSONObject stats = limits == null ? null : limits.optJSONObject(STATS);
      if (stats != null) {
        Iterator<String> keys = stats.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          // Values are copied as JSON gives them (string, number, boolean); readers such as the
          // list aggregator parse them from their text.
          ret.put(FieldMeta.newFieldMeta(key), stats.get(key));
        }
      }
    } catch (Exception e) {
      // Entries copied before the failure stay in the returned map.
      logger.warn(String.format("could not read stats limits from splunk conf: %s", e.getMessage()));
    }
    return ret;
  }
}
