// Stand-in for the syntax-tree library: a group of search elements (AND or OR).
package com.splunk.commons.ast.nodes.search;

import java.util.List;

public abstract class SearchFunctionNode extends SearchNode {
    private static final long serialVersionUID = 1L;
    private final List<SearchNode> arguments;

    protected SearchFunctionNode(List<SearchNode> arguments, boolean negated) {
        super(negated);
        this.arguments = arguments;
    }

    public List<SearchNode> getArguments() {
        return arguments;
    }
}
