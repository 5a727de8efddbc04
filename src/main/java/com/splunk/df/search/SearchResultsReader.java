package com.splunk.df.search;

import java.io.Reader;

/**
 * Reads the CSV written by SearchResultsWriter.write: a header row of field names, then one row
 * per search result. Empty cells (nulls on the writing side) are left out of the results.
 */
public class SearchResultsReader extends SplunkSearchResultsIterator {
  /**
   * Reads the header row at once. An empty input gives no fields and no results.
   */
  public SearchResultsReader(Reader r) {
    super(r);
  }
}
