// Stand-in for the syntax-tree library: the root type of every node of a search's syntax tree.
package com.splunk.commons.ast.nodes;

import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.SplFormatter;

import java.io.Serializable;

public abstract class Node implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract <T> T accept(NodeVisitor<T> visitor);

    /** The node as search-language text; "" when it has no text form. */
    @Override
    public String toString() {
        return accept(new SplFormatter());
    }
}
