// Stand-in for the outside SDK: one search job; state from GET search/jobs/<sid>, rows from .../results.
package com.splunk;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class Job {
    private final Service service;
    private final String sid;
    private final String path;
    private JSONObject state;

    Job(Service service, String sid) {
        this.service = service;
        this.sid = sid;
        this.path = "search/jobs/" + URLEncoder.encode(sid, StandardCharsets.UTF_8);
    }

    public String getSid() {
        return sid;
    }

    /** Fetches the job's state again; the is...() calls refresh, the counters read the last state. */
    public Job refresh() {
        state = new JSONObject(service.getText(path, null));
        return this;
    }

    private JSONObject state() {
        return state == null ? refresh().state : state;
    }

    public boolean isReady() { return refresh().state.optBoolean("isReady"); }
    public boolean isDone() { return refresh().state.optBoolean("isDone"); }
    public boolean isFailed() { return refresh().state.optBoolean("isFailed"); }
    public int getScanCount() { return state().optInt("scanCount"); }
    public int getEventCount() { return state().optInt("eventCount"); }
    public int getResultCount() { return state().optInt("resultCount"); }
    public float getRunDuration() { return (float) state().optDouble("runDuration", 0); }

    /** All results, as XML for ResultsReaderXml. */
    public InputStream getResults() {
        return getResults(new CollectionArgs());
    }

    public InputStream getResults(Map<String, Object> args) {
        Map<String, Object> query = new LinkedHashMap<>(args);
        query.put("output_mode", "xml");
        return service.get(path + "/results", query);
    }

    public Job cancel() {
        service.post(path + "/control", Map.of("action", "cancel"));
        return this;
    }
}
