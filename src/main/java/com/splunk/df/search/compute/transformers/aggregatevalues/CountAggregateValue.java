package com.splunk.df.search.compute.transformers.aggregatevalues;

/**
 * implementation of the AggregateValue for Long 
 */
public class CountAggregateValue extends BaseAggregateValue {

	/**
	 * Count variable to hold the accumulated value
	 */
	private Long count = 0L;
	
	@Override
	public Object getValue() {
		return count;
	}

	@Override
	public AggregateValue accumulate(Object value) {
		// Both value and aggregateValue.getValue() must be Long; a null throws during unboxing.
		count += (Long)value;
		return this;
	}

	@Override
	public AggregateValue accumulate(AggregateValue aggregateValue) {
		count += (Long)aggregateValue.getValue();
		return this;
	}

}
