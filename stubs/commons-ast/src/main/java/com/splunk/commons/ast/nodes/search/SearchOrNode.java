// Stand-in for the syntax-tree library: search elements that must all match (And) or of which one must match (Or).
package com.splunk.commons.ast.nodes.search;

import com.splunk.commons.visitors.NodeVisitor;

import java.util.List;

public class SearchOrNode extends SearchFunctionNode {
    private static final long serialVersionUID = 1L;

    public SearchOrNode(List<SearchNode> arguments, boolean negated) {
        super(arguments, negated);
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
