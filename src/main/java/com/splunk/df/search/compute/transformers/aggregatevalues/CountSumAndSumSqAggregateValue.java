/*
 * Accumulates a count, a sum and a sum of squares, taken from nested pairs shaped {count, {sum,
 * sumSq}}. Merging with another value of the same class adds each component the same way. getValue
 * returns a new nested pair each time, so callers never hold the live totals.
 */
package com.splunk.df.search.compute.transformers.aggregatevalues;

import com.splunk.df.search.compute.sdk.Pair;

/**
 * implementation of the AggregateValue for {ct, {sum, sumSq}} pair
 */


public class CountSumAndSumSqAggregateValue implements AggregateValue {

	/**
	 * Holds the accumulated count
	 */
	private Long count = 0L;
	private Double sum = 0D;
	private Double sumSq = 0D;

	@Override
	public AggregateValue accumulate(Object item) {
		assert item instanceof Pair;
		@SuppressWarnings("unchecked")
		Pair<Long, Pair<Double,Double>> ctSumAndSumSqPair = (Pair<Long, Pair<Double,Double>>) item;

		// For example, {2, {3.0, 5.0}} followed by {1, {4.0, 16.0}} gives {3, {7.0, 21.0}}.
		count += ctSumAndSumSqPair.first();
		sum += ctSumAndSumSqPair.second().first();
		sumSq += ctSumAndSumSqPair.second().second();

		return this;
	}

	@Override
	public AggregateValue accumulate(AggregateValue aggregateValue) {

		// When assertions are off, a different AggregateValue is accepted as long as its value has
		// the same nested pair shape.
		assert aggregateValue instanceof CountSumAndSumSqAggregateValue;
		@SuppressWarnings("unchecked")
		Pair<Long,Pair<Double,Double>> ctSumAndSumSqPair = (Pair<Long,Pair<Double,Double>>)aggregateValue.getValue();
		count += ctSumAndSumSqPair.first();
		sum += ctSumAndSumSqPair.second().first();
		sumSq += ctSumAndSumSqPair.second().second();

		return this;
	}

	@Override
	public Object getValue() {
		return new Pair<Long, Pair<Double, Double>>(count, new Pair<Double, Double>(sum, sumSq));
	}

}
