// Stand-in for the syntax-tree library: a comparison of two expressions.
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.visitors.NodeVisitor;

public class ComparisonNode extends Node implements IWherePredicate {
    private static final long serialVersionUID = 1L;
    private final Operator operator;
    private final Node lhs;
    private final Node rhs;

    public ComparisonNode(Operator operator, Node lhs, Node rhs) {
        this.operator = operator;
        this.lhs = lhs;
        this.rhs = rhs;
    }

    public Operator getOperator() {
        return operator;
    }

    public Node getLhs() {
        return lhs;
    }

    public Node getRhs() {
        return rhs;
    }

    public Node getNode() {
        return this;
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
