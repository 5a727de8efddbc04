package com.splunk.df.search.compute.transformers;

import com.splunk.commons.ast.nodes.expressions.AggregateNode;
import com.splunk.df.search.compute.SearchResult;

/**
 * Extracts the value of a field from a SearchResult for an aggregate expression, guided by an
 * extraction hint.
 * 
 */
public interface FieldExtractor {
	
	/**
	 * Tells an extractor whether aggregate values were precomputed and whether the source was
	 * pre-staged.
	 */
	public enum ExtractionHint {
		PRECOMPUTED_PRE_STAGED,
		PRECOMPUTED_NO_PRE_STAGING,
		NOT_PRECOMPUTED,
		UNKNOWN
	}
	
	Object extract(SearchResult sr, AggregateNode aggExp, SearchResult.FieldMeta fieldName, ExtractionHint hint);
}
