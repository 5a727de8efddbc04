package com.splunk.df.search.compute.transformers.aggregatevalues;

/**
 * base implementation of the AggregateValue interface
 */
public abstract class BaseAggregateValue implements AggregateValue {
	
}
