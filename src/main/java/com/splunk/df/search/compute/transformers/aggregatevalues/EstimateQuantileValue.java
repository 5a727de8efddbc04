/*
 * Keeps a t-digest for quantile estimation in serialized small-byte form. Each accumulate
 * deserializes both digests, merges the other into this one, and reserializes the result into a
 * new buffer. The digest starts empty, using the compression constant inherited from the constants
 * interface. getQuantile decodes the current bytes to answer a query.
 */
package com.splunk.df.search.compute.transformers.aggregatevalues;

import com.tdunning.math.stats.MergingDigest;
import com.tdunning.math.stats.TDigest;

import java.nio.ByteBuffer;

/**
 *  implementation of the AggregateValue for quantile estimates kept in a t-digest
 */


public class EstimateQuantileValue extends BaseAggregateValue {

	/**
	 * Holds the serialized t-digest
	 */
	private ByteBuffer digestBytes;

	public EstimateQuantileValue() {
		TDigest digestQuantile = TDigest.createMergingDigest(QUANTILE_DIGEST_COMPRESSION);
		// The buffer is sized to exactly what the small encoding needs.
		digestBytes = ByteBuffer.allocate(digestQuantile.smallByteSize());
		digestQuantile.asSmallBytes(digestBytes);
	}

	@Override
	public AggregateValue accumulate(Object item) {
		assert (item instanceof ByteBuffer);
		doAccumulation((ByteBuffer) item);
		return this;
	}

	@Override
	public AggregateValue accumulate(AggregateValue aggregateItem) {
		assert(aggregateItem instanceof EstimateQuantileValue);
		doAccumulation((ByteBuffer) aggregateItem.getValue());
		return this;
	}

	@Override
	public Object getValue() {
		return digestBytes;
	}

	public Double getQuantile(Double q) {
		// Wrapping the backing array reads from offset 0. This works even though the buffer's
		// position sits at the end after writing.
		TDigest digestQuantile = MergingDigest.fromBytes(ByteBuffer.wrap(digestBytes.array()));
		return digestQuantile.quantile(q);
	}

	private void doAccumulation(ByteBuffer otherBytes) {
		TDigest otherDigest = MergingDigest.fromBytes(ByteBuffer.wrap(otherBytes.array()));
		TDigest digestQuantile = MergingDigest.fromBytes(ByteBuffer.wrap(digestBytes.array()));
		digestQuantile.add(otherDigest);
		// The merged digest may need more bytes than before, so the buffer is reallocated to its
		// new exact size rather than reused.
		digestBytes = ByteBuffer.allocate(digestQuantile.smallByteSize());
		digestQuantile.asSmallBytes(digestBytes);
	}
}
