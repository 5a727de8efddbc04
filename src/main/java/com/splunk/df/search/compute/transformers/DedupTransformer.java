/*
 * Executes a dedup command in two stages: it first obtains the input rows, then removes duplicates
 * on the command's fields. The input comes from the selected external source when no listed
 * command appears upstream. Otherwise the source command's own transformer, looked up in the
 * context's registry, produces it. The same decision flag is handed to the dataset's dedup so it
 * knows which path produced the rows.
 */
package com.splunk.df.search.compute.transformers;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.DedupCommand;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.Transformer;
import com.splunk.df.search.compute.TransformerRegistry;

import org.apache.log4j.Logger;

public class DedupTransformer implements Transformer {
    
    static final Logger logger = Logger.getLogger(DedupTransformer.class);

    @Override
    public DistributedDataset transform(DistributedDataset dd, CommandNode cmd, boolean streaming,
            ComputeEngineContext ctx) {
        // we will consult the base transformer now
        DistributedDataset outputdd = dd;
        // Set when the command is rewritten for a pre-staged source; it is not read again within
        // this method.
        boolean isPreDedup = false;
        DedupCommand dedupCmd = (DedupCommand) cmd;
        // A missing source is treated as a malformed AST and aborts with a RuntimeException before
        // any data is read.
        CommandNode srcCommand = cmd.getSource();
        if (srcCommand == null) {
            logger.error("Source for dedup command not present in the AST");
            throw new RuntimeException("Source for dedup command not present in the AST");
        }
        // Negated: true means canExecuteExternal found none of its listed command types upstream,
        // so the whole dedup request goes to the external source.
        boolean executeExternal = !BaseTransformerFactory.getInstance().canExecuteExternal(
                cmd, srcCommand);
        if (executeExternal) {
            logger.info(String.format("Looks like no reporting command is present in upstream command list: %s, hence triggering base transformer to read the initial srs", srcCommand.getCommandName()));
            CommandNode externalCmd = dedupCmd;
            // With the "NSPTransformer" source, the command is converted relative to its source
            // before being sent out, instead of sending the dedup command as is.
            if (BaseTransformerFactory.getInstance().isPreStaged(ctx)) {
                isPreDedup = true;
                externalCmd = dedupCmd.convertToPreDedup(srcCommand);
            }
            outputdd = BaseTransformerFactory.getInstance().transform(outputdd, externalCmd, ctx);
        } else {
            logger.info(String.format("will invoke the source transformer since it appears reporting: %s", srcCommand.getCommandName()));
            String cmdName = srcCommand.getCommandName();
            // The registry stored under "dfs.dataset.transformer.registry" maps the source command
            // to its transformer; an unregistered source aborts rather than silently skipping
            // upstream work.
            Transformer t = ((TransformerRegistry) ctx.get("dfs.dataset.transformer.registry"))
                    .getTransformer(srcCommand);
            if(t == null){
                logger.error("Source transformer not found for command " +cmdName);
                throw new RuntimeException("Source transformer not found for command " +cmdName);
            }
                
            outputdd = t.transform(dd, srcCommand, streaming, ctx);
        }
        // A dedup with no fields, or a null field array, returns the input unchanged from either
        // path.
        FieldNode[] fields = dedupCmd.getFields();
        if (fields != null && fields.length > 0) {
            logger.debug(String.format("will execute dedup operation since found: %d fields", fields.length));
            outputdd = outputdd.dedup(dedupCmd, executeExternal);
        } else {
            logger.debug(String.format("no fields found inside dedup command hence not executing dedup operation"));
        }
        return outputdd;
    }
    
    @Override
    public String name() {
        return "DedupTransformer";
    }
    
}
