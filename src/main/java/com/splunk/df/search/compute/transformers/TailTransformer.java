/*
 * Keeps the last N rows of the source's output, with N taken from the command's limit. The source
 * is read without streaming, and DistributedDataset.last does the cut.
 */
package com.splunk.df.search.compute.transformers;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.TailCommand;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.Transformer;

/**
 * Keeps the last N rows of its source, last row first.
 */
public class TailTransformer implements Transformer {

	@Override
	public DistributedDataset transform(DistributedDataset dd, CommandNode qcmd, boolean streaming,
			ComputeEngineContext ctx) {
		// The limit is parsed from its text form, so text that is not a long throws
		// NumberFormatException.
		long n = Long.parseLong(((TailCommand) qcmd).getLimit().toString());
		// Streaming is off because the last rows are known only once the whole input has been
		// read.
		return ReverseTransformer.source(dd, qcmd, false, ctx).last(n);
	}

	@Override
	public String name() {
		return "TailTransformer";
	}
}
