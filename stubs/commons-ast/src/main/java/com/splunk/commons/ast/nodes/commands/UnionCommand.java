// Stand-in for the syntax-tree library: the union command: the results of all its sources (datasets).
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.IOrdering;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.Arrays;

public class UnionCommand extends CommandNode {
    private static final long serialVersionUID = 1L;
    private final IOrdering[] sortByFields;
    private final boolean sort;
    private final boolean cursored;
    private final boolean coalesce;
    private final boolean repartition;
    private final boolean custom;
    private String extras;

    public UnionCommand(CommandNode[] sources, IOrdering[] sortByFields, boolean sort, boolean cursored,
            boolean coalesce, boolean repartition, boolean custom) {
        super(CommandType.SP_STREAMREPORT, sources);
        this.sortByFields = sortByFields == null ? new IOrdering[0] : sortByFields;
        this.sort = sort;
        this.cursored = cursored;
        this.coalesce = coalesce;
        this.repartition = repartition;
        this.custom = custom;
    }

    public IOrdering[] getSortByFields() {
        return sortByFields;
    }

    public boolean sort() {
        return sort;
    }

    public boolean cursored() {
        return cursored;
    }

    public boolean coalesce() {
        return coalesce || hasExtra("coalesce");
    }

    public boolean repartition() {
        return repartition || hasExtra("repartition");
    }

    public boolean custom() {
        return custom || hasExtra("custom");
    }

    /** Extra options from the run-time settings, a comma-separated list such as "custom,repartition". */
    public void setExtras(String extras) {
        this.extras = extras;
    }

    private boolean hasExtra(String option) {
        return extras != null && Arrays.asList(extras.replace(" ", "").split(",")).contains(option);
    }

    @Override
    public boolean isMultiSourced() {
        return true;
    }

    @Override
    public String getCommandName() {
        return "union";
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
