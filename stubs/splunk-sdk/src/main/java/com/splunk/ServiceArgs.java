// Stand-in for the outside SDK: login arguments of a Service.
package com.splunk;

public class ServiceArgs {
    String username, password, host = "127.0.0.1";
    int port = 8089;
    SSLSecurityProtocol sslSecurityProtocol = SSLSecurityProtocol.TLSv1_2;

    public void setUsername(String username) { this.username = username; }
    public void setPassword(String password) { this.password = password; }
    public void setHost(String host) { this.host = host; }
    public void setPort(int port) { this.port = port; }
    public void setSSLSecurityProtocol(SSLSecurityProtocol p) { this.sslSecurityProtocol = p; }
}
