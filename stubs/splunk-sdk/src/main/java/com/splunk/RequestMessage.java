// Stand-in for the outside SDK: a raw request for Service.send (method, headers, body).
package com.splunk;

import java.util.HashMap;
import java.util.Map;

public class RequestMessage {
    private final String method;
    private final Map<String, String> header = new HashMap<>();
    private String content;

    public RequestMessage(String method) {
        this.method = method;
    }

    public String getMethod() { return method; }
    public Map<String, String> getHeader() { return header; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
}
