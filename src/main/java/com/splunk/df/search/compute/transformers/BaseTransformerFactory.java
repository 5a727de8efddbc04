/*
 * Routes data-loading work to one of several registered base transformers, picked per request by
 * the "externalSource" entry of the context. The shared instance seeds its name-to-transformer map
 * in the constructor, and addTransformer can extend it. transform, getMetaInfo and explode each
 * look up the selected transformer again on every call and delegate to it. canExecuteExternal
 * walks a command's upstream chain to decide where its input comes from, and getActualSpl renders
 * a supported command back into SPL text.
 */
package com.splunk.df.search.compute.transformers;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.DedupCommand;
import com.splunk.commons.ast.nodes.commands.EvalCommand;
import com.splunk.commons.ast.nodes.commands.FieldsCommand;
import com.splunk.commons.ast.nodes.commands.HeadCommand;
import com.splunk.commons.ast.nodes.commands.JoinCommand;
import com.splunk.commons.ast.nodes.commands.NoOpCommand;
import com.splunk.commons.ast.nodes.commands.RenameCommand;
import com.splunk.commons.ast.nodes.commands.ReverseCommand;
import com.splunk.commons.ast.nodes.commands.SearchCommand;
import com.splunk.commons.ast.nodes.commands.SortCommand;
import com.splunk.commons.ast.nodes.commands.StatsCommand;
import com.splunk.commons.ast.nodes.commands.TableCommand;
import com.splunk.commons.ast.nodes.commands.TailCommand;
import com.splunk.commons.ast.nodes.commands.UnionCommand;
import com.splunk.commons.ast.nodes.commands.UnknownCommand;
import com.splunk.commons.ast.nodes.commands.WhereCommand;
import com.splunk.commons.visitors.SplFormatter;
import com.splunk.df.search.compute.BaseTransformer;
import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.SearchResult;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * BaseTransformerFactory provides all the external access for the executing different base transformer depending ont the 
 * source of the data (SRF, Splunk)
 *
 */
public class BaseTransformerFactory implements ComputeEngineConstants {
    
    static final Logger logger = Logger.getLogger(BaseTransformerFactory.class);

    /**
     * Keyed by registration name; the "externalSource" value in a context must equal one of these
     * keys for delegation to find a transformer.
     */
    private HashMap<String, BaseTransformer> transformers = new HashMap<>();

    /**
     * Created lazily by the first getInstance call and then shared by every transformer that
     * consults the factory.
     */
    private static BaseTransformerFactory singleton;

    /**
     * These three names are the keys that "externalSource" can select without further
     * registration; isPreStaged treats "NSPTransformer" specially.
     */
    private BaseTransformerFactory() { 
        transformers.put("RdinTransformer", new RdInTransformer());
        transformers.put("NSPTransformer", new NativeSearchParallelizer());
        transformers.put("SplunkRestTransformer", new SplunkRestSearcher());
    }

    public static BaseTransformerFactory getInstance() {
        if(singleton == null)
            singleton = new BaseTransformerFactory();
        return singleton;
    }

    /**
     * determines if the command should be converted into splunk SPL or not.
     */
    public boolean canExecuteExternal(CommandNode node, CommandNode parent) {
        // Both arguments are required; node itself is only checked here and passed unchanged
        // through the recursion, so the answer depends on parent's chain alone.
        if(node == null || parent == null)
            throw new IllegalArgumentException("Command node cannot be null");

        // Finding any of these command types at the current position ends the walk with true;
        // SearchCommand and TableCommand are not in the list, so the walk passes through them.
        if (   (parent instanceof HeadCommand)
                || (parent instanceof JoinCommand)
                || (parent instanceof ReverseCommand)
                || (parent instanceof SortCommand)
                || (parent instanceof StatsCommand)
                || (parent instanceof TailCommand)
                || (parent instanceof UnionCommand)
                || (parent instanceof FieldsCommand)
                || (parent instanceof RenameCommand)
                || (parent instanceof UnknownCommand)
                || (parent instanceof DedupCommand)
                || (parent instanceof EvalCommand)
                || (parent instanceof NoOpCommand)
                || (parent instanceof WhereCommand)) {

            return true;
        } 
        // Only the first source is followed, so in a multi-source command the other branches are
        // never inspected; a command with no sources ends the walk with false.
        CommandNode[] sources = parent.getSources();
        if(sources == null || sources.length == 0)
            return false;
        else 
            parent = sources[0];
        // Example: parent is a SearchCommand whose first source is a HeadCommand, so this call
        // gets true; if instead that SearchCommand had no sources, the result would be false.
        // Callers negate the result and send the command to the external source when it is false.
        return canExecuteExternal(node, parent);
    }

