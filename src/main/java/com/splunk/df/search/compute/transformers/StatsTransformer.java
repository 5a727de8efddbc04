/*
 * Runs the stats command over a distributed dataset. Upstream data is produced first, either by
 * handing the command (possibly converted to prestats form) to the base transformer or by running
 * the registered transformer of the source command; then the field extraction hint is settled.
 * Each aggregate is paired with an aggregator, and a Reducer is built around them: split turns
 * each row into a key of by-field values and a value of per-aggregate (aggregator, intermediate)
 * pairs, reduce combines pairs field by field, and merge finalizes them into output columns.
 * Sparkline aggregates also produce earliest and latest time metadata. Without by-fields, a single
 * row is retrieved, and a zero row stands in when nothing comes back.
 */
package com.splunk.df.search.compute.transformers;

import com.splunk.commons.ast.matchers.TermMatcher;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.JoinCommand;
import com.splunk.commons.ast.nodes.commands.StatsCommand;
import com.splunk.commons.ast.nodes.expressions.AggregateFunction;
import com.splunk.commons.ast.nodes.expressions.AggregateNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.PercentageAggregateNode;
import com.splunk.commons.ast.nodes.expressions.SparklineAggregateNode;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.Reducer;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResult.FieldMeta;
import com.splunk.df.search.compute.SearchResult.SRHashMap;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.SplunkConfExtractor;
import com.splunk.df.search.compute.Transformer;
import com.splunk.df.search.compute.TransformerRegistry;
import com.splunk.df.search.compute.objects.SearchObject;
import com.splunk.df.search.compute.objects._Long;
import com.splunk.df.search.compute.objects._String;
import com.splunk.df.search.compute.sdk.Pair;
import com.splunk.df.search.compute.transformers.FieldExtractor.ExtractionHint;
import com.splunk.df.search.compute.transformers.aggregatevalues.AggregateValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.SparklineAggregateValue;
import com.splunk.df.util.StatsAggregateNode;
import com.splunk.df.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import scala.Tuple2;

/**
 * The constants used unqualified below, such as AGGREGATOR_FUNCTION, SPARKLINE_INTERVAL and
 * PERC_VALUE, come through the implemented interfaces.
 */
public class StatsTransformer implements Transformer, ComputeEngineConstants {

    static final Logger logger = Logger.getLogger(StatsTransformer.class);

    @Override
    public DistributedDataset transform(DistributedDataset dd, CommandNode qcmd, boolean streaming,
            ComputeEngineContext ctx) {
        // The cast means any command other than a StatsCommand fails here with a
        // ClassCastException.
        return _transform(ctx, dd, (StatsCommand) qcmd);
    }

    /**
     * Builds a new set holding one FieldMeta per by-field name; a null array yields an empty set
     * rather than null, so callers can use the result directly.
     */
    private static HashSet<FieldMeta> getFields(FieldNode[] fieldNodes) {
        if (fieldNodes == null) {
            return new HashSet<FieldMeta>();
        }
        HashSet<FieldMeta> fields = new HashSet<FieldMeta>();
        for (int i = 0; i < fieldNodes.length; i++) {
            FieldNode fn = fieldNodes[i];
            String field = fn.getFieldName();
            fields.add(FieldMeta.newFieldMeta(field));
        }
        return fields;
    }

    /**
     * Seeds the aggregator's compute context in two steps: first the entries specific to the
     * function (the inner function and time span for sparkline, the percentage for the percentile
     * variants), then every entry of the shared executor context converted to a _String. Each
     * context value must be non-null because toString is called on it.
     */
    private static void contextIfy(Aggregator aggregator, AggregateNode aggregateNode, HashMap<FieldMeta, Object> context) {
        AggregateFunction aggregateFunction = aggregateNode.getFunction();
        SparklineAggregateNode node;
        SearchObject searchObjectAggFunction;
        SearchObject searchObjectTimeInterval;
        SearchObject searchObject;

        switch (aggregateFunction) {
            case SPARKLINE:
            // SPARKLINE nodes are expected to be SparklineAggregateNode instances; the inner
            // function and the span are both passed on as text.
            node = (SparklineAggregateNode) aggregateNode;
            searchObjectAggFunction = new _String(node.getSparklineAggregateFunction().toString());
            searchObjectTimeInterval = new _String(node.getTimeSpan().toString());
            aggregator.addToComputeContext(AGGREGATOR_FUNCTION, searchObjectAggFunction);
            aggregator.addToComputeContext(SPARKLINE_INTERVAL, searchObjectTimeInterval);
            break;

            case EXACTPERC_X:
            case PERC_X:
            case UPPERPERC_X:
            // All three percentile functions share the PercentageAggregateNode shape, so a single
            // cast covers them.
            PercentageAggregateNode percNode = (PercentageAggregateNode) aggregateNode;
            // The percentage is passed as text, so a fractional part reaches the aggregator.
            searchObject = new _String(String.valueOf(percNode.getPercentage()));
            aggregator.addToComputeContext(PERC_VALUE, searchObject);
            break;
            
            default:
            // no function-specific context needed
            break;
        }

        // Runs for every function, including those that matched no case above, so each aggregator
        // receives the whole executor context.
        for (Map.Entry<FieldMeta, Object> entry : context.entrySet()) {
            aggregator.addToComputeContext(entry.getKey(), new _String(entry.getValue().toString()));
        }
    }

    /**
     * Pairs one stats aggregate node with its aggregator and a flag set when the field name
     * contains '*'. It is Serializable because instances are captured by the Reducer below, which
     * declares a serialVersionUID.
     */
    private static class StatsAggrInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        private final StatsAggregateNode node;
        private final Aggregator aggregator;
        private boolean containsWildCard = false;

