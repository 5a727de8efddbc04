package com.splunk.df.search.compute.transformers.aggregatevalues;

import com.splunk.df.search.compute.sdk.Pair;

/**
 * implementation of the AggregateValue for (time, value) pairs: keeps the pair with the smallest
 * time (EARLIEST) or the largest (LATEST); null until a real pair is seen
 */
public class TimeAndValAggregateValue extends BaseAggregateValue {

	public enum COMPARE_FUNCTION {
		EARLIEST, LATEST
	}

	private final COMPARE_FUNCTION function;
	/**
	 * Stays null until a pair with a usable time is seen, so the value may still be null after
	 * accumulating.
	 */
	private Pair<Double, Object> timeAndVal = null;

	public TimeAndValAggregateValue(COMPARE_FUNCTION function) {
		this.function = function;
	}

	@SuppressWarnings("unchecked")
	@Override
	public AggregateValue accumulate(Object value) {
		// Merging a partial and accumulating a single pair take the same path, so the result does
		// not depend on how the input was split.
		consider((Pair<Double, Object>) value);
		return this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public AggregateValue accumulate(AggregateValue aggregateValue) {
		consider((Pair<Double, Object>) aggregateValue.getValue());
		return this;
	}

	private void consider(Pair<Double, Object> p) {
		// the extractors mark "no value" with the times Double.MAX_VALUE and Double.MIN_VALUE
		if (p == null || p.first() == null || p.first() == Double.MAX_VALUE || p.first() == Double.MIN_VALUE) {
			return;
		}
		// Strict comparisons: on equal times the pair seen first is kept.
		if (timeAndVal == null
				|| (function == COMPARE_FUNCTION.EARLIEST ? p.first() < timeAndVal.first() : p.first() > timeAndVal.first())) {
			timeAndVal = p;
		}
	}

	@Override
	public Object getValue() {
		return timeAndVal;
	}
}
