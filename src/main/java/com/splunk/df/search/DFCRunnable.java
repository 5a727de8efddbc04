package com.splunk.df.search;

import org.apache.log4j.Logger;

/**
 * Runnable twin of DFCCallable: run() calls runInternal and logs any failure; with exitJVM set the
 * JVM then exits.
 */
public abstract class DFCRunnable implements Runnable, DFSSearchConstants {
    private final static Logger _logger = Logger.getLogger(DFCRunnable.class);
    private boolean exit = false;

    public DFCRunnable() { }

    public DFCRunnable(final boolean exitJVM) {
        this.exit = exitJVM;
    }

    @Override
    public void run() {
        try {
            runInternal();
        } catch (Throwable t) {
            _logger.error(String.format("Error executing running task: %s", t.getMessage()), t);
            // The JVM exits only for tasks built with exitJVM true. Any other task just ends after
            // logging.
            if (exit) {
                _logger.error("Exiting DFC due to failure of one of the critical threads");
                System.exit(-1);
            }
        }
    }

    protected abstract void runInternal() throws Exception;
}
