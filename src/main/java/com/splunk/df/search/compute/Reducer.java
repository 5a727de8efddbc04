package com.splunk.df.search.compute;

import com.splunk.df.search.compute.objects.SearchObject;
import com.splunk.df.search.compute.sdk.Pair;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import scala.Tuple2;

/**
 * Operators implementing group-by will implement this.
 */
public interface Reducer extends DistributedOperator {

  /**
   * Splits a search result into two groups
   * @param sr
   * @return
   */
  Pair<SearchResult, SearchResult> split(SearchResult sr);

  /**
   * Reduces two search results to one result
   * @param sr1
   * @param sr2
   * @return
   */
  SearchResult reduce(SearchResult sr1, SearchResult sr2);

  /**
   * Gathers metadata about this group of input and output search results.
   * @param input
   * @param output
   * @return
   */
  Iterator<Tuple2<SearchResult.FieldMeta, SearchResult>> gatherMetadataOnReducedData(SearchResult input, SearchResult output);

  /**
   * This could be used to create any computed fields or remove/rename any field.
   * @param metadata
   * @param result
   * @return
   */
  SearchResult finalizeMetadata(SearchResult metadata,  SearchResult result);

  /**
   * @return HashSet of Reduced By Fields
   */
  HashSet<SearchResult.FieldMeta> reduceByFields();

  /**
   * Merges input and output search results.
   * @param input
   * @param output
   * @param objectMap
   * @return
   */
  SearchResult merge(SearchResult input, SearchResult output, Map<SearchResult.FieldMeta, SearchObject> objectMap);

  /**
   * @return true if this reducer requires metadata gathering. This could be used to create any computed fields
   * or remove/rename any field.
   */
  boolean metadataRequired();

  /**
   * True if this reducer restricts the size of its result set.
   */
  boolean limitResultset();

  /**
   * True if this reducer takes part in post-join handling.
   */
  boolean postJoin();
}
