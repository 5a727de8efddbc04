// Stand-in for the syntax-tree library: the fields command, which keeps or removes fields.
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.Map;

public class FieldsCommand extends CommandNode {
    private static final long serialVersionUID = 1L;
    private final FieldNode[] fields;
    private final boolean removeFields;
    private final boolean keepColumnOrder;

    /** removeFields: fields - ...; keepColumnOrder: keep the listed fields without reordering the columns. */
    public FieldsCommand(CommandNode source, FieldNode[] fields, boolean removeFields, boolean keepColumnOrder) {
        super(CommandType.SP_STREAM, one(source));
        this.fields = fields;
        this.removeFields = removeFields;
        this.keepColumnOrder = keepColumnOrder;
    }

    public boolean isRemoveFields() {
        return removeFields;
    }

    public boolean isKeepColumnOrder() {
        return keepColumnOrder;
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
        return "fields";
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
