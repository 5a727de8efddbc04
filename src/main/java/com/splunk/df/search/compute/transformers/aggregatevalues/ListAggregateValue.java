/*
 * Collects string values into a list capped at maxLimit. It accepts either a raw list or another
 * list value. Values are appended in arrival order until the cap is reached, and anything beyond
 * the cap is dropped.
 */
package com.splunk.df.search.compute.transformers.aggregatevalues;

import java.util.ArrayList;
import java.util.List;

/**
 *  implementation of the AggregateValue for list results
 */
public class ListAggregateValue extends BaseAggregateValue {

	private List<String> valuesList = new ArrayList<String>();

	private int maxLimit;

	public ListAggregateValue (int maxLimitArg) {
		this.maxLimit = maxLimitArg;	
	}

	@Override
	public Object getValue() {
		return valuesList;
	}
	
	@Override
	public AggregateValue accumulate(Object value) {
		assert (value instanceof List);
		// This cast is unchecked. The list is assumed to hold strings.
		accumulateToLimit((List<String>) value);
		return this;
	}

	@Override
	public AggregateValue accumulate(AggregateValue aggregateValue) {
		assert (aggregateValue instanceof ListAggregateValue);
		accumulateToLimit((List<String>) aggregateValue.getValue());
		return this;
	}

	private void accumulateToLimit(List<String> listToAdd) {
		int currSize = valuesList.size();
		// A full list or a null input is a no-op.
		if (currSize >= this.maxLimit || null == listToAdd) {
			return;
		}
		// For example, with maxLimit 3, two current items and an incoming [a, b, c], only [a] is
		// appended.
		int listIndex = Math.min(this.maxLimit - currSize, listToAdd.size());
		valuesList.addAll(listToAdd.subList(0, listIndex));
	}

	
	/**
	 * Lowering the limit does not trim values already held. It only stops further appends.
	 */
	public void setMaxLimit(int maxLimit) {
		this.maxLimit = maxLimit;
	}
}
