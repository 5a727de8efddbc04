package com.splunk.df.search.compute;

/**
 * Keeps the rows it accepts.
 */
public interface Filter extends DistributedOperator {
  /**
   * A row for which this returns false is dropped.
   */
  boolean accept(SearchResult sr);
}
