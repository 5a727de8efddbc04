package com.splunk.df.search.compute.transformers.aggregatevalues;

import com.splunk.df.search.compute.ComputeEngineConstants;

/**
 * Represents the aggregate value with accumulate and getValue methods
 */
public interface AggregateValue extends ComputeEngineConstants {

	/**
	 * Accumulate given value to this object
	 * @param value to be accumulated
	 * @return this object
	 */
	public AggregateValue accumulate(Object value);
	
	/**
	 * Accumulate two objects 
	 * @param aggregateValue another AggregateValue object to be accumulated with
	 * @return this object 
	 */
	public AggregateValue accumulate(AggregateValue aggregateValue);
	
	/**
	 * Get the accumulated value
	 * @return the accumulated value
	 */
	public Object getValue();
	
}
