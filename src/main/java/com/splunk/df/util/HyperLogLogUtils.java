/*
 * Merges two serialized HyperLogLog sketches into one serialized sketch; a parse error or a merge
 * of incompatible sketches is rethrown unchecked.
 */
package com.splunk.df.util;

import com.clearspring.analytics.stream.cardinality.HyperLogLog;

public class HyperLogLogUtils {
	
	
	public static byte[] accumulateHLL(byte[] val1, byte[] val2) {

		try {
			HyperLogLog hll1 = HyperLogLog.Builder.build(val1);
			HyperLogLog hll2 = HyperLogLog.Builder.build(val2);
			hll1.addAll(hll2);
			return hll1.getBytes();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
			
}
