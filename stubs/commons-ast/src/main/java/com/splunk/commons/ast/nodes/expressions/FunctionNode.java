// Stand-in for the syntax-tree library: a function call; operators (+ - * / % . AND OR XOR NOT) are functions of that name.
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.visitors.NodeVisitor;

public class FunctionNode extends Node {
    private static final long serialVersionUID = 1L;
    private final String functionName;
    private final Node[] arguments;

    public FunctionNode(String functionName, Node... arguments) {
        this.functionName = functionName;
        this.arguments = arguments == null ? new Node[0] : arguments;
    }

    public String getFunctionName() {
        return functionName;
    }

    public Node[] getArguments() {
        return arguments;
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
