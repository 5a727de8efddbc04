/*
 * Accumulates a running count and sum, either from raw count-and-sum pairs or from another value
 * of the same kind. For example, adding {2, 5.0} and then {3, 1.5} gives {5, 6.5}.
 */
package com.splunk.df.search.compute.transformers.aggregatevalues;

import com.splunk.df.search.compute.sdk.Pair;

/**
 * AggregateValue implementation to hold and do aggregation with {ct, sum} pair
 */
public class CountAndSumAggregateValue implements AggregateValue {

	/**
	 * Holds the accumulated count
	 */
	private Long count = 0L;
	/**
	 * Holds the accumulated sum
	 */
	private Double sum = 0D;

	@Override
	public AggregateValue accumulate(Object item) {
		// The asserts are checked only when assertions are enabled. Otherwise a wrong type
		// surfaces as a ClassCastException.
		assert item instanceof Pair;
		@SuppressWarnings("unchecked")
		Pair<Long, Double> ctSumPair = (Pair<Long, Double>) item;
		// A null element in the pair throws a NullPointerException during unboxing.
		count += ctSumPair.first();
		sum += ctSumPair.second();

		return this;
	}

	@Override
	public AggregateValue accumulate(AggregateValue aggregateValue) {
		assert aggregateValue instanceof CountAndSumAggregateValue;
		@SuppressWarnings("unchecked")
		Pair<Long,Double> ctSumPair = (Pair<Long,Double>)aggregateValue.getValue();
		count += ctSumPair.first();
		sum += ctSumPair.second();

		return this;
	}

	@Override
	public Object getValue() {
		// Each call builds a new Pair, so changing the returned pair does not change this value's
		// state.
		return new Pair<Long, Double>(count, sum);
	}

}
