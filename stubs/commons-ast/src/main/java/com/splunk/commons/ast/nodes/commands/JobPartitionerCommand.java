// Stand-in for the syntax-tree library: the internal jobpartition command: its input runs in the phase named by the status.
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.visitors.NodeVisitor;

public class JobPartitionerCommand extends CommandNode {
    private static final long serialVersionUID = 1L;
    private final String jobPartitionName;
    private final FieldNode[] byFields;

    public JobPartitionerCommand(CommandNode source, String jobPartitionName) {
        this(source, jobPartitionName, null);
    }

    /** byFields: the fields the output is partitioned on; null for none. */
    public JobPartitionerCommand(CommandNode source, String jobPartitionName, FieldNode[] byFields) {
        super(CommandType.INTERNAL, one(source));
        this.jobPartitionName = jobPartitionName;
        this.byFields = byFields;
    }

    public String getJobPartitionName() {
        return jobPartitionName;
    }

    public FieldNode[] getByFields() {
        return byFields;
    }

    @Override
    public String getCommandName() {
        return "jobpartition";
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
