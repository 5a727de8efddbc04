// Stand-in for the syntax-tree library: the reverse command, which reverses the order of its input.
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.visitors.NodeVisitor;

public class ReverseCommand extends CommandNode {
    private static final long serialVersionUID = 1L;

    public ReverseCommand(CommandNode source) {
        super(CommandType.SP_EVENTS, one(source));
    }

    @Override
    public String getCommandName() {
        return "reverse";
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
