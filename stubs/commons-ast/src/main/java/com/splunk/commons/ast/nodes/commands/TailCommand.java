// Stand-in for the syntax-tree library: the tail command, the last N results.
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.visitors.NodeVisitor;

public class TailCommand extends CommandNode {
    private static final long serialVersionUID = 1L;
    private final long limit;

    public TailCommand(CommandNode source, long limit) {
        super(CommandType.SP_EVENTS, one(source));
        this.limit = limit;
    }

    public Long getLimit() {
        return limit;
    }

    @Override
    public String getCommandName() {
        return "tail";
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
