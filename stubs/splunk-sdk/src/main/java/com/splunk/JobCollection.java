// Stand-in for the outside SDK: creates search jobs with POST search/jobs.
package com.splunk;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class JobCollection {
    private final Service service;

    JobCollection(Service service) {
        this.service = service;
    }

    public Job create(String query, Map<String, Object> args) {
        Map<String, Object> form = new LinkedHashMap<>();
        form.put("search", query);
        form.putAll(args);
        return new Job(service, new JSONObject(service.post("search/jobs", form)).getString("sid"));
    }
}
