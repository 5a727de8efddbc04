// Stand-in for the syntax-tree library: the table command, which keeps the listed fields in that order.
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.Map;

public class TableCommand extends CommandNode {
    private static final long serialVersionUID = 1L;
    private final FieldNode[] fields;

    public TableCommand(CommandNode source, FieldNode[] fields) {
        super(CommandType.SP_STREAM, one(source));
        this.fields = fields;
    }

    public FieldNode[] getFields() {
        return fields;
    }

    @Override
    protected void collectFields(Map<String, Boolean> found) {
        for (FieldNode f : fields) {
            found.put(f.getFieldName(), true);
        }
    }

    @Override
    public String getCommandName() {
        return "table";
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
