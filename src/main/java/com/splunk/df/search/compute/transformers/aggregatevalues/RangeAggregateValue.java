package com.splunk.df.search.compute.transformers.aggregatevalues;

import com.splunk.df.search.compute.sdk.Pair;

import org.apache.log4j.Logger;

/**
 * implementation of the AggregateValue for Pair<Double,Double>
 */
public class RangeAggregateValue implements AggregateValue {

	static final Logger logger = Logger.getLogger(RangeAggregateValue.class);

	/**
	 * Lower bound
	 */
	private Double min=0D;
	
	/**
	 * Upper bound
	 */
	private Double max=0D;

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
	public AggregateValue accumulate(AggregateValue dd) {
		assert(dd instanceof RangeAggregateValue);
		@SuppressWarnings("unchecked")
		Pair<Double,Double> item = (Pair<Double,Double>)dd.getValue(); 

		// Null bounds on the other side are skipped. Because both fields start at 0, the merged
		// range always includes 0 unless a raw pair first overwrote them.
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
