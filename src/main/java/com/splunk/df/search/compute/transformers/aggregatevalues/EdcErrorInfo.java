/*
 * Pairs a set of objects with the serialized bytes of a HyperLogLog sketch. The default
 * constructor starts with an empty set and an empty sketch created with parameter 16. It wraps the
 * checked exception from serialization in a RuntimeException.
 */
package com.splunk.df.search.compute.transformers.aggregatevalues;

import com.clearspring.analytics.stream.cardinality.HyperLogLog;

import java.util.HashSet;
import java.util.Set;

public class EdcErrorInfo {

	public Set<Object> objectSet;
	public byte[] hllBytes;

	public EdcErrorInfo() {
		try {
			hllBytes = new HyperLogLog(16).getBytes();
			objectSet = new HashSet<Object>();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Stores the given references directly, without copying them.
	 */
	public EdcErrorInfo(Set<Object> objectSet, byte[] hllBytes) {
		this.hllBytes = hllBytes;
		this.objectSet = objectSet;
	}

}
