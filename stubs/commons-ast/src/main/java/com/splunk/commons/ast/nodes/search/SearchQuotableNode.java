// Stand-in for the syntax-tree library: a bare search term, possibly quoted.
package com.splunk.commons.ast.nodes.search;

import com.splunk.commons.visitors.NodeVisitor;

public class SearchQuotableNode extends SearchNode {
    private static final long serialVersionUID = 1L;
    private final String value;
    private final boolean quoted;

    public SearchQuotableNode(String value, boolean quoted, boolean negated) {
        super(negated);
        this.value = value;
        this.quoted = quoted;
    }

    public String getValue() {
        return value;
    }

    public boolean isQuoted() {
        return quoted;
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
