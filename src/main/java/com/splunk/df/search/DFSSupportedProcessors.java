/*
 * Holds a fixed set of thirteen processor names, filled once when the single shared instance is
 * built, and answers whether a given name is in that set. The instance is created lazily on the
 * first getInstance call.
 */
package com.splunk.df.search;

import java.util.HashSet;

public class DFSSupportedProcessors {
    private static DFSSupportedProcessors instance;
    private HashSet<String> supportedProcessors;

    private DFSSupportedProcessors() {
        supportedProcessors = new HashSet<>();
        loadProcessors();
    }

    private void loadProcessors() {
        supportedProcessors.add("stats");
        supportedProcessors.add("join");
        supportedProcessors.add("sort");
        supportedProcessors.add("head");
        supportedProcessors.add("tail");
        supportedProcessors.add("filter");
        supportedProcessors.add("eval");
        supportedProcessors.add("fields");
        supportedProcessors.add("dedup");
        supportedProcessors.add("union");
        supportedProcessors.add("rename");
        supportedProcessors.add("where");
        supportedProcessors.add("reverse");
    }

    /**
     * The method is synchronized on the class, so calls run one at a time, and the inner block on
     * the same monitor simply re-enters it.
     */
    public static synchronized DFSSupportedProcessors getInstance() {
        if (instance == null) {
            synchronized (DFSSupportedProcessors.class) {
                if (instance == null) {
                    instance = new DFSSupportedProcessors();
                }
            }
        }
        return instance;
    }

    public boolean isProcessorSupported(String processorName) {
        // The lookup is exact and case-sensitive; "Stats" or a null name gives false.
        return supportedProcessors.contains(processorName);
    }
}
