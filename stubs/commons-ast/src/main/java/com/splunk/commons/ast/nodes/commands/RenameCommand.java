// Stand-in for the syntax-tree library: the rename command.
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.Map;

public class RenameCommand extends CommandNode {
    private static final long serialVersionUID = 1L;
    private final RenameNode[] renames;

    public RenameCommand(CommandNode source, RenameNode[] renames) {
        super(CommandType.SP_STREAM, one(source));
        this.renames = renames;
    }

    public RenameNode[] getRenames() {
        return renames;
    }

    @Override
    protected void collectFields(Map<String, Boolean> fields) {
        for (RenameNode r : renames) {
            fields.put(r.getFieldName(), true);
            fields.putIfAbsent(r.getNewFieldName(), false);
        }
    }

    @Override
    public String getCommandName() {
        return "rename";
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
