// Stand-in for the syntax-tree library: how rdout spreads its output over the receivers.
package com.splunk.commons.util;

public enum RDPartition {
    VirtualPartitioning, Hash
}
