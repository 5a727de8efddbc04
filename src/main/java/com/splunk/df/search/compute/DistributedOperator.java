package com.splunk.df.search.compute;

import com.splunk.df.search.compute.transformers.FieldExtractor;

import java.io.Serializable;

/**
 * Base for every operator shipped to workers, hence Serializable; any fields an implementation
 * holds must also serialize.
 */
public interface DistributedOperator extends Serializable {
  /**
   * @return hint describing which fields this operator needs extracted
   */
  FieldExtractor.ExtractionHint fieldExtractionHint();
}
