package com.splunk.df.search.compute;

import java.util.Iterator;

/**
 * One row in, any number of rows out.
 */
public interface Exploder extends DistributedOperator {
  /**
   * Returning an empty iterator drops the row.
   */
  Iterator<SearchResult> explode(SearchResult sr);
}
