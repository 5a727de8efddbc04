// Stand-in for the syntax-tree library: the dedup command: keeps the first "limit" results of each combination of the fields.
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.IOrdering;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.Map;

public class DedupCommand extends CommandNode {
    private static final long serialVersionUID = 1L;
    private final FieldNode[] fields;
    private final int limit;
    private final boolean keepEvents;
    private final boolean keepEmpty;
    private final boolean consecutive;
    private final IOrdering[] sortBy;

    /** sortBy may be null (no sortby clause). */
    public DedupCommand(CommandNode source, FieldNode[] fields, int limit, boolean keepEvents, boolean keepEmpty,
            boolean consecutive, IOrdering[] sortBy) {
        super(CommandType.SP_EVENTS, one(source));
        this.fields = fields;
        this.limit = limit;
        this.keepEvents = keepEvents;
        this.keepEmpty = keepEmpty;
        this.consecutive = consecutive;
        this.sortBy = sortBy;
    }

    public FieldNode[] getFields() {
        return fields;
    }

    public int getLimit() {
        return limit;
    }

    public boolean isKeepEvents() {
        return keepEvents;
    }

    public boolean isKeepEmpty() {
        return keepEmpty;
    }

    public boolean isConsecutive() {
        return consecutive;
    }

    public IOrdering[] getSortBy() {
        return sortBy;
    }

    /** The same dedup over the given source, run ahead of the global one on each input. */
    public CommandNode convertToPreDedup(CommandNode source) {
        return new DedupCommand(source, fields, limit, keepEvents, keepEmpty, consecutive, sortBy);
    }

    @Override
    protected void collectFields(Map<String, Boolean> found) {
        for (FieldNode f : fields) {
            found.put(f.getFieldName(), true);
        }
        if (sortBy != null) {
            for (IOrdering o : sortBy) {
                found.put(o.getField().getFieldName(), true);
            }
        }
    }

    @Override
    public String getCommandName() {
        return "dedup";
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
