package com.splunk.df.search.compute.transformers.aggregatevalues;

import com.clearspring.analytics.stream.cardinality.HyperLogLog;
import com.splunk.df.util.HyperLogLogUtils;

import java.io.IOException;

/**
 * implementation of the AggregateValue for a HyperLogLog sketch kept as bytes (estdc)
 */
public class HyperLogLogAggregateValue extends BaseAggregateValue {

	private byte[] hllBytes;

	public HyperLogLogAggregateValue() {
		// The seed is an empty sketch with log2m 16, stored as bytes.
		hllBytes = bytes(new HyperLogLog(16));
	}

	private static byte[] bytes(HyperLogLog hll) {
		try {
			return hll.getBytes();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public AggregateValue accumulate(Object value) {
		// The extractor gives bytes, or an empty HyperLogLog object for a missing value.
		byte[] other = value instanceof HyperLogLog ? bytes((HyperLogLog) value) : (byte[]) value;
		hllBytes = HyperLogLogUtils.accumulateHLL(hllBytes, other);
		return this;
	}

	@Override
	public AggregateValue accumulate(AggregateValue aggregateValue) {
		// Merges another partial's bytes into this one; the partial must hold byte[].
		hllBytes = HyperLogLogUtils.accumulateHLL(hllBytes, (byte[]) aggregateValue.getValue());
		return this;
	}

	@Override
	public Object getValue() {
		// finalize rebuilds a HyperLogLog from these bytes to read the cardinality.
		return hllBytes;
	}
}
