/*
 * Builds the left and right inputs of a join and joins them. Each side comes either from the base
 * transformer factory or from the registered transformer for that side's command. The max,
 * usetime, earlier and overwrite options are only logged. After each side is built, the
 * "numfields" context value (default 6) is read; the two values are summed and written back,
 * together with the join command under "command.node", before the join runs. Sides built by the
 * factory are flagged for repartitioning.
 */
package com.splunk.df.search.compute.transformers;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.JoinCommand;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.Transformer;
import com.splunk.df.search.compute.TransformerRegistry;

import org.apache.log4j.Logger;

public class JoinTransformer implements Transformer {

	static final Logger logger = Logger.getLogger(JoinTransformer.class);
	
	@Override
	public DistributedDataset transform(DistributedDataset dd,
			CommandNode qcmd, boolean streaming, ComputeEngineContext ctx) {
		return _transform(ctx, dd, (JoinCommand)qcmd, streaming);
	}

	private static DistributedDataset _transform(ComputeEngineContext ctx, DistributedDataset dd,
			JoinCommand jcmd , boolean streaming) {
		if (jcmd.getMax() != 0) {
			logger.info(String.format("DFS does not support non zero max value: %d, defaulting it to 0", jcmd.getMax()));
		}
		
		if (jcmd.isUsetime() || jcmd.isEarlier() || jcmd.isOverwrite()) {
			logger.info("DFS does not support usetime, earlier or overwrite options hence ignoring them");
		}
		
		CommandNode lhs = jcmd.getLhs();
		
		// A null side falls back to the incoming dataset itself.
		DistributedDataset lhsdd = dd;
		boolean lhsRepartition = false;
		boolean rhsRepartition = false;
		if (lhs != null) {
			boolean executeExternal = !BaseTransformerFactory.getInstance().canExecuteExternal(jcmd, lhs);
			if (executeExternal == true) {
				lhsdd = BaseTransformerFactory.getInstance().transform(lhsdd, lhs, ctx);
				logger.debug("Base transformer used to create lhs dataset"); 
				lhsRepartition = true;
			} else {
				Transformer t = ((TransformerRegistry) ctx.get("dfs.dataset.transformer.registry")).getTransformer(lhs);
				lhsdd = t.transform(lhsdd, lhs, streaming, ctx);	
			}
		}
		// Read right after the left side is built, so it reflects whatever that transform left in
		// the context.
		int numFieldsLhs = 6;
		if (ctx.hasContext("numfields")) {
			numFieldsLhs = (Integer) ctx.get("numfields");
		}
		// handle rhs
		CommandNode rhs = jcmd.getRhs();
		DistributedDataset rhsdd = dd;
		if (rhs != null) {
			boolean executeExternal = !BaseTransformerFactory.getInstance().canExecuteExternal(jcmd, rhs);
			if (executeExternal == true) {
				rhsdd = BaseTransformerFactory.getInstance().transform(rhsdd, rhs, ctx);
				logger.debug("Base transformer used to create rhs dataset");
				rhsRepartition = true;
			} else {
				Transformer t = ((TransformerRegistry) ctx.get("dfs.dataset.transformer.registry")).getTransformer(rhs);
				rhsdd = t.transform(rhsdd, rhs, streaming, ctx);
			}
		}
		
		
		

		// If the right side's transform sets no value, this reads the same value the left side
		// saw.
		int numFieldsRhs = 6;
		if (ctx.hasContext("numfields")) {
			numFieldsRhs = (Integer) ctx.get("numfields");
		}
		// For example, 8 from the left and 10 from the right publish 18; with no value in the
		// context at all, both default and the sum is 12.
		int numFields = numFieldsRhs + numFieldsLhs;
		
		ctx.addContext("command.node" , jcmd);
		// add the number of fields as a context
		ctx.addContext("numfields", numFields);

		logger.debug(String.format("join: lhs pars: %d, rhs pars: %d", lhsdd.partitions(), rhsdd.partitions()));
		// Each repartition flag is true only when that side was built by the base transformer
		// factory.
		return lhsdd.join(rhsdd, jcmd, lhsRepartition, rhsRepartition);
	}

	@Override
	public String name() {
		return "com.splunk.df.search.compute.transformers.JoinTransformer";
	}
}
