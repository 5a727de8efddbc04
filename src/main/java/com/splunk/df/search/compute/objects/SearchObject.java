package com.splunk.df.search.compute.objects;

import java.io.Serializable;

/**
 * A value kept in an aggregator's compute context.
 */
public interface SearchObject extends Serializable {
  /**
   * The wrapped value, which aggregators read through their compute context.
   */
  Object getValue();
}
