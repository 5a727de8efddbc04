// Stand-in for the syntax-tree library: a field reference, optionally qualified by a source (printed as source.field).
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.ast.nodes.INodeHolder;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.commons.visitors.NodeVisitor;

public class FieldNode extends TypeNode implements IGroupBy {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private final INodeHolder source;

    public FieldNode(String fieldName) {
        this(fieldName, null);
    }

    public FieldNode(String fieldName, INodeHolder source) {
        this.fieldName = fieldName;
        this.source = source;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getByName() {
        return fieldName;
    }

    public INodeHolder getSource() {
        return source;
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
