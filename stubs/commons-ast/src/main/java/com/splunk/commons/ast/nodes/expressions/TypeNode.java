// Stand-in for the syntax-tree library: a value operand: a field or a literal.
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.ast.nodes.Node;

public abstract class TypeNode extends Node {
    private static final long serialVersionUID = 1L;
}
