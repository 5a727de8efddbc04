/*
 * Keeps the first (FIRST) or latest (LAST) non-null value seen; merging another aggregate feeds
 * its kept value through the same rule.
 */
package com.splunk.df.search.compute.transformers.aggregatevalues;

/**
 * implementation of the AggregateValue for first/last: keeps the first or the last value seen
 */
public class OrderAggregateValue extends BaseAggregateValue {

	public enum COMPARE_FUNCTION {
		FIRST, LAST
	}

	private final COMPARE_FUNCTION function;
	private Object val = null;

	public OrderAggregateValue(COMPARE_FUNCTION function) {
		this.function = function;
	}

	@Override
	public AggregateValue accumulate(Object value) {
		// Nulls never replace a kept value, so FIRST over null, 5, 7 keeps 5 and LAST keeps 7.
		if (value != null && (val == null || function == COMPARE_FUNCTION.LAST)) {
			val = value;
		}
		return this;
	}

	@Override
	public AggregateValue accumulate(AggregateValue aggregateValue) {
		return accumulate(aggregateValue.getValue());
	}

	@Override
	public Object getValue() {
		return val;
	}
}
