/*
 * Collects the distinct objects from raw sets or from other set values into one HashSet. getValue
 * returns that internal set itself.
 */
package com.splunk.df.search.compute.transformers.aggregatevalues;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;

/**
 *  implementation of the AggregateValue for set results
 */
public class SetAggregateValue extends BaseAggregateValue {

	private Set<Object> objectSet = new HashSet<Object>();

	@Override
	public Object getValue() {
		return objectSet;
	}
	
	@Override
	public AggregateValue accumulate(Object value) {
		assert (value instanceof Set);
		// Duplicates are merged using equals and hashCode.
		objectSet.addAll((Set<?>)value);
		return this;
	}

	@Override
	public AggregateValue accumulate(AggregateValue aggregateValue) {
		assert (aggregateValue instanceof SetAggregateValue);
		objectSet.addAll((Set<?>)aggregateValue.getValue());
		return this;
	}
	
	@Override
	public String toString() {
		// Renders the elements in braces, separated by commas, in HashSet iteration order.
		return ArrayUtils.toString(objectSet.toArray());
	}

}
