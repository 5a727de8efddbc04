// Stand-in for the syntax-tree library: one element of a search command's predicate; it may be negated (NOT).
package com.splunk.commons.ast.nodes.search;

import com.splunk.commons.ast.nodes.Node;

public abstract class SearchNode extends Node {
    private static final long serialVersionUID = 1L;
    private final boolean negated;

    protected SearchNode(boolean negated) {
        this.negated = negated;
    }

    public boolean is_negated() {
        return negated;
    }
}
