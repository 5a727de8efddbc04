// Stand-in for the syntax-tree library: one join field, the same name on both sides.
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.visitors.NodeVisitor;

public class JoinNode extends Node {
    private static final long serialVersionUID = 1L;
    private final FieldNode field;

    public JoinNode(String field) {
        this.field = new FieldNode(field);
    }

    public FieldNode getLeftSide() {
        return field;
    }

    public FieldNode getRightSide() {
        return field;
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
