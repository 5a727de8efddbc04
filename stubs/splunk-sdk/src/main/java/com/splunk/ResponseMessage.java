// Stand-in for the outside SDK: the answer of Service.send (status and body stream).
package com.splunk;

import java.io.InputStream;

public class ResponseMessage {
    private final int status;
    private final InputStream content;

    ResponseMessage(int status, InputStream content) {
        this.status = status;
        this.content = content;
    }

    public int getStatus() { return status; }
    public InputStream getContent() { return content; }
}
