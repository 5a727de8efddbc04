/*
 * Combines the outputs of a union command's source subsearches into one dataset. transform reads
 * the extras setting and then picks one of two paths. The custom path gathers meta info for each
 * source from the base transformer factory. When sorting or cursoring is requested, it tags that
 * info with a dataset index and a streaming flag. It then explodes the input and calls
 * customUnion. The standard path runs each source's transformer. It unions the leading run of
 * streaming sources with the input first, then unions the remaining sources onto that result.
 */
package com.splunk.df.search.compute.transformers;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.commands.UnionCommand;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.Transformer;
import com.splunk.df.search.compute.TransformerRegistry;
import com.splunk.df.util.DFSException;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class UnionTransformer implements Transformer {

    static final Logger logger = Logger.getLogger(UnionTransformer.class);

    private static DistributedDataset _custom_transform(
            ComputeEngineContext ctx, DistributedDataset dd, UnionCommand ucmd) {

        CommandNode[] sources = ucmd.getSources();
        ArrayList<SearchResult> subsearchMetaInfoList = new ArrayList<SearchResult>();

        // streaming stays true only while every source seen so far is SP_STREAM. Once it turns
        // false it stays false, and from then on datasetId increases by one per source.
        boolean streaming = true;
        int datasetId = 1;
        final SearchResult.FieldMeta[] datasetFields = new SearchResult.FieldMeta[]{
                SearchResult.FieldMeta.newFieldMeta("_dataset_index"),
                SearchResult.FieldMeta.newFieldMeta("_dataset_streaming")};

        for (int i = 0; i < sources.length; i++) {
            // Trace for sources [stream, stream, non-stream, stream]. The index values are 1, 1,
            // 2, 3. The streaming flags are true, true, null, true. The last source is true
            // because its own type is SP_STREAM.
            streaming = streaming && sources[i].getCommandType() == CommandType.SP_STREAM;


            if(!streaming) {
                ++datasetId;
            }

            List<SearchResult> metaInfo = BaseTransformerFactory.getInstance().getMetaInfo(dd, sources[i],ctx);
            // The index and streaming columns are added only when the union sorts or is cursored.
            // Otherwise the meta info is passed through unchanged.
            if (ucmd.sort() || ucmd.cursored()) {
                for (int m = 0; m < metaInfo.size(); m++) {

                    // add dataset index columns to meta info to sort union results later
                    metaInfo.set(m, SearchResultFactory.getInstance().merge(metaInfo.get(m),
                            SearchResultFactory.getInstance().createSearchResult(
                                    datasetFields,
                                    new Object[]{datasetId,
                                        ((streaming || sources[i].getCommandType() == CommandType.SP_STREAM) ? true : null)})));
                }
            }

            subsearchMetaInfoList.addAll(metaInfo);
        }

        // Every source's meta info, in source order, goes into a single explode of the input
        // dataset.
        DistributedDataset uniondd = BaseTransformerFactory.getInstance().explode(dd, ucmd, ctx, subsearchMetaInfoList);

        logger.debug("Custom Union: numPartititions=" + uniondd.partitions());

        return uniondd.customUnion(ucmd);
    }

    private static List<DistributedDataset>
            _getUnionRddList(ComputeEngineContext ctx, DistributedDataset dd, UnionCommand ucmd, int index, boolean streamingOnly) {
        CommandNode[] sources = ucmd.getSources();
        DistributedDataset localdd;
        List<DistributedDataset> list = new ArrayList<DistributedDataset>();

        for (int i=index; i<sources.length; i++) {
            // in streaming-only mode, stop at the first non-streaming source
            if(streamingOnly && sources[i].getCommandType() != CommandType.SP_STREAM) {
                break;
            }

            localdd = dd;
            // This uses the same negated canExecuteExternal test as the other transformers. A
            // false result sends the source to the base transformer factory.
            boolean executeExternal = !BaseTransformerFactory.getInstance().canExecuteExternal(ucmd, sources[i]);
            if (executeExternal) {
                localdd = BaseTransformerFactory.getInstance().transform(localdd, sources[i], ctx);
                logger.debug("Will execute base transformer to input create dataset");
            } else {
                String cmdName = sources[i].getCommandName();
                Transformer t = ((TransformerRegistry) ctx.get(
                        "dfs.dataset.transformer.registry")).getTransformer(
                        sources[i]);
                // A source with no registered transformer fails the whole union with a
                // DFSException naming the command.
                if(t==null) {
                    throw new
                            DFSException(
                            logger,
                            "transformer not found for command: "+cmdName);

                }
                // In streaming-only mode the flag is always true. Otherwise it is true only for a
                // source whose own type is SP_STREAM.
                localdd = t.transform(localdd, sources[i],
                        streamingOnly || sources[i].getCommandType() == CommandType.SP_STREAM, ctx);
            }
            list.add(localdd);
        }

        return list;
    }
    private static DistributedDataset _transform(
            final ComputeEngineContext ctx, DistributedDataset dd, UnionCommand ucmd) {

        DistributedDataset uniondd = dd;
        List<DistributedDataset> list = new ArrayList<DistributedDataset>();

        // Both lists start from the same unmodified input dd, so each source transforms the
        // original input.
        List<DistributedDataset> slist = _getUnionRddList(ctx, dd, ucmd, 0, true);
        // Two or more leading streaming sources are unioned with the input at once. A single one
        // is held in list and joined with the remainder later.
        if (slist.size() > 1) {
            uniondd = uniondd.union(slist, ucmd, true);
            logger.debug("Spark Union: number of streamed datasets= " + slist.size() + " numPartititions=" + uniondd.partitions());
        } else if (!slist.isEmpty()) {
            list.addAll(slist);
        }

        // The remainder starts right after the streaming prefix. It therefore includes every later
        // source, streaming or not, and all of them run with streamingOnly false.
        List<DistributedDataset> remainderList = _getUnionRddList(ctx, dd, ucmd, slist.size(), false);
        // Early return when nothing is left to union. The result is the streamed union if the
        // prefix had more than one source, and otherwise the input itself.
        if (remainderList.isEmpty() && list.isEmpty())
            return uniondd;

        logger.debug("Spark Union: number of non-streamed datasets= " + remainderList.size() + " numPartititions=" + uniondd.partitions());
        list.addAll(remainderList);

        // Trace for [S, N]. The prefix holds S, so list becomes [S, N], and both are unioned with
        // the input. For [S, S, N] the two S datasets are unioned first, and then N is added.
        uniondd = uniondd.union(list, ucmd, true);
        return uniondd;
    }

    @Override
    public DistributedDataset transform(DistributedDataset dd, CommandNode qcmd, boolean streaming,
                                        ComputeEngineContext ctx) {

        // The command must be a UnionCommand, or this cast throws ClassCastException.
        UnionCommand ucmd = (UnionCommand) qcmd;

        CommandNode[] sources = ucmd.getSources();
        if(sources == null) {
            throw new DFSException(logger,"Sources not found for union command");
        }
        logger.debug("Number of sources=" + sources.length);

        // A value in the context takes precedence. The EXTRAS environment variable is read only
        // when the context has no entry for extras.
        String extras = (String) ctx.get("extras");
        if(extras == null) extras = System.getenv("EXTRAS");
        ucmd.setExtras(extras);
        logger.debug("Extras = "+extras);

        if (ucmd.custom())
            return _custom_transform(ctx, dd, ucmd);

        return _transform(ctx, dd, ucmd);
    }

    @Override
    public String name() {
        return "UnionTransformer";
    }

}
