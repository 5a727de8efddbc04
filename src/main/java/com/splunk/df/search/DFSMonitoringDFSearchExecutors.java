package com.splunk.df.search;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Watches the coordinators this master has launched, i.e. its live child processes (spark-submit
 * runs the driver in client mode), and logs when their number changes.
 */
public class DFSMonitoringDFSearchExecutors extends DFCRunnable {
    static final Logger logger = Logger.getLogger(DFSMonitoringDFSearchExecutors.class);
    /**
     * This is static, so the count is shared by all instances. Starting at -1 makes the first run
     * log even when there are no children.
     */
    private static final AtomicInteger lastCount = new AtomicInteger(-1);

    @Override
    protected void runInternal() {
        // Counts direct children only, not their descendants.
        List<Long> pids = ProcessHandle.current().children().filter(ProcessHandle::isAlive)
                .map(ProcessHandle::pid).collect(Collectors.toList());
        if (lastCount.getAndSet(pids.size()) != pids.size()) {
            logger.info(String.format("DFC processes running: %d, pids: %s", pids.size(), pids));
        }
    }
}
