// Stand-in for the syntax-tree library: wraps any node as a predicate or a field qualifier.
package com.splunk.commons.ast.nodes;

public class NodeHolder implements IPredicate, IWherePredicate {
    private static final long serialVersionUID = 1L;
    private final Node node;

    public NodeHolder(Node node) {
        this.node = node;
    }

    public Node getNode() {
        return node;
    }

    @Override
    public String toString() {
        return node.toString();
    }
}
