/*
 * Builds the input of a sort command and sorts it. Before the source is built, it reads
 * "headImposedLimit", which a head command may set, and passes it to the dataset sort, using -1
 * when it is absent. The source is built either by the base transformer factory, whose output is
 * cached on disk, or by the source's registered transformer, which always runs non-streaming. The
 * sort command is stored under "command.node" before sorting.
 */
package com.splunk.df.search.compute.transformers;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.SortCommand;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.Transformer;
import com.splunk.df.search.compute.TransformerRegistry;

import org.apache.log4j.Logger;

public class SortTransformer implements Transformer {

	static final Logger logger = Logger.getLogger(SortTransformer.class);
	
	@Override
	public DistributedDataset transform(DistributedDataset dd,
			CommandNode qcmd, boolean streaming, ComputeEngineContext ctx) {
		// -1 means no head limit applies. The key is read before the source runs, because head
		// removes it once this call returns.
		int headImposedLimit = -1;
		if (ctx.hasContext("headImposedLimit") == true) {
			headImposedLimit = (Integer) ctx.get("headImposedLimit");
			logger.info(String.format("head imposed limit set to: %d", headImposedLimit));
		}
		
		DistributedDataset outputdd = dd;
		// apply the source transformer
		CommandNode source = qcmd.getSource();
		if (source == null) {
			logger.debug("source for sort command not present!");
			throw new RuntimeException("source not found for sort command");
		}
		boolean executeExternal = !BaseTransformerFactory.getInstance().canExecuteExternal(qcmd, source);
		if (executeExternal == true) {
			outputdd = BaseTransformerFactory.getInstance().transform(outputdd, qcmd, ctx);
			// The factory-built input is cached on disk before sorting.
			outputdd = outputdd.cacheDisk();
		} else {
			Transformer t = ((TransformerRegistry) ctx.get("dfs.dataset.transformer.registry")).getTransformer(source);			
			// The source is always run with streaming off, whatever the caller asked for.
			outputdd = t.transform(outputdd, source, false, ctx);
		}
		
		// add the command node also to context
		ctx.addContext("command.node" , qcmd);
		
		// sort the input
		return outputdd.sort((SortCommand)qcmd, headImposedLimit);
	}

	@Override
	public String name() {
		return "SortTransformer";
	}

}
