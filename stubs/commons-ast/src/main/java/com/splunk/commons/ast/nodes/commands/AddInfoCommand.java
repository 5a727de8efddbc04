// Stand-in for the syntax-tree library: the addinfo command, which adds the search's time range and sid fields.
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.visitors.NodeVisitor;

public class AddInfoCommand extends CommandNode {
    private static final long serialVersionUID = 1L;

    public AddInfoCommand(CommandNode source) {
        super(CommandType.INTERNAL, one(source));
    }

    @Override
    public String getCommandName() {
        return "addinfo";
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
