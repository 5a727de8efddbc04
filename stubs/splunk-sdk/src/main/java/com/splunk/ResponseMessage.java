// Stand-in for the outside SDK: the answer of Service.send (body stream).
package com.splunk;

import java.io.InputStream;

public class ResponseMessage {
    private final InputStream content;

    ResponseMessage(InputStream content) {
        this.content = content;
    }

    public InputStream getContent() { return content; }
}
