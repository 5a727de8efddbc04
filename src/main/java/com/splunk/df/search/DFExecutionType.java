/*
 * Kinds of search execution; the canceler looks up coordinators under BATCH.
 */
package com.splunk.df.search;

public enum DFExecutionType {
    BATCH
}
