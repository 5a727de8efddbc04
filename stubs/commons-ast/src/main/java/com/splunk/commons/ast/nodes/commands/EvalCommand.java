// Stand-in for the syntax-tree library: the eval command: field=expression assignments, in order.
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.expressions.AssignmentNode;
import com.splunk.commons.util.VisitorUtil;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.Map;

public class EvalCommand extends CommandNode {
    private static final long serialVersionUID = 1L;
    private final AssignmentNode[] assignments;

    public EvalCommand(CommandNode source, AssignmentNode[] assignments) {
        super(CommandType.SP_STREAM, one(source));
        this.assignments = assignments;
    }

    public AssignmentNode[] getAssignments() {
        return assignments;
    }

    @Override
    protected void collectFields(Map<String, Boolean> fields) {
        for (AssignmentNode a : assignments) {
            VisitorUtil.readFields(a.getExpression(), fields);
            fields.putIfAbsent(a.getFieldName(), false);
        }
    }

    @Override
    public String getCommandName() {
        return "eval";
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
