package com.splunk.df.search.compute;

import java.util.Iterator;

/**
 * The rows of one partition in, rows out; repartition asks the dataset to spread its rows first.
 */
public interface MapPartitioner extends DistributedOperator {
  /**
   * Gets all rows of one partition together, so it can carry state across them.
   */
  Iterator<SearchResult> mapPartitions(int partitionId, Iterator<SearchResult> srs);

  boolean repartition();
}
