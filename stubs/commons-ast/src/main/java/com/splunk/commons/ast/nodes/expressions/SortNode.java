// Stand-in for the syntax-tree library: one sort key.
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.ast.nodes.IOrdering;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.visitors.NodeVisitor;

public class SortNode extends Node implements IOrdering {
    private static final long serialVersionUID = 1L;
    private final FieldNode field;
    private final SortOrder sortOrder;
    private final FieldType fieldType;

    public SortNode(String field) {
        this(field, SortOrder.ASC);
    }

    public SortNode(String field, SortOrder sortOrder) {
        this(new FieldNode(field), sortOrder, FieldType.AUTO);
    }

    public SortNode(FieldNode field, SortOrder sortOrder, FieldType fieldType) {
        this.field = field;
        this.sortOrder = sortOrder;
        this.fieldType = fieldType;
    }

    public FieldNode getField() {
        return field;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
