// Stand-in for the syntax-tree library: one rename, field AS newField.
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.visitors.NodeVisitor;

public class RenameNode extends Node {
    private static final long serialVersionUID = 1L;
    private final FieldNode field;
    private final FieldNode newField;

    public RenameNode(FieldNode field, FieldNode newField) {
        this.field = field;
        this.newField = newField;
    }

    public FieldNode getField() {
        return field;
    }

    public FieldNode getNewField() {
        return newField;
    }

    public String getFieldName() {
        return field.getFieldName();
    }

    public String getNewFieldName() {
        return newField.getFieldName();
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
