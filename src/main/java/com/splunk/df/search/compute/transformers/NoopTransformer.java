/*
 * Returns the output of the command's source unchanged, with ReverseTransformer.source picking the
 * base transformer or the source's own transformer.
 */
package com.splunk.df.search.compute.transformers;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.Transformer;

/**
 * Passes the output of its source through unchanged.
 */
public class NoopTransformer implements Transformer {

	@Override
	public DistributedDataset transform(DistributedDataset dd, CommandNode qcmd, boolean streaming,
			ComputeEngineContext ctx) {
		// The streaming flag is passed through as given; reverse and tail force it off.
		return ReverseTransformer.source(dd, qcmd, streaming, ctx);
	}

	@Override
	public String name() {
		return "NoopTransformer";
	}
}
