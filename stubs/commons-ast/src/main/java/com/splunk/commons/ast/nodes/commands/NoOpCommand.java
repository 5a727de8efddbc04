// Stand-in for the syntax-tree library: the noop command, which passes its input on unchanged.
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.visitors.NodeVisitor;

public class NoOpCommand extends CommandNode {
    private static final long serialVersionUID = 1L;

    public NoOpCommand(CommandNode source) {
        super(CommandType.INTERNAL, one(source));
    }

    @Override
    public String getCommandName() {
        return "noop";
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
