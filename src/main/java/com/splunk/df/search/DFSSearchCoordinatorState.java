package com.splunk.df.search;

/**
 * Coordinator state; both ends send the ordinal, so the declaration order is the wire format.
 */
public enum DFSSearchCoordinatorState {
    /**
     * Add new states only at the end, so the existing ordinals keep their meaning on both ends.
     */
    UNKNOWN, RUNNING, PENDING_SHUTDOWN, SHUTDOWN;

    public static DFSSearchCoordinatorState getSearchExecutorState(int state) {
        // Rejects out-of-range numbers with a message, not an ArrayIndexOutOfBoundsException.
        if (state < 0 || state >= values().length) {
            throw new IllegalArgumentException("Unknown coordinator state: " + state);
        }
        return values()[state];
    }
}
