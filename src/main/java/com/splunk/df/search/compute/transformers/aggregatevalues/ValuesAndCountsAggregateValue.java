/*
 * Sums maps of value to count. Each input map, whether passed directly or taken from another
 * aggregate, is folded key by key into one HashMap.
 */
package com.splunk.df.search.compute.transformers.aggregatevalues;

import java.util.HashMap;
import java.util.Map;

/**
 * implementation of the AggregateValue for value to count maps (mode, exactperc)
 */
public class ValuesAndCountsAggregateValue extends BaseAggregateValue {

	private Map<Object, Long> valCounts = new HashMap<Object, Long>();

	@SuppressWarnings("unchecked")
	@Override
	public AggregateValue accumulate(Object value) {
		add((Map<Object, Long>) value);
		return this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public AggregateValue accumulate(AggregateValue aggregateValue) {
		add((Map<Object, Long>) aggregateValue.getValue());
		return this;
	}

	private void add(Map<Object, Long> other) {
		for (Map.Entry<Object, Long> e : other.entrySet()) {
			// Counts for equal keys add, e.g. {a=2} then {a=3, b=1} gives {a=5, b=1}.
			valCounts.merge(e.getKey(), e.getValue(), Long::sum);
		}
	}

	@Override
	public Object getValue() {
		return valCounts;
	}
}
