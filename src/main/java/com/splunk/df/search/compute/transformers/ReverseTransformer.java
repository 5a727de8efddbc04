package com.splunk.df.search.compute.transformers;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.Transformer;
import com.splunk.df.search.compute.TransformerRegistry;

import org.apache.log4j.Logger;

/**
 * Reverses the order of the rows of its source.
 */
public class ReverseTransformer implements Transformer {

	static final Logger logger = Logger.getLogger(ReverseTransformer.class);

	/**
	 * The output of the command's source: from the base transformer when no command of this
	 * engine lies upstream, else from the source's own transformer. A command without a source
	 * gives dd.
	 */
	static DistributedDataset source(DistributedDataset dd, CommandNode cmd, boolean streaming, ComputeEngineContext ctx) {
		CommandNode source = cmd.getSource();
		if (source == null) {
			return dd;
		}
		// No command of this engine upstream, so the base transformer builds the input from dd.
		if (!BaseTransformerFactory.getInstance().canExecuteExternal(cmd, source)) {
			logger.debug("Will execute base transformer to input create dataset");
			return BaseTransformerFactory.getInstance().transform(dd, cmd, ctx);
		}
		// The registry must be in ctx under this key. Each source's transformer in turn reads its
		// own source, down to dd or the base transformer.
		Transformer t = ((TransformerRegistry) ctx.get("dfs.dataset.transformer.registry")).getTransformer(source);
		return t.transform(dd, source, streaming, ctx);
	}

	@Override
	public DistributedDataset transform(DistributedDataset dd, CommandNode qcmd, boolean streaming,
			ComputeEngineContext ctx) {
		// reverse needs the whole input, as sort does
		return source(dd, qcmd, false, ctx).reverse();
	}

	@Override
	public String name() {
		return "ReverseTransformer";
	}
}
