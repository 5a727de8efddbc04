/*
 * Merges maps of bucket time to value string into one map sorted by time. A bucket seen once keeps
 * its string. A repeated bucket's two strings are combined as decimals: by max, by min or, for any
 * other function, by sum.
 */
package com.splunk.df.search.compute.transformers.aggregatevalues;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

/**
 * implementation of the AggregateValue for sparklines: bucket time to bucket value; values of the
 * same bucket merge by the sparkline's function (max, min, otherwise added)
 */
public class SparklineAggregateValue extends BaseAggregateValue {

	private final String function;
	/**
	 * The TreeMap keeps buckets ordered by time, and getValue hands out this map itself.
	 */
	private TreeMap<Long, String> buckets = new TreeMap<Long, String>();

	public SparklineAggregateValue(String function) {
		this.function = function;
	}

	@SuppressWarnings("unchecked")
	@Override
	public AggregateValue accumulate(Object value) {
		add((Map<Long, String>) value);
		return this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public AggregateValue accumulate(AggregateValue aggregateValue) {
		add((Map<Long, String>) aggregateValue.getValue());
		return this;
	}

	private void add(Map<Long, String> other) {
		for (Map.Entry<Long, String> e : other.entrySet()) {
			String cur = buckets.get(e.getKey());
			buckets.put(e.getKey(), cur == null ? e.getValue() : combine(cur, e.getValue()));
		}
	}

	private String combine(String a, String b) {
		try {
			BigDecimal x = new BigDecimal(a);
			BigDecimal y = new BigDecimal(b);
			if ("max".equalsIgnoreCase(function)) {
				return x.compareTo(y) >= 0 ? a : b;
			}
			if ("min".equalsIgnoreCase(function)) {
				return x.compareTo(y) <= 0 ? a : b;
			}
			// The sum is kept as plain decimal text, e.g. "1.5" and "2" give "3.5".
			return x.add(y).toPlainString();
		} catch (NumberFormatException e) {
			// If either string is not a number, the value already in the bucket is kept.
			return a;
		}
	}

	@Override
	public Object getValue() {
		return buckets;
	}
}
