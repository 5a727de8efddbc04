package com.splunk.df.search;

/**
 * How the master shuts down; DFS_SHUTDOWN,<n> carries the ordinal.
 */
public enum ShutdownType {
    /**
     * The declaration order is the wire value, so add new types only at the end.
     */
    REGULAR, FORCED, ALL;

    public static ShutdownType getShutDownType(int type) {
        if (type < 0 || type >= values().length) {
            throw new IllegalArgumentException("Unknown shutdown type: " + type);
        }
        return values()[type];
    }
}
