package com.splunk.df.search.compute.transformers;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.Transformer;

/**
 * Commands this engine has no transformer for: they run with the search input, through the base
 * transformer; above a command of this engine they cannot run and are refused.
 */
public class ExternalTransformerImpl implements Transformer {

	@Override
	public DistributedDataset transform(DistributedDataset dd, CommandNode qcmd, boolean streaming,
			ComputeEngineContext ctx) {
		CommandNode source = qcmd.getSource();
		// canExecuteExternal holding means a command of this engine lies upstream, which such a
		// command cannot follow.
		if (source != null && BaseTransformerFactory.getInstance().canExecuteExternal(qcmd, source)) {
			throw new UnsupportedOperationException(String.format(
					"command %s cannot run after a command executed by the compute engine", qcmd.getCommandName()));
		}
		// The base transformer runs the command from the search input dd, including when the
		// command has no source.
		return BaseTransformerFactory.getInstance().transform(dd, qcmd, ctx);
	}

	@Override
	public String name() {
		return "ExternalTransformer";
	}
}
