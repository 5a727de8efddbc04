package com.splunk.df.search.compute.transformers;

import com.splunk.df.search.compute.SearchResult.FieldMeta;
import com.splunk.df.search.compute.objects.SearchObject;
import com.splunk.df.search.compute.transformers.aggregatevalues.AggregateValue;

import java.io.Serializable;

/**
 * Computes one stats function: a fresh value per row (getSeed), folding extracted values and
 * partial values into it, and the final result (a String[] result is multi-valued). Settings the
 * function needs (percentile, list size, sparkline span and bounds) come in through the compute
 * context.
 */
public interface Aggregator extends Serializable {

  /**
   * A separate value per row. aggregate may change it and return it, so a seed is never shared.
   */
  AggregateValue getSeed();

  /**
   * Always use the returned value.
   */
  AggregateValue aggregate(AggregateValue seed, Object extractedValue);

  AggregateValue aggregate(AggregateValue lhs, AggregateValue rhs);

  Object finalize(AggregateValue value);

  /**
   * Fill the context before getSeed, since some seeds read their settings from it.
   */
  void addToComputeContext(FieldMeta key, SearchObject value);
}
