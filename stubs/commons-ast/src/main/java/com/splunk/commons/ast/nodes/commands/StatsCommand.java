// Stand-in for the syntax-tree library: the stats command: aggregates grouped by fields; in prestats mode it emits partial results.
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.expressions.AggregateNode;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.commons.util.VisitorUtil;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StatsCommand extends CommandNode {
    private static final long serialVersionUID = 1L;
    private final List<AggregateNode> aggregates;
    private final List<IGroupBy> byFields;
    private final int partitions;
    private final boolean allnum;
    private final String delim;
    private final boolean prestats;
    private final FieldProperties[] fieldProperties;
    private final boolean preComputed;

    /** fieldProperties null: worked out from the aggregates and by-fields. */
    public StatsCommand(CommandNode source, List<AggregateNode> aggregates, List<IGroupBy> byFields, int partitions,
            boolean allnum, String delim, boolean prestats, FieldProperties[] fieldProperties, boolean preComputed) {
        super(CommandType.SP_REPORT, one(source));
        this.aggregates = aggregates == null ? new ArrayList<AggregateNode>() : aggregates;
        this.byFields = byFields == null ? new ArrayList<IGroupBy>() : byFields;
        this.partitions = partitions;
        this.allnum = allnum;
        this.delim = delim;
        this.prestats = prestats;
        this.fieldProperties = fieldProperties;
        this.preComputed = preComputed;
    }

    public List<AggregateNode> getAggregates() {
        return aggregates;
    }

    public List<IGroupBy> getByFields() {
        return byFields;
    }

    public int getPartitions() {
        return partitions;
    }

    public boolean getAllnum() {
        return allnum;
    }

    public String getDelim() {
        return delim;
    }

    public boolean isPrestatsMode() {
        return prestats;
    }

    /** In prestats mode stats is a streaming step (partial results per input). */
    @Override
    public CommandType getCommandType() {
        return prestats ? CommandType.SP_STREAM : super.getCommandType();
    }

    /** True when the input already holds prestats results to merge. */
    public boolean isPreComputed() {
        return preComputed;
    }

    /** The same stats in prestats mode over the given source. */
    public CommandNode convertToPrestats(CommandNode source) {
        StatsCommand s = new StatsCommand(source, aggregates, byFields, partitions, allnum, delim, true, fieldProperties,
                preComputed);
        s.setCommandProperties(getCommandProperties());
        return s;
    }

    @Override
    public FieldProperties[] getFieldPropertiesArray() {
        return fieldProperties != null ? fieldProperties : super.getFieldPropertiesArray();
    }

    @Override
    protected void collectFields(Map<String, Boolean> fields) {
        for (IGroupBy by : byFields) {
            fields.put(by.getByName(), true);
        }
        for (AggregateNode a : aggregates) {
            VisitorUtil.readFields(a, fields);
            fields.putIfAbsent(a.getAsName(), false);
        }
    }

    /** Keeps the list and adds the output columns to it: the by-fields, then the aggregates. */
    @Override
    public void setColumnOrder(List<String> columnOrder) {
        super.setColumnOrder(columnOrder);
        for (IGroupBy by : byFields) {
            if (!columnOrder.contains(by.getByName())) {
                columnOrder.add(by.getByName());
            }
        }
        for (AggregateNode a : aggregates) {
            if (!columnOrder.contains(a.getAsName())) {
                columnOrder.add(a.getAsName());
            }
        }
    }

    @Override
    public String getCommandName() {
        return "stats";
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
