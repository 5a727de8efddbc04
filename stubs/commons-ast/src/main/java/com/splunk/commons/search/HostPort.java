// Stand-in for the syntax-tree library: a receiver address; toString() is host:port.
package com.splunk.commons.search;

import java.io.Serializable;
import java.util.Objects;

public class HostPort implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String host;
    private final int port;

    public HostPort(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HostPort && port == ((HostPort) o).port && Objects.equals(host, ((HostPort) o).host);
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, port);
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
