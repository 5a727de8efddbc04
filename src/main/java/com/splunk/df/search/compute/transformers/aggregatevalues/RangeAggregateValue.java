package com.splunk.df.search.compute.transformers.aggregatevalues;

import com.splunk.df.search.compute.sdk.Pair;

import org.apache.log4j.Logger;

/**
 * implementation of the AggregateValue for Pair<Double,Double>
 */
public class RangeAggregateValue implements AggregateValue {

	static final Logger logger = Logger.getLogger(RangeAggregateValue.class);

	/**
	 * Lower bound; null until a value is seen
	 */
	private Double min=null;
	
	/**
	 * Upper bound; null until a value is seen
	 */
	private Double max=null;

	@Override
	public AggregateValue accumulate(Object pair) {
		@SuppressWarnings("unchecked")
		Pair<Double,Double> range = (Pair<Double,Double>)pair;
		// A raw pair overwrites both bounds instead of widening them.
		min = range.first();
		max = range.second();

		return this;
	}

	@Override
	public AggregateValue accumulate(AggregateValue aggregateValue) {
		assert(aggregateValue instanceof RangeAggregateValue);
		@SuppressWarnings("unchecked")
		Pair<Double,Double> item = (Pair<Double,Double>)aggregateValue.getValue(); 

		// Null bounds on either side are skipped, so a fresh value takes the other side's bounds.
		if (null != item.first() && (min == null || min > item.first())) {
			min = item.first();
		}	
		if (null != item.second() && (max == null || max < item.second())) {
			max = item.second();
		}
		return this;
	}

	@Override
	public Object getValue() {
		return new Pair<Double,Double>(min, max);
	}
}
