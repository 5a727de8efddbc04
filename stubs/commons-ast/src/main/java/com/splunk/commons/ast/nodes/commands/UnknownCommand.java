// Stand-in for the syntax-tree library: any other command, kept by name with its raw argument text.
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.visitors.NodeVisitor;

public class UnknownCommand extends CommandNode {
    private static final long serialVersionUID = 1L;
    private final String commandName;
    private final String arguments;

    /** The name is interned, so it can be compared by reference with literals. */
    public UnknownCommand(String commandName, CommandType type, String arguments, CommandNode[] sources) {
        super(type, sources);
        this.commandName = commandName.intern();
        this.arguments = arguments == null ? "" : arguments;
    }

    public String getArguments() {
        return arguments;
    }

    @Override
    public String getCommandName() {
        return commandName;
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
