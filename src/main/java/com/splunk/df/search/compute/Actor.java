package com.splunk.df.search.compute;

/**
 * Acts on every row of a dataset.
 */
public interface Actor extends DistributedOperator {
  /**
   * Returns nothing. Any exception is passed on to the caller.
   */
  void act(SearchResult sr) throws Exception;
}
