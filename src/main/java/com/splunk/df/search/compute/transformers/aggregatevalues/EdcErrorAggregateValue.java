package com.splunk.df.search.compute.transformers.aggregatevalues;

import com.splunk.df.util.HyperLogLogUtils;

/**
 * implementation of the AggregateValue for estdc_error: the exact value set and the sketch
 */
public class EdcErrorAggregateValue extends BaseAggregateValue {

	/**
	 * Starts empty, so a value that only merges in partials still has a set and sketch.
	 */
	private EdcErrorInfo info = new EdcErrorInfo();

	@Override
	public AggregateValue accumulate(Object value) {
		// A missing value arrives as an empty map and adds nothing.
		if (value instanceof EdcErrorInfo) {
			merge((EdcErrorInfo) value);
		}
		return this;
	}

	@Override
	public AggregateValue accumulate(AggregateValue aggregateValue) {
		// The partial must come from another EdcErrorAggregateValue, or the cast fails.
		merge((EdcErrorInfo) aggregateValue.getValue());
		return this;
	}

	private void merge(EdcErrorInfo other) {
		// The set union gives the exact count. The sketch is merged alongside so both cover the
		// same values.
		info.objectSet.addAll(other.objectSet);
		info.hllBytes = HyperLogLogUtils.accumulateHLL(info.hllBytes, other.hllBytes);
	}

	@Override
	public Object getValue() {
		return info;
	}
}
