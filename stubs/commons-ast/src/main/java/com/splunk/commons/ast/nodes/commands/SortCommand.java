// Stand-in for the syntax-tree library: the sort command; a count of 0 means no limit.
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.IOrdering;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.Map;

public class SortCommand extends CommandNode {
    private static final long serialVersionUID = 1L;
    private final IOrdering[] by;
    private final int count;

    public SortCommand(CommandNode source, IOrdering[] by, int count) {
        super(CommandType.SP_EVENTS, one(source));
        this.by = by == null ? new IOrdering[0] : by;
        this.count = count;
    }

    public IOrdering[] getBy() {
        return by;
    }

    public int getCount() {
        return count;
    }

    @Override
    protected void collectFields(Map<String, Boolean> fields) {
        for (IOrdering o : by) {
            fields.put(o.getField().getFieldName(), true);
        }
    }

    @Override
    public String getCommandName() {
        return "sort";
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
