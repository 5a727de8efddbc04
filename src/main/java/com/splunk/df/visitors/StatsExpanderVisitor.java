/*
 * Expands stats aggregates that use the ALL or DEFAULT function into one aggregate per entry of
 * AggregateFunction.ALL_AGGFUNCTIONS on the same field, leaving out any the stats already requests
 * explicitly. A first pass builds the expansions per field and keeps explicit aggregates in order;
 * a second pass deletes expansions matching an explicit aggregate's field and function. The
 * remaining expansions are appended after the explicit aggregates in a rebuilt stats.
 */
package com.splunk.df.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.StatsCommand;
import com.splunk.commons.ast.nodes.expressions.AggregateFunction;
import com.splunk.commons.ast.nodes.expressions.AggregateNode;
import com.splunk.commons.visitors.CommandRebuilder;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class StatsExpanderVisitor extends CommandRebuilder {
    static final Logger logger = Logger.getLogger(StatsExpanderVisitor.class);

    @Override
    public CommandNode visit(CommandNode node) {
        // Returns the node as is without visiting its sources.
        return node;
    }

    @Override
    public CommandNode visit(StatsCommand node) {
        int length = node.getAggregates().size();

        List<AggregateNode> aggregatesList = new LinkedList<AggregateNode>();
        Map<String, Map<AggregateFunction, AggregateNode>> aggMap = new LinkedHashMap<String, Map<AggregateFunction, AggregateNode>>();

        for (int i = 0; i < length; i++) {
            AggregateNode aggNode = node.getAggregates().get(i);
            if (aggNode.getFunction() == AggregateFunction.ALL
                    || aggNode.getFunction() == AggregateFunction.DEFAULT) {
                // Each expansion is named function(field), so for a listed function F an ALL on
                // bytes yields F(bytes); the inner map is keyed by function in list order.
                Map<AggregateFunction, AggregateNode> expandedAggregates = new LinkedHashMap<AggregateFunction, AggregateNode>();
                for (int j = 0; j < AggregateFunction.ALL_AGGFUNCTIONS.length; j++) {
                    String asName = AggregateFunction.ALL_AGGFUNCTIONS[j].toString() + "("
                            + aggNode.getField().getFieldName() + ")";
                    AggregateNode newAggNode = new AggregateNode(AggregateFunction.ALL_AGGFUNCTIONS[j],
                            aggNode.getField(), asName);
                    expandedAggregates.put(AggregateFunction.ALL_AGGFUNCTIONS[j], newAggNode);
                }
                // A second ALL or DEFAULT on the same field replaces the earlier map, while the
                // field keeps its first-seen position in the LinkedHashMap.
                aggMap.put(aggNode.getField().getFieldName(), expandedAggregates);
            } else {
                aggregatesList.add(aggNode);
            }
        }

        // A separate pass is needed because an explicit aggregate may appear before the ALL on its
        // field, when that field's expansions do not exist yet.
        for (int i = 0; i < length; i++) {
            AggregateNode aggNode = node.getAggregates().get(i);
            if (aggNode.getFunction() == AggregateFunction.ALL
                    || aggNode.getFunction() == AggregateFunction.DEFAULT) {
                continue;
            }

            // The lookup key is the aggregate's field name, or its as-field name when it has no
            // field; an aggregate with neither is an error.
            String fieldName = null;
            if (aggNode.getField() != null) {
                fieldName = aggNode.getField().getFieldName();
                logger.debug(String.format("using aggregator node field name: %s", fieldName));
            } else if (aggNode.getAsField() != null) {
                fieldName = aggNode.getAsField().getFieldName();
                logger.debug(String.format("using aggregator node as-field name since field name was not found: %s", fieldName));
            }

            if (fieldName == null) {
                throw new RuntimeException(String.format("could not find field name in the aggregator node: %s", aggNode.getDefaultName()));
            }

            Map<AggregateFunction, AggregateNode> expandedAggregates = aggMap.get(fieldName);
            if (expandedAggregates != null) {
                AggregateNode expandedAggNode = expandedAggregates.get(aggNode.getFunction());
                if (expandedAggNode != null) {
                    // Removing the matched expansion keeps an explicit F(x) from appearing twice;
                    // ALL(x) with F(x), F listed, gives F(x) followed by the other expansions of
                    // x, and a field with none left is dropped.
                    expandedAggregates.remove(aggNode.getFunction());
                    if (expandedAggregates.size() == 0) {
                        aggMap.remove(fieldName);
                    }
                }
            }
        }

        // Remaining expansions follow the explicit aggregates, grouped by field in first-seen
        // order and within a field in ALL_AGGFUNCTIONS order.
        for (Map.Entry<String, Map<AggregateFunction, AggregateNode>> entry: aggMap.entrySet()) {
            for (Map.Entry<AggregateFunction, AggregateNode> inner_entry: entry.getValue().entrySet()) {
                aggregatesList.add(inner_entry.getValue());
            }
        }
        AggregateNode[] aggregates = new AggregateNode[aggregatesList.size()];
        aggregates = aggregatesList.toArray(aggregates);

        // Rebuilt with the prestats flag set to false; every other setting is copied from the
        // original stats.
        return new StatsCommand(node.getSource(),
                Arrays.asList(aggregates),
                node.getByFields(),
                node.getPartitions(),
                node.getAllnum(),
                node.getDelim(),
                false,
                node.getFieldPropertiesArray(),
                node.isPreComputed());
    }
}