    /**
     * Formats the given command back into SPL.
     */
    public static String getActualSpl(CommandNode cmd) {

        // Each cast below selects the matching typed visit overload, because Java resolves
        // overloads from the static type; JoinCommand, UnknownCommand and any unlisted type fall
        // through to the exception.
        SplFormatter fmt = new SplFormatter();

        if(cmd instanceof EvalCommand) 
            return fmt.visit((EvalCommand) cmd);
        else if(cmd instanceof FieldsCommand) 
            return fmt.visit((FieldsCommand) cmd);
        else if(cmd instanceof HeadCommand) 
            return fmt.visit((HeadCommand) cmd);
        else if(cmd instanceof ReverseCommand) 
            return fmt.visit((ReverseCommand) cmd);
        else if(cmd instanceof StatsCommand) 
            return fmt.visit((StatsCommand) cmd);
        else if(cmd instanceof SearchCommand) 
            return fmt.visit((SearchCommand) cmd);
        else if(cmd instanceof SortCommand) 
            return fmt.visit((SortCommand) cmd);
        else if(cmd instanceof TableCommand) 
            return fmt.visit((TableCommand) cmd);
        else if(cmd instanceof TailCommand) 
            return fmt.visit((TailCommand) cmd);
        else if(cmd instanceof UnionCommand) 
            return fmt.visit((UnionCommand) cmd);
        else if(cmd instanceof DedupCommand)
            return fmt.visit((DedupCommand) cmd);
        else if(cmd instanceof RenameCommand) 
            return fmt.visit((RenameCommand) cmd);
        else if(cmd instanceof WhereCommand) 
            return fmt.visit((WhereCommand) cmd);
        else if(cmd instanceof NoOpCommand) 
            return fmt.visit((NoOpCommand) cmd);
        else 
            throw new IllegalStateException("Unsupported search command: " + cmd);    
    }

    /**
     * An "externalSource" value that is not a key in the map yields null here.
     */
    private BaseTransformer getDefaultTransformer(ComputeEngineContext ctx) {
        String defaultExternal = (String) ctx.get("externalSource");
        logger.debug(String.format("Default external : %s", defaultExternal));
        return transformers.get(defaultExternal);
    }

    public DistributedDataset transform(DistributedDataset dd, CommandNode node, ComputeEngineContext ctx) {
        return getDefaultTransformer(ctx).transform(dd, node, false, ctx);
    }

    /**
     * True only when the selected source is "NSPTransformer"; DedupTransformer uses this to switch
     * to a pre-dedup form of its command.
     */
    public boolean isPreStaged(ComputeEngineContext ctx) {
        if(ctx.get("externalSource").equals("NSPTransformer"))
            return true;
        return false;
    }

    /**
     * The first registration under a name wins: a duplicate name returns false and leaves the
     * existing transformer in place.
     */
    public boolean addTransformer(String name, BaseTransformer transformer) {
        if (transformers.containsKey(name))
            return false;
        transformers.put(name, transformer);
        return true;
    }

    /**
     * Like transform and explode, this re-reads "externalSource" from ctx on each call, so
     * different contexts can use different sources through the same shared factory.
     */
    public List<SearchResult> getMetaInfo(DistributedDataset dd, CommandNode node,
            ComputeEngineContext ctx) {
        return getDefaultTransformer(ctx).getMetaInfo(dd, node, ctx);
    }

    public DistributedDataset explode(DistributedDataset dd, CommandNode node,
            ComputeEngineContext ctx, List<SearchResult> metainfo) {
        return getDefaultTransformer(ctx).explode(dd, node, ctx, metainfo);
    }
}
