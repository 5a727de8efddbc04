package com.splunk.df.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.StatsCommand;
import com.splunk.commons.ast.nodes.expressions.AggregateFunction;
import com.splunk.commons.ast.nodes.expressions.AggregateNode;
import com.splunk.commons.visitors.CommandRebuilder;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * This class visits command node tree and special handles stats commands in
 * prestats mode, rebuilding them (with prestats flag set) with ESTDC and
 * ESTDC_ERROR functions replaced by DISTINCT_COUNT
 */
public class PrestatsVisitor extends CommandRebuilder{

    @Override
    public CommandNode visit(CommandNode node){
        return node;
    }

    /**
     * Visits a prestats-mode stats command and rebuilds it, replacing the
     * ESTDC and ESTDC_ERROR functions with DISTINCT_COUNT
     */
    public CommandNode visit(StatsCommand node) {
        // Only prestats commands are rebuilt; others are returned as they are.
        if(node.isPrestatsMode()){
            int length = node.getAggregates().size();
            List<AggregateNode> aggregatesList = new LinkedList<AggregateNode>();
            AggregateNode aggNode;
            AggregateNode replacedESTDCAggNode = null;
            boolean isDistinctCountAggPresent = false;

            // ESTDC and ESTDC_ERROR entries are left out of the list; only the last one seen is
            // kept as a single DISTINCT_COUNT replacement.
            for(int i=0;i<length;i++){
                aggNode = node.getAggregates().get(i);

                if(aggNode.getFunction() == AggregateFunction.ESTDC ||
                        aggNode.getFunction() == AggregateFunction.ESTDC_ERROR){
                    String asName = aggNode.getAsName();
                    // If clients run stats command without specifying 'as name' then
                    // generate the default as name e.g., distinct_count(d)
                    if(asName.isEmpty()) {
                        // E.g. estdc on field d with no name becomes the name built from
                        // DISTINCT_COUNT and (d).
                        asName = AggregateFunction.DISTINCT_COUNT.toString() + "(" + aggNode.getField().getFieldName() + ")";
                    }
                    replacedESTDCAggNode = new AggregateNode(AggregateFunction.DISTINCT_COUNT, aggNode.getField(), asName);
                }
                else  {
                    // Tracking if DistinctCount Aggregator is used in the aggregate list
                    if(aggNode.getFunction() == AggregateFunction.DISTINCT_COUNT ||
                            aggNode.getFunction() == AggregateFunction.DC ) {
                        isDistinctCountAggPresent = true;
                    }
                    aggregatesList.add(aggNode);
                }
            }

            // When estdc is pushed to prestats and the original command does not contain DC function
            // at search head stats mode, DC is used to merge the results from peers. Therefore, replace
            // estdc() with dc() at prestats level.
            if (!isDistinctCountAggPresent & replacedESTDCAggNode != null) {
                aggregatesList.add(replacedESTDCAggNode);
            }

            AggregateNode[] aggregates = new AggregateNode[aggregatesList.size()];
            aggregates = aggregatesList.toArray(aggregates);

            // Rebuilt with the prestats flag set to true, keeping the other settings of the
            // original.
            return new StatsCommand(node.getSource(), Arrays.asList(aggregates),
                    node.getByFields(), node.getPartitions(), node.getAllnum(), node.getDelim(), true, node.getFieldPropertiesArray(), node.isPreComputed());
        }
        return node;
    }
}
