package com.splunk.df.search.compute;

/**
 * One row in, one row out; repartition asks the dataset to spread its rows first.
 */
public interface Mapper extends DistributedOperator {
  /**
   * Must return exactly one row for each input row.
   */
  SearchResult map(SearchResult sr);

  boolean repartition();
}