        StatsAggrInfo(StatsAggregateNode node, Aggregator aggregator, boolean containsWildCard) {
            this.node = node;
            this.aggregator = aggregator;
            this.containsWildCard = containsWildCard;
        }

        public StatsAggregateNode node() {
            return this.node;
        }

        public boolean containsWildCard() {
            return containsWildCard;
        }

        public Aggregator aggregator() {
            return aggregator;
        }
    }

    /**
     * The aggregate list plus a flag that is true when at least one entry has a wildcard field.
     * createSplit reads the flag so that it can skip wildcard expansion entirely when no entry
     * needs it.
     */
    private static class StatsAggrInfos implements Serializable {
        private static final long serialVersionUID = 1L;
        private ArrayList<StatsAggrInfo> infos;
        private boolean containsWC;

        StatsAggrInfos(ArrayList<StatsAggrInfo> infos, boolean containsWC) {
            this.infos = infos;
            this.containsWC = containsWC;
        }

        public ArrayList<StatsAggrInfo> infos() {
            return this.infos;
        }

        public boolean containsWC() {
            return this.containsWC;
        }

        public int size() {
            return this.infos.size();
        }
    }

    /**
     * Walks the command's aggregates in order. For each one it wraps the node, fetches an
     * aggregator for its function from the factory, and seeds that aggregator's context. It then
     * picks a field name, preferring the aggregate's field and falling back to its as-name, and
     * records whether the name contains '*'. For example, avg(*_ms) gives an entry with the
     * wildcard flag set, and that also sets the flag on the whole list.
     */
    private static StatsAggrInfos getAggregates(StatsCommand cmd, HashMap<FieldMeta, Object> statsExecutorContext) {
        List<AggregateNode> aggrNodes = cmd.getAggregates();
        ArrayList<StatsAggrInfo> statsAggrNodes = new ArrayList<>(aggrNodes.size());
        boolean containsWC = false;
        for (int i = 0; i < aggrNodes.size(); i++) {
            StatsAggregateNode aggrNode = new StatsAggregateNode(aggrNodes.get(i), aggrNodes.get(i).getAsName());
            AggregateFunction aggregateFunction = aggrNode.getFunction();

            Aggregator aggregator = AggregatorFactory.getInstance().getAggregator(aggregateFunction);
            contextIfy(aggregator, aggrNode.getAggregateNode(), statsExecutorContext);

            // A fieldless aggregate such as a bare count takes its as-name here, so that the
            // wildcard check below still has a name to test.
            FieldMeta fieldName = null;
            if (aggrNode.getField() != null) {
                fieldName = aggrNode.getFieldName();
            } else {
                fieldName = aggrNode.getAsName();
                logger.debug(String.format(
                        "could not find field for aggregator node: %s hence using as-name: %s",
                        aggrNode.getDefaultName(), fieldName));
            }

            // Reached only when the node has neither a field nor an as-name; the command is
            // rejected rather than carried on with no column name.
            if (fieldName == null) {
                throw new RuntimeException(
                        String.format("could not find field name in the aggregate node: %s",
                                aggrNode.getDefaultName()));
            }

            boolean containsWCLoc = fieldName.fieldName().contains("*");
            StatsAggrInfo info = new StatsAggrInfo(aggrNode, aggregator, containsWCLoc);
            if (containsWCLoc)
                containsWC = true;
            statsAggrNodes.add(info);
        }

        return new StatsAggrInfos(statsAggrNodes, containsWC);
    }

    /**
     * Builds the field order of a reduced row: every lhs field in its own order, then each rhs
     * field that is absent from the lhs data map, in rhs order. For example, lhs [a,b] and rhs
     * [b,c] give [a,b,c]. Presence is tested against lhs.getDataMap(), not against the lhs field
     * array.
     */
    private static FieldMeta[] mergeFields(SearchResult lhs, SearchResult rhs) {
        FieldMeta[] lhsFieldNames = lhs.getFieldNames();
        FieldMeta[] rhsFieldNames = rhs.getFieldNames();

        ArrayList<FieldMeta> filtered = new ArrayList<FieldMeta>(rhsFieldNames.length);

        int rhsLen = rhsFieldNames.length;
        SRHashMap<FieldMeta, Object> lhsData = lhs.getDataMap();
        for (int i = 0; i < rhsLen; i++) {
            FieldMeta rhsFieldName = rhsFieldNames[i];
            if (!lhsData.containsKey(rhsFieldName)) {
                filtered.add(rhsFieldName);
            }
        }

        int filteredLen = filtered.size();
        int lhsLen = lhsFieldNames.length;
        FieldMeta[] ret = new FieldMeta[lhsLen + filteredLen];
        System.arraycopy(lhsFieldNames, 0, ret, 0, lhsLen);
        for (int i = 0; i < filteredLen; i++) {
            ret[lhsLen + i] = filtered.get(i);
        }

        return ret;
    }

    /**
     * Drives the whole command. It produces the upstream dataset, settles the extraction hint, and
     * derives the by-fields and aggregates. It then attaches the Reducer, and for the no-by-field
     * case it pins the output to a single row. The context keys it sets,
     * "retain.multi.value.fields", "command.node" and "numfields", are visible to code that reads
     * ctx afterwards.
     */
    private static DistributedDataset _transform(ComputeEngineContext ctx, DistributedDataset dd,
            final StatsCommand statsCmd) {
        // Configuration taken from ctx. It is copied into every aggregator by contextIfy, and it
        // must be extracted before getAggregates runs.
        final HashMap<FieldMeta, Object> statsExecutorContext = SplunkConfExtractor.extract(ctx);

        DistributedDataset outputdd = dd;

        CommandNode sourceCmd = statsCmd.getSource();
        // executeExternal is the negation of canExecuteExternal. When it is true the base
        // transformer reads the initial results; otherwise the source command's own transformer
        // runs.
        boolean executeExternal = !BaseTransformerFactory.getInstance().canExecuteExternal(statsCmd, sourceCmd);

        // Set only while the upstream transform runs and removed again further down, so only that
        // upstream work sees it.
        ctx.addContext("retain.multi.value.fields", true);

        // Get query start and end time for SRI (if present)
        Double sriStartTime = (Double) ctx.get(ComputeEngineConstants.SRI_START_TIME.toString());
        Double sriEndTime = (Double) ctx.get(ComputeEngineConstants.SRI_END_TIME.toString());
        if (sriStartTime!=null && sriEndTime!=null) {
            logger.debug("Query range: startTime: " + sriStartTime + "; endTime: "+ sriEndTime);
        } else {
            logger.debug("Query range: all time selected");
        }

        if (executeExternal) {
            logger.info("Stats transformer: looks like no reporting command is present in upstream command list: "
                    + sourceCmd.getCommandName() + ", hence triggering base transformer to read the initial srs");
            CommandNode customCommand = statsCmd;
            // When the context is pre-staged, the command handed to the base transformer is
            // converted to its prestats form relative to the source command.
            if (BaseTransformerFactory.getInstance().isPreStaged(ctx)) {
                customCommand = statsCmd.convertToPrestats(sourceCmd);
            }
            outputdd = BaseTransformerFactory.getInstance().transform(outputdd, customCommand, ctx);
            // Output from the base transformer with no known hint is treated as precomputed and
            // pre-staged.
            if (outputdd.fieldExtractionHint().equals(ExtractionHint.UNKNOWN)) {
                outputdd = outputdd.setExtractionHint(ExtractionHint.PRECOMPUTED_PRE_STAGED);
                logger.debug(
                        "changing the extraction hint to precomputed and prestaged since stats transformer triggered the base transformer");
            }
        } else {
            logger.info("Stats transformer: reporting command found upstream: " + sourceCmd.getCommandName()
                    + ", hence running the parent transformers");
            // The registry is looked up in ctx under a fixed key, and the source transformer
            // always runs with streaming set to false.
            Transformer t = ((TransformerRegistry) ctx.get("dfs.dataset.transformer.registry")).getTransformer(sourceCmd);
            outputdd = t.transform(dd, sourceCmd, false, ctx);
        }
        // This step runs after either branch. An output still UNKNOWN here can only come from the
        // source-transformer branch and becomes NOT_PRECOMPUTED. Any other hint is forced to
        // PRECOMPUTED_PRE_STAGED when the command is marked precomputed.
        if (outputdd.fieldExtractionHint().equals(ExtractionHint.UNKNOWN)) {
            outputdd = outputdd.setExtractionHint(ExtractionHint.NOT_PRECOMPUTED);
            logger.debug(
                    "Changing the extraction hint to non precomputed since stats transformer did not trigger base transformer");
        } else {
            if (statsCmd.isPreComputed()) {
                outputdd = outputdd.setExtractionHint(ExtractionHint.PRECOMPUTED_PRE_STAGED);
            }
        }

        ctx.addContext("command.node", statsCmd);
        ctx.removeContext("retain.multi.value.fields");

        // Captured as final so that the Reducer and createSplit all see the same hint.
        final ExtractionHint fieldExtractionHint = outputdd.fieldExtractionHint();
        List<IGroupBy> groupByList = statsCmd.getByFields();
        IGroupBy[] groupByFields = null;
        if (groupByList != null)
            groupByFields = groupByList.toArray(new IGroupBy[0]);

        // Arrays.copyOf with FieldNode[].class requires every group-by element to be a FieldNode;
        // any other IGroupBy type would throw ArrayStoreException.
        final FieldNode[] byfields = groupByFields == null ? null : Arrays.copyOf(groupByFields, groupByFields.length,
                FieldNode[].class);

        int byfieldslen = 0;
        if (byfields != null) {
            byfieldslen = byfields.length;
        }
        // A FieldMeta array parallel to byfields; createSplit uses it to read the key values of
        // each row.
        final FieldMeta[] fieldsMeta = new FieldMeta[byfieldslen];
        for (int i = 0; i < byfieldslen; i++) {
            fieldsMeta[i] = FieldMeta.newFieldMeta(byfields[i].getFieldName());
        }

        final HashSet<FieldMeta> reducedByFields = getFields(byfields);

        final StatsAggrInfos aggrNodes = getAggregates(statsCmd, statsExecutorContext);
        // Counts the columns before wildcard expansion. For example, "by host" with count and
        // avg(x) gives 1 + 2 = 3, and it stays 3 even if a wildcard aggregate later expands into
        // several columns.
        int numFields = byfieldslen + aggrNodes.size();

        ctx.addContext("numfields", numFields);
        boolean postJoin = false;

        // Marks a stats command that sits directly on a join, which the Reducer reports through
        // postJoin().
        if (statsCmd.getSource() instanceof JoinCommand) {
            postJoin = true;
        }

        final boolean finalPostJoin = postJoin;

        DistributedDataset reducedd = outputdd
                .transform(new Reducer() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public boolean limitResultset() {
                        // True only for unprecomputed input when the sole aggregate is LIST; any
                        // second aggregate or a different function gives false.
                        boolean result = false;
                        if (fieldExtractionHint == ExtractionHint.NOT_PRECOMPUTED
                                && aggrNodes.infos().size() == 1
                                && aggrNodes.infos().get(0).node()
                                        .getFunction().equals(AggregateFunction.LIST)) {
                            result = true;
                        }

                        return result;
                    }

                    @Override
                    public boolean metadataRequired() {
                        // True as soon as any aggregate is a sparkline, because only sparkline
                        // values contribute the time metadata gathered below.
                        boolean result = false;
                        for (StatsAggrInfo aggregateNode : aggrNodes.infos()) {
                            if (aggregateNode.node().getAggregateNode() instanceof SparklineAggregateNode) {
                                result = true;
                                break;
                            }
                        }

                        return result;
                    }

                    @Override
                    public SearchResult reduce(SearchResult lhs, SearchResult rhs) {
                        // Combines two partial rows field by field over the merged field order.
                        // The aggregator comes from the lhs pair when present, otherwise from the
                        // rhs pair. Results are written both into the map from lhs.getDataMap()
                        // and into a new value array.
                        FieldMeta[] fieldNames = mergeFields(lhs, rhs);

                        int totalSize = fieldNames.length;

                        SRHashMap<FieldMeta, Object> data = lhs.getDataMap();
                        Object[] fieldValues = new Object[totalSize];

                        for (int i = 0; i < totalSize; i++) {
                            FieldMeta asName = fieldNames[i];

                            Aggregator aggregator = null;
                            AggregateValue lhsVal = null;
                            AggregateValue rhsVal = null;

                            // A field missing on both sides leaves the aggregator null, so
                            // computeIntermediate returns null and the slot stays null.
                            Object lhsFieldValue = lhs.getFieldValue(asName);
                            if (lhsFieldValue != null) {
                                @SuppressWarnings("unchecked")
                                Pair<Aggregator, AggregateValue> computeIntermediateLhs = (Pair<Aggregator, AggregateValue>) lhsFieldValue;
                                aggregator = computeIntermediateLhs.first();
                                lhsVal = computeIntermediateLhs.second();
                            }

                            Object rhsFieldValue = rhs.getFieldValue(asName);
                            if (rhsFieldValue != null) {
                                @SuppressWarnings("unchecked")
                                Pair<Aggregator, AggregateValue> computeIntermediateRhs = (Pair<Aggregator, AggregateValue>) rhsFieldValue;
                                if (aggregator == null) {
                                    aggregator = computeIntermediateRhs.first();
                                }
                                rhsVal = computeIntermediateRhs.second();
                            }

                            Pair<Aggregator, AggregateValue> computeIntermediateRet = computeIntermediate(aggregator,
                                    lhsVal, rhsVal);
                            fieldValues[i] = computeIntermediateRet;
                            data.put(asName, computeIntermediateRet);
                        }

                        return SearchResultFactory.getInstance().createSearchResult(data, fieldNames, fieldValues);
                    }

                    @Override
                    public Pair<SearchResult, SearchResult> split(SearchResult sr) {
                        // Each row's split depends only on values captured when the Reducer was
                        // built: the aggregate infos, the by-fields and their metadata, and the
                        // hint.
                        return createSplit(sr, aggrNodes,
                                byfields, fieldsMeta, fieldExtractionHint);
                    }

                    @Override
                    public Iterator<Tuple2<FieldMeta, SearchResult>> gatherMetadataOnReducedData(SearchResult key, SearchResult value) {
                        FieldMeta[] valFields = value.getFieldNames();
                        int valLen = valFields.length;

                        List<Tuple2<FieldMeta, SearchResult>> results = new ArrayList<Tuple2<FieldMeta, SearchResult>>();
                        for(int i = 0; i < valLen; i++){
                            Object valVal = value.getFieldValues()[i];
                            @SuppressWarnings("unchecked")
                            Pair<Aggregator, AggregateValue> intermediate = (Pair<Aggregator, AggregateValue>)valVal;
                            if (intermediate != null && intermediate.second() instanceof SparklineAggregateValue) {
                                SparklineAggregateValue sparklineAggregateValue = (SparklineAggregateValue) intermediate.second();
                                TreeMap<Long, String> slValues = (TreeMap<Long, String>)sparklineAggregateValue.getValue();
                                if (!slValues.isEmpty()) {
                                    results.add(new Tuple2<FieldMeta, SearchResult>(ComputeEngineConstants.EARLIEST_TIME_SEEN, SearchResultFactory.getInstance().createSearchResult(ComputeEngineConstants.EARLIEST_TIME_SEEN, slValues.firstEntry().getKey())));
                                    results.add(new Tuple2<FieldMeta, SearchResult>(ComputeEngineConstants.LATEST_TIME_SEEN, SearchResultFactory.getInstance().createSearchResult(ComputeEngineConstants.LATEST_TIME_SEEN, slValues.lastEntry().getKey())));
                                }
                            }
                        }

                        return results.iterator();
                    }

                    @Override
                    public SearchResult finalizeMetadata(SearchResult sr1, SearchResult sr2) {
                        SearchResult result = SearchResultFactory.getInstance().emptyResult();
                        if (sr1.containsField(ComputeEngineConstants.EARLIEST_TIME_SEEN)) {
                            result = (Long) sr1.getFieldValue(ComputeEngineConstants.EARLIEST_TIME_SEEN) <= (Long) sr2.getFieldValue(ComputeEngineConstants.EARLIEST_TIME_SEEN) ? sr1 : sr2;
                        } else if (sr1.containsField(ComputeEngineConstants.LATEST_TIME_SEEN)) {
                            result = (Long) sr1.getFieldValue(ComputeEngineConstants.LATEST_TIME_SEEN) >= (Long) sr2.getFieldValue(ComputeEngineConstants.LATEST_TIME_SEEN) ? sr1 : sr2;
                        }

                        return result;
                    }

                    @Override
                    public SearchResult merge(SearchResult key, SearchResult value,
                            Map<FieldMeta, SearchObject> context) {
                        FieldMeta[] keyFields = key.getFieldNames();
                        Object[] keyVals = key.getFieldValues();
                        int keyLen = keyFields.length;

                        SRHashMap<FieldMeta, Object> retData = key.getDataMap();

                        FieldMeta[] valFields = value.getFieldNames();
                        Object[] valVals = value.getFieldValues();
                        int valLen = valFields.length;

                        int retLen = keyLen + valLen;
                        FieldMeta[] retFields = new FieldMeta[retLen];
                        Object[] retVals = new Object[retLen];

                        // Fill in the keyFields first
                        System.arraycopy(keyFields, 0, retFields, 0, keyLen);
                        System.arraycopy(keyVals, 0, retVals, 0, keyLen);

                        List<FieldMeta> mvFieldsList = new ArrayList<FieldMeta>();
                        List<String> mvValuesList = new ArrayList<String>();

                        for (int i = 0; i < valLen; i++) {
                            FieldMeta valField = valFields[i];
                            Object valVal = valVals[i];
                            // A null intermediate still keeps its column, with an explicit null
                            // value, whether or not by-fields exist.
                            if (valVal == null) {
                                retData.put(valField, null);
                                retFields[keyLen + i] = valField;
                                retVals[keyLen + i] = null;
                            } else {
                                @SuppressWarnings("unchecked")
                                Pair<Aggregator, AggregateValue> intermediate = (Pair<Aggregator, AggregateValue>) valVal;
                                Aggregator aggregator = intermediate.first();
                                AggregateValue intermediateVal = intermediate.second();

                                // The merge context is added to the aggregator just before it
                                // finalizes, so finalization can use values known only at merge
                                // time.
                                for (Entry<FieldMeta, SearchObject> entry : context.entrySet()) {
                                    aggregator.addToComputeContext(entry.getKey(), entry.getValue());
                                }

                                Object aggrValue = null;

                                try {
                                    // Any failure to finalize is rethrown with the field name
                                    // attached, so the message names the column that failed.
                                    aggrValue = combineIntermediate(aggregator, intermediateVal);
                                } catch (Exception e) {
                                    throw new RuntimeException(String.format("could not finalize %s", valField), e);
                                }

                                // multi-valued results are also emitted as a __mv_ field
                                if (aggrValue instanceof String[]) {
                                    // Each element is wrapped in '$' with inner '$' doubled and
                                    // followed by ';'. For example, ["a","b$c"] builds
                                    // "$a$;$b$$c$;", and "$a$;$b$$c$" is stored once the trailing
                                    // ';' is cut. The plain column then becomes "[a, b$c]" through
                                    // Arrays.toString.
                                    String[] aggrValueStrArray = (String[])aggrValue;
                                    StringBuilder sb = new StringBuilder();
                                    for(String s : aggrValueStrArray) {
                                        sb.append("$");
                                        sb.append(s.replace("$", "$$"));
                                        sb.append("$;");
                                    }
                                    
                                    // Removes the final ';' separator. An empty array leaves the
                                    // builder empty, so the __mv_ column gets "" instead.
                                    if (sb.length() > 0) {
                                        mvValuesList.add(sb.substring(0, sb.length() - 1));
                                        mvFieldsList.add(valField.prepend("__mv_"));
                                    } else {
                                        mvValuesList.add(sb.toString());
                                        mvFieldsList.add(valField.prepend("__mv_"));
                                    }

                                    // An empty array finalizes to null, which the rule below may
                                    // then drop from the row.
                                    if (aggrValueStrArray.length == 0) {
                                        aggrValue = null;
                                    } else {
                                        aggrValue = Arrays.toString(aggrValueStrArray);
                                    }
                                }

                                // With no by-fields, null results are left out of the row (the empty
                                // slots are dropped on return). With by-fields every
                                // aggregate column is kept so that rows stay aligned across
                                // groups.
                                if ((aggrValue != null) || (byfields != null)) {
                                    retData.put(valField, aggrValue);
                                    retFields[keyLen + i] = valField;
                                    retVals[keyLen + i] = aggrValue;
                                }
                            }
                        }

                        // The __mv_ columns go after every slot, including any null slots left
                        // above; createCompact removes those slots in the next step.
                        if (mvFieldsList.size() > 0) {
                            List<FieldMeta> retFieldsList = new ArrayList<FieldMeta>();
                            retFieldsList.addAll(Arrays.asList(retFields));

                            List<Object> retValsList = new ArrayList<Object>();
                            retValsList.addAll(Arrays.asList(retVals));

                            for (int i = 0; i < mvFieldsList.size(); i++) {
                                retFieldsList.add(mvFieldsList.get(i));
                                retValsList.add(mvValuesList.get(i));
                                retData.put(mvFieldsList.get(i), mvValuesList.get(i));
                            }

                            retFields = retFieldsList.toArray(new FieldMeta[0]);
                            retVals = retValsList.toArray();
                        }

                        return createCompact(retData, retFields, retVals);
                    }

                    @Override
                    public ExtractionHint fieldExtractionHint() {
                        // Reports NOT_PRECOMPUTED whatever the input hint was, because merge has
                        // already finalized the values.
                        return FieldExtractor.ExtractionHint.NOT_PRECOMPUTED;
                    }

                    @Override
                    public HashSet<FieldMeta> reduceByFields() {
                        // The by-field set built before the Reducer, reused on every call.
                        return reducedByFields;
                    }

                    @Override
                    public boolean postJoin() {
                        return finalPostJoin;
                    }

                });

        // The sid is read only for the log messages below.
        String sid = (String)ctx.get("sid");
        // With no by-fields but at least one aggregate, the output is one row, so only a single
        // reduced result is retrieved.
        if (emptyByFields(byfields)
                && !emptyAggrs(aggrNodes)) {
            ArrayList<String> aggrNames = getAggrNames(aggrNodes);
            logger.info(String.format(
                    "Will retrieve a single search result since there are no byfields for this search: %s, dag executed: \n%s",
                    sid, reducedd.toString()));
            List<SearchResult> srs = reducedd.retrieve(1);
            logger.info(String.format(
                    "Search result retreived: %s",
                    srs.toString()));
            // With no result at all, a row is built with every aggregate name set to the Long 0.
            // For example, "stats count as total" over no events yields total=0.
            if (srs.isEmpty()) {
                srs = new ArrayList<SearchResult>();
                int size = aggrNames.size();
                FieldMeta[] fields = new FieldMeta[size];
                Object[] vals = new Object[size];
                for (int i = 0; i < size; i++) {
                    fields[i] = FieldMeta.newFieldMeta(aggrNames.get(i));
                    vals[i] = 0l;
                }
                SearchResult sr = SearchResultFactory.getInstance().createSearchResult(fields, vals);
                srs.add(sr);
            }

            // Replaces the dataset's results with the single retrieved or built row.
            reducedd = reducedd.resetSearchResults(srs, srs.size());
        } else {
            logger.info(String.format("stats with by-fields: sid: %s, by-fields: %s",
                    sid, printByFields(byfields)));
        }

        return reducedd;
    }

    /**
     * Formats names for logging, e.g. "[host,source]", and "[null]" when there are no by-fields.
     */
    private static String printByFields(FieldNode[] byFields) {
        if (byFields == null) {
            return "[null]";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int i = 0; i < byFields.length; i++) {
            FieldNode field = byFields[i];
            sb.append(field.getFieldName());
            if (i < byFields.length - 1) {
                sb.append(",");
            }
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Lists the output name of each aggregate in order, using its as-name and falling back to its
     * default name.
     */
    private static ArrayList<String> getAggrNames(StatsAggrInfos aggrNodes) {
        ArrayList<String> aggrNames = new ArrayList<String>();
        int size = aggrNodes.size();
        for (int i = 0; i < size; i++) {
            AggregateNode aggr = aggrNodes.infos().get(i).node().getAggregateNode();

            String aggrName = aggr.getAsName();
            if (aggrName == null) {
                aggrName = aggr.getDefaultName();
            }
            aggrNames.add(aggrName);
        }
        return aggrNames;
    }

    private static boolean emptyByFields(FieldNode[] byfields) {
        return byfields == null || byfields.length == 0;
    }

    private static boolean emptyAggrs(StatsAggrInfos aggrNodes) {
        return aggrNodes == null || aggrNodes.size() == 0;
    }

    /**
     * Finalizing an intermediate is delegated to the aggregator that built it.
     */
    private static Object combineIntermediate(Aggregator aggregator, AggregateValue intermediateVal) {
        return aggregator.finalize(intermediateVal);
    }

    /**
     * Merges two intermediates. A null aggregator yields null, and with one value null the other
     * is passed through unchanged. Only when both are present is aggregator.aggregate called. If
     * the aggregator is present but both values are null, a pair with a null value is returned.
     */
    private static Pair<Aggregator, AggregateValue> computeIntermediate(Aggregator aggregator, AggregateValue lhsVal,
            AggregateValue rhsVal) {
        if (aggregator == null) {
            return null;
        }
        if (lhsVal == null) {
            return new Pair<Aggregator, AggregateValue>(aggregator, rhsVal);
        } else if (rhsVal == null) {
            return new Pair<Aggregator, AggregateValue>(aggregator, lhsVal);
        } else {
            return new Pair<Aggregator, AggregateValue>(aggregator, aggregator.aggregate(lhsVal, rhsVal));
        }
    }

    /**
     * Builds a concrete aggregate for a field that a wildcard pattern matched. It keeps the
     * function and its parameters (the sparkline inner function and span, or the percentage) and
     * the original WcAsName. It reuses the same aggregator instance and always sets the wildcard
     * flag. Without an explicit as-name, the default name is derived from the function and the
     * matched field.
     */
    private static StatsAggrInfo createNewAggregateNode(StatsAggregateNode aggrNode, FieldMeta field, FieldMeta asName, Aggregator aggregator) {
        FieldNode fieldNode = new FieldNode(field.fieldName());
        FieldMeta as = asName;
        StatsAggrInfo newNode = null;
        if (aggrNode.getFunction() == AggregateFunction.SPARKLINE) {
            SparklineAggregateNode an = (SparklineAggregateNode) aggrNode.getAggregateNode();
            if (asName == null) {
                as = FieldMeta.newFieldMeta(SparklineAggregateNode.createDefaultName(an.getSparklineAggregateFunction(), fieldNode, an.getTimeSpan().toString()));
            }
            newNode = new StatsAggrInfo(new StatsAggregateNode(
                            new SparklineAggregateNode(
                                    an.getSparklineAggregateFunction(), fieldNode, an.getTimeSpan().toString(), as.fieldName()),
                            aggrNode.getWcAsName()), aggregator, /*containsWC*/true);
        } else if (aggrNode.getFunction() == AggregateFunction.EXACTPERC_X
                || aggrNode.getFunction() == AggregateFunction.UPPERPERC_X
                || aggrNode.getFunction() == AggregateFunction.PERC_X) {
            PercentageAggregateNode an = (PercentageAggregateNode) aggrNode.getAggregateNode();
            if (asName == null) {
                as = FieldMeta.newFieldMeta(PercentageAggregateNode.createDefaultName(an.getFunction(), fieldNode, an.getPercentage()));
            }
            newNode = new StatsAggrInfo(new StatsAggregateNode(
                            new PercentageAggregateNode(
                                    an.getFunction(), fieldNode, as.fieldName(), an.getPercentage()),
                            aggrNode.getWcAsName()), aggregator, /*containsWC*/true);
        } else {
            AggregateNode an = aggrNode.getAggregateNode();
            if (asName == null) {
                as = FieldMeta.newFieldMeta(AggregateNode.createDefaultName(an.getFunction(), fieldNode));
            }
            newNode = new StatsAggrInfo(new StatsAggregateNode(
                            new AggregateNode(
                                    aggrNode.getFunction(), fieldNode, as.fieldName()),
                            aggrNode.getWcAsName()), aggregator, /*containsWC*/true);
        }
        return newNode;
    }

    /**
     * Turns one row into a (key, value) pair. The key holds the by-field values in by-field order.
     * The value holds one (aggregator, seeded intermediate) per aggregate under its as-name, with
     * wildcard aggregates first expanded into one aggregate per matching field of this row.
     */
    private static Pair<SearchResult, SearchResult> createSplit(SearchResult sr,
            StatsAggrInfos aggrNodes, FieldNode[] byfields, FieldMeta[] fieldsMeta, ExtractionHint fieldExtractionHint) {
        int initialSize = 0;
        if (byfields != null) {
            initialSize = byfields.length;
        }
        // Sized for the no-by-field case, where the key stays empty.
        SRHashMap<FieldMeta, Object> keySr = new SRHashMap<FieldMeta, Object>(initialSize+1, 1.0f);
        FieldMeta[] keyFieldNames = new FieldMeta[0];
        Object[] keyFieldValues = new Object[0];

        if (byfields != null) {
            int byFieldsLen = byfields.length;
            // Capacity is sized for the default 0.75 load factor. For example, 2 by-fields give
            // (int)(2/0.75 + 1) = 3.
            int initialCapacity = (int) (byFieldsLen/.75 + 1);
            keySr = new SRHashMap<FieldMeta, Object>(initialCapacity);
            keyFieldNames = new FieldMeta[byFieldsLen];
            keyFieldValues = new Object[byFieldsLen];
            for (int i = 0; i < byFieldsLen; i++) {
                FieldMeta fieldName = fieldsMeta[i];
                Object val = sr.getFieldValue(fieldName);
                // A row missing any by-field value joins no group and is split into (null, null).
                if (val == null) {
                    return new Pair<SearchResult, SearchResult>(null, null);
                }
                keySr.put(fieldName, val);
                keyFieldNames[i] = fieldName;
                keyFieldValues[i] = val;
            }
        }

        ArrayList<StatsAggrInfo> newAggrNodes;
        if (aggrNodes.containsWC()) {
            // Wildcard candidates are this row's fields, excluding the by-fields and any __mv_
            // column.
            FieldMeta[] tmpFlds = sr.getFieldNames();
            List<FieldMeta> keyFieldNamesList = Arrays.asList(keyFieldNames);
            List<FieldMeta> retFieldsList = new ArrayList<FieldMeta>(tmpFlds.length);
            for (FieldMeta fieldMeta : tmpFlds) {
                if (!keyFieldNamesList.contains(fieldMeta)) {
                    if (!(fieldMeta.fieldName().startsWith("__mv_"))) {
                        retFieldsList.add(fieldMeta);
                    }
                }
            }
            FieldMeta[] retFlds = retFieldsList.toArray(new FieldMeta[0]);
            int aggrNodesLen = aggrNodes.size();
            // Used only as an upper bound: every aggregate times every candidate field.
            int newAggrNodesLen = aggrNodesLen*retFlds.length;
            newAggrNodes = new ArrayList<StatsAggrInfo>(newAggrNodesLen);
            // Keyed by the default name of each generated aggregate. The same aggregate over the
            // same field is therefore added only once, even when two candidate fields reduce to
            // the same name after prefix stripping.
            HashMap<String, String> wcMapping = new HashMap<>(retFlds.length);
            for (int i = 0; i < aggrNodesLen; i++) {
                StatsAggrInfo info = aggrNodes.infos().get(i);
                StatsAggregateNode aggrNode  = info.node();
                // Only aggregates that have a field and a wildcard flag are expanded; all others
                // are copied through as they are.
                if ((aggrNode.getField() != null) && info.containsWildCard()) {
                    String aggrNodeFieldName = aggrNode.getField().getFieldName();
                    TermMatcher fromName = new TermMatcher(aggrNodeFieldName);
                    for (int f = 0; f < retFlds.length; f++) {
                        FieldMeta field = retFlds[f];

                        // Precomputed fields carry a prefix, which is stripped up to the next '_'.
                        // For example, in "psrsvd_ct_bytes" the search starts at index 7 and finds
                        // '_' at 9, leaving "bytes". "psrsvd_ct" has no further '_' and is
                        // skipped.
                        if (fieldExtractionHint == ExtractionHint.PRECOMPUTED_PRE_STAGED) {
                            int fieldpos = -1;

                            // precomputed fields carry a prefix ending in '_' before the actual field name
                            boolean hasPrefix = true;

                            if (field.fieldName().startsWith("__mv_" + "psrsvd_")) {
                                fieldpos = field.fieldName().indexOf('_', ("__mv_" + "psrsvd_").length());
                            } else if (field.fieldName().startsWith("__mv_")) {
                                fieldpos = field.fieldName().indexOf('_', "__mv_".length());
                            } else if (field.fieldName().startsWith("psrsvd_")) {
                                fieldpos = field.fieldName().indexOf('_', "psrsvd_".length());
                            } else {
                                hasPrefix = false;
                            }

                            if (hasPrefix) {
                                if (fieldpos != -1 && fieldpos + 1 < field.fieldName().length()) {
                                    field = field.reset(field.fieldName().substring(fieldpos + 1));
                                } else {
                                    // no field name follows the prefix
                                    continue;
                                }
                            }
                        }

                        if (fromName.match(field.fieldName())) {
                            StatsAggrInfo newAggrNode = null;
                            // With a default as-name the name is derived from the matched field.
                            // Otherwise the literal parts of the source pattern found in the field
                            // name are replaced positionally by the target pattern's parts through
                            // StringUtils.replaceEach. This requires both patterns to have the
                            // same number of non-empty parts, or an IllegalArgumentException is
                            // thrown.
                            if (aggrNode.hasDefaultAsName()) {
                                newAggrNode = createNewAggregateNode(aggrNode, field, null, info.aggregator());
                            } else {
                                TermMatcher toName = new TermMatcher(aggrNode.getAsName().fieldName());
                                String[] fromParts = Utils.getNonEmpty(fromName.parts());
                                String[] toParts = Utils.getNonEmpty(toName.parts());
                                if (fromParts.length == toParts.length) {
                                    String toField = StringUtils.replaceEach(field.fieldName(), fromParts, toParts);
                                    newAggrNode = createNewAggregateNode(aggrNode, field, FieldMeta.newFieldMeta(toField), info.aggregator());
                                } else {
                                    throw new IllegalArgumentException("Wildcard mismatch '" + aggrNodeFieldName + "' as '" + aggrNode.getAsName() + "'.");
                                }
                            }
                            if (!wcMapping.containsKey(newAggrNode.node().getDefaultName())) {
                                newAggrNodes.add(newAggrNode);
                                wcMapping.put(newAggrNode.node().getDefaultName(), field.fieldName());
                            }
                        }
                    }
                } else {
                    newAggrNodes.add(info);
                }
            }
        } else {
            // Without any wildcard, the original list is used directly and nothing is copied.
            newAggrNodes = aggrNodes.infos();
        }

        int newAggrNodesLen = newAggrNodes.size();
        // Sized for a 0.75 load factor, with one extra slot on top because the map is created with
        // a load factor of 1.0.
        int initialCapacity = (int) (newAggrNodesLen/.75 + 1);
        SRHashMap<FieldMeta, Object> valSr = new SRHashMap<FieldMeta, Object>(initialCapacity + 1, 1.0f);
        FieldMeta[] valFieldNames = new FieldMeta[newAggrNodesLen];
        Object[] valFieldVals = new Object[newAggrNodesLen];
        for (int i = 0; i < newAggrNodesLen; i++) {
            StatsAggrInfo info = newAggrNodes.get(i);
            Aggregator aggregator = info.aggregator();
            StatsAggregateNode aggrNode = info.node();

            // a fieldless aggregate (count) is given an empty field name, which the extractors read as "no field"
            FieldMeta fieldName = aggrNode.getFieldName() != null ? aggrNode.getFieldName() : FieldMeta.newFieldMeta("");

            // Each aggregate's value is extracted from this single row and seeded into a fresh
            // intermediate.
            Pair<Aggregator, AggregateValue> val = computeValue(sr, aggrNode.getAggregateNode(), aggregator,
                    fieldName, fieldExtractionHint);

            // Aggregates with no extractable value leave empty slots, dropped by createCompact.
            if (val != null) {
                FieldMeta asName = aggrNode.getAsName();
                valSr.put(asName, val);
                valFieldNames[i] = asName;
                valFieldVals[i] = val;
            }
        }

        // The key row is built as is, while the value row is compacted so that aggregates without
        // a value leave no null columns.
        return new Pair<SearchResult, SearchResult>(SearchResultFactory.getInstance().createSearchResult(keySr,
                keyFieldNames,
                keyFieldValues), createCompact(valSr, valFieldNames, valFieldVals));
    }

    // drops the empty slots that aggregates without a value leave in the field and value arrays
    private static SearchResult createCompact(SRHashMap<FieldMeta, Object> data, FieldMeta[] fields, Object[] vals) {
        // Two passes, one to count the non-null names and one to copy, keep the order and keep
        // values aligned. For example, fields [a,null,b] with values [1,x,2] become [a,b] and
        // [1,2]. The data map is passed through unfiltered.
        int n = 0;
        for (FieldMeta f : fields) {
            n += f == null ? 0 : 1;
        }
        FieldMeta[] fs = new FieldMeta[n];
        Object[] vs = new Object[n];
        for (int i = 0, j = 0; i < fields.length; i++) {
            if (fields[i] != null) {
                fs[j] = fields[i];
                vs[j++] = vals[i];
            }
        }
        return SearchResultFactory.getInstance().createSearchResult(data, fs, vs);
    }

    /**
     * Picks a field extractor by function and extracts this row's value under the given hint. A
     * null extraction returns null, so the aggregate contributes nothing for this row. Otherwise
     * the value is aggregated once into the aggregator's seed.
     */
    private static Pair<Aggregator, AggregateValue> computeValue(SearchResult sr, AggregateNode aggrNode,
            Aggregator aggregator, FieldMeta field, ExtractionHint fieldExtractionHint) {
        AggregateFunction aggregateFunction = aggrNode.getFunction();

        FieldExtractor fieldExtractor = FieldExtractorFactory.getInstance().getFieldExtractor(aggregateFunction);

        Object fieldValue = fieldExtractor.extract(sr, aggrNode, field, fieldExtractionHint);
        if (fieldValue == null) {
            return null;
        }
        return new Pair<Aggregator, AggregateValue>(aggregator, aggregator.aggregate(aggregator.getSeed(), fieldValue));
    }

    @Override
    public String name() {
        return "StatsTransformer";
    }
}
