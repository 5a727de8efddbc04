// Stand-in for the syntax-tree library: the conjunction of where predicates.
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.visitors.NodeVisitor;

public class AndNode extends Node implements IWherePredicate {
    private static final long serialVersionUID = 1L;
    private final IWherePredicate[] predicates;

    public AndNode(IWherePredicate[] predicates) {
        this.predicates = predicates;
    }

    public IWherePredicate[] getPredicates() {
        return predicates;
    }

    public Node getNode() {
        return this;
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
