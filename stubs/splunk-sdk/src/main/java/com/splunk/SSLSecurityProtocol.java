// Stand-in for the outside SDK: TLS protocol choice, used when the scheme setting is https.
package com.splunk;

public enum SSLSecurityProtocol {
    TLSv1_2("TLSv1.2");

    final String jdkName;

    SSLSecurityProtocol(String jdkName) {
        this.jdkName = jdkName;
    }
}
