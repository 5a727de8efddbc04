// Stand-in for the syntax-tree library: a number literal (Long when integral, else Double).
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.visitors.NodeVisitor;

public class NumberNode extends TypeNode {
    private static final long serialVersionUID = 1L;
    private final Number value;

    public NumberNode(Number value) {
        this.value = value;
    }

    public Number getValue() {
        return value;
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
