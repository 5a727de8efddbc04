// Stand-in for the syntax-tree library: one eval assignment, field=expression.
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.visitors.NodeVisitor;

public class AssignmentNode extends Node {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private final Node expression;
    private final int bracketIndex;

    /** bracketIndex >= 0: the field name was written with curly brackets. */
    public AssignmentNode(String fieldName, Node expression, int bracketIndex) {
        this.fieldName = fieldName;
        this.expression = expression;
        this.bracketIndex = bracketIndex;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Node getExpression() {
        return expression;
    }

    public int getBracketIndex() {
        return bracketIndex;
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
