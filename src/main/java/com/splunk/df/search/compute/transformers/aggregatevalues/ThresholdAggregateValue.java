/*
 * Keeps a running minimum or maximum of the values fed to it, with MIN or MAX fixed by
 * getInstance. Single items and merged partial aggregates both pass through compareAndSet. write
 * and read move the value and function through a stream and must stay in step.
 */
package com.splunk.df.search.compute.transformers.aggregatevalues;

import com.splunk.df.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;

import org.apache.log4j.Logger;

public class ThresholdAggregateValue extends BaseAggregateValue {
	private static final long serialVersionUID = 1L;

	static final Logger logger = Logger.getLogger(ThresholdAggregateValue.class);

	public enum THRESHOLD_FUNCTION {
		MIN, MAX
	}

	
	/**
	 * Current extreme, null until the first item; after read it holds the value's string form.
	 */
	private Object val = null;

	private THRESHOLD_FUNCTION thresholdFunction;

	private ThresholdAggregateValue(THRESHOLD_FUNCTION thresholdFunction) {
		this.thresholdFunction = thresholdFunction;
	}

	private ThresholdAggregateValue(Object val, THRESHOLD_FUNCTION function) {
		this.thresholdFunction = function;
		this.val = val;
	}

	public static ThresholdAggregateValue getInstance(THRESHOLD_FUNCTION thresholdFunction) {
		return new ThresholdAggregateValue(thresholdFunction);
	}

	@Override
	public AggregateValue accumulate(Object item) {
		if (val == null) {
			val = item;
		} else {
			compareAndSet(item);
		}
		return this;
	}

	@Override
	public AggregateValue accumulate(AggregateValue aggregateValue) {
		// Checked only when assertions are enabled; the other aggregate's value is then merged
		// like a single item.
		assert aggregateValue instanceof ThresholdAggregateValue;

		compareAndSet(aggregateValue.getValue());
		return this;
	}

	private void compareAndSet(Object item) {
		int result = 0;

		// An absent or empty current value is replaced by any item, and an absent or empty item
		// never displaces a value.
		if (null == val || val.toString().isEmpty()) {
			val = item;
			return;
		}
		if (null == item || item.toString().isEmpty()) {
			return;
		}
		try {
			// Example: val "9" and item "10" give result -1, so MAX takes "10" and MIN keeps "9";
			// on a tie the item wins.
			result = (new BigDecimal(val.toString()).compareTo(new BigDecimal(item.toString())));
			val = (thresholdFunction == THRESHOLD_FUNCTION.MIN) ? ((result < 0) ? val : item)
					: ((result > 0) ? val : item);
		} catch (NumberFormatException e) {
			// If either side fails to parse as a number, plain string order applies, in which "9"
			// sorts after "10".
			result = (val.toString().compareTo(item.toString()));
			val = (thresholdFunction == THRESHOLD_FUNCTION.MIN) ? ((result < 0) ? val : item)
					: ((result > 0) ? val : item);
		}
	}

	@Override
	public Object getValue() {
		return val;
	}
	
	/**
	 * Layout: an int flag for the value, its string if present, then an int flag for the function
	 * and its ordinal if present.
	 */
	public static void write(OutputStream os, ThresholdAggregateValue aggrVal) throws IOException {
		if(aggrVal.val == null) {
			Utils.write(os, 0);
		} else {
			Utils.write(os, 1);
		}
		if(aggrVal.val != null) {
			Utils.write(os, aggrVal.val.toString());	
		}
		if(aggrVal.thresholdFunction == null) {
			Utils.write(os, 0);
		} else {
			Utils.write(os, 1);
		}
		if(aggrVal.thresholdFunction != null) {
			Utils.write(os, aggrVal.thresholdFunction.ordinal());
		}
	}
	
	public static ThresholdAggregateValue read(InputStream is) throws IOException {
		boolean isValPresent = Utils.readInt(is) == 1 ? true : false;
		Object val = null;
		if(isValPresent) {
			val = Utils.readString(is);
		}
		
		THRESHOLD_FUNCTION func = null;
		boolean isFuncPresent = Utils.readInt(is) == 1 ? true : false;
		if(isFuncPresent) {
			int funcType = Utils.readInt(is);
			// Ordinals are matched back to constants, so the enum order must match the writer's;
			// any other number throws.
			if(funcType == THRESHOLD_FUNCTION.MAX.ordinal()) {
				func = THRESHOLD_FUNCTION.MAX;
			} else if (funcType == THRESHOLD_FUNCTION.MIN.ordinal()) {
				func = THRESHOLD_FUNCTION.MIN;
			} else {
				throw new RuntimeException(String.format("%d func type not supported", funcType)); 
			}
		}
		return new ThresholdAggregateValue(val, func);
	}

}
