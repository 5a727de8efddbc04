// Stand-in for the outside SDK: arguments of a new search job, sent as form fields.
package com.splunk;

import java.util.HashMap;

public class JobArgs extends HashMap<String, Object> {
    public enum ExecutionMode {
        NORMAL("normal");
        final String value;
        ExecutionMode(String value) { this.value = value; }
    }

    public void setId(String id) { put("id", id); }
    public void setExecutionMode(ExecutionMode mode) { put("exec_mode", mode.value); }
    public void setMaximumCount(int count) { put("max_count", count); }
    public void setAutoCancel(int seconds) { put("auto_cancel", seconds); }
}
