package com.splunk.df.search.compute;

/**
 * Is shown every row with the id of its partition.
 */
public interface Reporter extends DistributedOperator {
  /**
   * Returns nothing. It only observes the row.
   */
  void report(int partitionId, SearchResult sr);
}
