package com.splunk.df.search.compute.transformers;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.df.search.compute.BaseTransformer;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.SearchResult;

import java.util.List;

/**
 * The pre-staged source: runs the pre-staged form of the search (prestats, pre-dedup) natively on
 * the search heads, one partition set per head as SplunkRestSearcher does, and marks the rows as
 * precomputed pre-staged data.
 */
public class NativeSearchParallelizer extends BaseTransformer {

	/**
	 * One searcher per transformer, shared by getMetaInfo and explode.
	 */
	private final SplunkRestSearcher searcher = new SplunkRestSearcher();

	/**
	 * Transformers are made by reflection, which needs this public no-argument constructor.
	 */
	public NativeSearchParallelizer() {
	}

	@Override
	public DistributedDataset transform(DistributedDataset dd, CommandNode qcmd, boolean streaming,
			ComputeEngineContext ctx) {
		// Metadata comes first; explode lays out the per-head partitions from it.
		return explode(dd, qcmd, ctx, getMetaInfo(dd, qcmd, ctx));
	}

	@Override
	public List<SearchResult> getMetaInfo(DistributedDataset dd, CommandNode qcmd, ComputeEngineContext ctx) {
		return searcher.getMetaInfo(dd, qcmd, ctx);
	}

	@Override
	public DistributedDataset explode(DistributedDataset dd, CommandNode qcmd, ComputeEngineContext ctx,
			List<SearchResult> metaInfo) {
		// The hint makes field extraction treat the rows as precomputed pre-staged data.
		return searcher.explode(dd, qcmd, ctx, metaInfo)
				.setExtractionHint(FieldExtractor.ExtractionHint.PRECOMPUTED_PRE_STAGED);
	}

	@Override
	public String name() {
		return "NSPTransformer";
	}
}
