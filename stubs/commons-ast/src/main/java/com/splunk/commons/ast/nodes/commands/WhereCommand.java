// Stand-in for the syntax-tree library: the where command, which keeps the results for which its expression is true.
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.util.VisitorUtil;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.Map;

public class WhereCommand extends CommandNode {
    private static final long serialVersionUID = 1L;
    private final IWherePredicate predicate;

    public WhereCommand(CommandNode source, IWherePredicate predicate) {
        super(CommandType.SP_STREAM, one(source));
        this.predicate = predicate;
    }

    public IWherePredicate getPredicate() {
        return predicate;
    }

    @Override
    protected void collectFields(Map<String, Boolean> fields) {
        VisitorUtil.readFields(predicate == null ? null : predicate.getNode(), fields);
    }

    @Override
    public String getCommandName() {
        return "where";
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
