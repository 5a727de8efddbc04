/*
 * Checks sort commands against the field names a stats command is known to produce, keeping those
 * names in one set that each visit replaces or clears as it goes. A stats fills the set from its
 * column list; join and union visit each branch with a fresh set and merge the results; rename,
 * eval and fields empty it. A sort seen while the set is non-empty keeps only by-fields that are
 * known or start with an underscore and fails if none remain. An empty set means nothing is known,
 * and the sort is left unchanged.
 */
package com.splunk.df.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.IOrdering;
import com.splunk.commons.ast.nodes.commands.EvalCommand;
import com.splunk.commons.ast.nodes.commands.FieldsCommand;
import com.splunk.commons.ast.nodes.commands.JoinCommand;
import com.splunk.commons.ast.nodes.commands.RenameCommand;
import com.splunk.commons.ast.nodes.commands.SortCommand;
import com.splunk.commons.ast.nodes.commands.StatsCommand;
import com.splunk.commons.ast.nodes.commands.UnionCommand;
import com.splunk.commons.visitors.CommandRebuilder;
import com.splunk.df.search.compute.spark.SparkDistributedDataset;
import com.splunk.df.util.DFSException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.log4j.Logger;

public class SortFieldsValidationVisitor extends CommandRebuilder {

    static final Logger logger = Logger.getLogger(SortFieldsValidationVisitor.class);
    /**
     * Message of the DFSException thrown when a checked sort has no usable by-field.
     */
    public static final String NO_SORTABLE_FIELD = "Sort by field(s) do not exist!";

    /**
     * An empty set stands for unknown fields, not for no fields, so it turns sort checking off.
     */
    private LinkedHashSet<String> knownSortableFields = new LinkedHashSet<>();

    private void reset() {
        knownSortableFields.clear();
    }

    @Override
    public CommandNode visit(JoinCommand node) {

        String lhsAliasPrefix = SparkDistributedDataset.getAliasPrefix(node.getLhsAlias());
        String rhsAliasPrefix = SparkDistributedDataset.getAliasPrefix(node.getRhsAlias());

        boolean unknownSortablesInBranch = false;

        LinkedHashSet<String> sortableFields = new LinkedHashSet<>();
        CommandNode visitedSources[] = new CommandNode[node.getSources().length];
        for (int i = 0; i < visitedSources.length; i++) {
            knownSortableFields = new LinkedHashSet<String>();
            // Each branch starts with its own empty set so that only that branch's stats fills it.
            visitedSources[i] = (CommandNode)node.getSources()[i].accept(this);

            // Once a branch yields nothing the flag stays set: later branches are still visited
            // but their names are dropped, and the join ends with an empty set.
            if (knownSortableFields.size() == 0) {
                unknownSortablesInBranch = true;
            }

            if (!unknownSortablesInBranch) {
                for (String fieldName: knownSortableFields) {
                    // The first source gets the left prefix and every later source the right one;
                    // with prefixes L and R and branch names {a} and {b}, the join's set is {La,
                    // Rb}.
                    sortableFields.add(((i == 0) ? lhsAliasPrefix : rhsAliasPrefix) + fieldName);
                }
            }
        }

        if (!unknownSortablesInBranch) {
            knownSortableFields = sortableFields;
        } else {
            reset();
        }

        // A join with no sources is returned as is; one source is set through setSource, more
        // through setSources.
        if (visitedSources.length == 0) {
            return node;
        } else {
            return visitedSources.length == 1 ?
                node.setSource(visitedSources[0]) :
                node.setSources(visitedSources);
        }
    }

    @Override
    public CommandNode visit(UnionCommand node) {

        boolean unknownSortablesInBranch = false;

        LinkedHashSet<String> sortableFields = new LinkedHashSet<>();
        CommandNode visitedSources[] = new CommandNode[node.getSources().length];
        for (int i = 0; i < visitedSources.length; i++) {
            knownSortableFields = new LinkedHashSet<String>();
            visitedSources[i] = (CommandNode)node.getSources()[i].accept(this);

            if (knownSortableFields.size() == 0) {
                unknownSortablesInBranch = true;
            }

            // Branch names are merged without prefixes, so {a, b} and {b, c} give {a, b, c}; as
            // with join, one empty branch leaves the union's set empty.
            if (!unknownSortablesInBranch) {
                for (String fieldName: knownSortableFields) {
                    sortableFields.add(fieldName);
                }
            }
        }

        if (!unknownSortablesInBranch) {
            knownSortableFields = sortableFields;
        } else {
            reset();
        }

        if (visitedSources.length == 0) {
            return node;
        } else {
            return visitedSources.length == 1 ?
                node.setSource(visitedSources[0]) :
                node.setSources(visitedSources);
        }
    }

    @Override
    public CommandNode visit(StatsCommand node) {
        // Stats does not call the base visit, so its sources are not walked here and the node
        // itself is returned unchanged.
        reset();

        List<String> fields = new ArrayList<String>();
        node.setColumnOrder(fields);

        // Result fields containing '*' do not name a single field, so no sortable fields are recorded for them.
        for (String field : fields) {
            if (field != null && field.indexOf('*') >= 0)
                return node;
        }

        // The names in the list after setColumnOrder become the known sortable fields, replacing
        // whatever sources had recorded.
        knownSortableFields.addAll(fields);
        return node;
    }

    @Override
    public CommandNode visit(SortCommand node) {
        // The base visit runs first so the set reflects what it visited before the by-fields are
        // checked.
        CommandNode resultNode = super.visit((CommandNode) node);

        logger.debug("Sortable fields are: " + knownSortableFields.toString());

        if (knownSortableFields.size() == 0)
            return resultNode;

        node = (SortCommand)resultNode;

        IOrdering[] byFields = node.getBy();

        // Once fields are known, a sort with no by-field at all is rejected.
        if (byFields == null || byFields.length == 0) {
            throw new DFSException(logger, NO_SORTABLE_FIELD);
        }

        List<IOrdering> validBytFields = new ArrayList<IOrdering>();
        // Names starting with an underscore are always kept; with known {count, host}, by-fields
        // host, foo, _time give a new sort by host and _time.
        for (IOrdering byField : byFields) {
            if (byField.getField().getFieldName().startsWith("_") || knownSortableFields.contains(byField.getField().getFieldName())) {
                validBytFields.add(byField);
            }
        }

        if (validBytFields.size() == 0)
            throw new DFSException(logger, NO_SORTABLE_FIELD);

        IOrdering[] optByFields = new IOrdering[validBytFields.size()];
        validBytFields.toArray(optByFields);

        // The rebuilt sort keeps the visited node's source and count and only the surviving
        // by-fields, in their original order.
        return new SortCommand(node.getSource(), optByFields, node.getCount());
    }

    @Override
    public CommandNode visit(RenameCommand node) {
        return passThrough(node);
    }

    @Override
    public CommandNode visit(EvalCommand node) {
        return passThrough(node);
    }

    @Override
    public CommandNode visit(FieldsCommand node) {
        return passThrough(node);
    }

    /**
     * Clearing after the base visit leaves the set empty once this returns, so a later sort check
     * treats fields as unknown.
     */
    private CommandNode passThrough(CommandNode node) {
        CommandNode resultNode = super.visit(node);
        reset();
        return resultNode;
    }
}
