// Stand-in for the syntax-tree library: the internal rdout command, which sends its input to the receivers, partitioned.
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.search.HostPort;
import com.splunk.commons.util.RDPartition;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.LinkedHashSet;
import java.util.Set;

public class RdOutCommand extends CommandNode {
    private static final long serialVersionUID = 1L;
    private HostPort[] receivers;
    private final FieldNode[] byFields;
    private final RDPartition partitioning;

    public RdOutCommand(CommandNode source, HostPort[] receivers, RDPartition partitioning) {
        this(source, receivers, new FieldNode[0], partitioning);
    }

    public RdOutCommand(CommandNode source, HostPort[] receivers, FieldNode[] byFields, RDPartition partitioning) {
        super(CommandType.INTERNAL, one(source));
        this.receivers = receivers == null ? new HostPort[0] : receivers;
        this.byFields = byFields == null ? new FieldNode[0] : byFields;
        this.partitioning = partitioning;
    }

    /** A copy reading from the source and sending to the given receivers. */
    public CommandNode setSource(CommandNode source, HostPort[] receivers) {
        RdOutCommand copy = (RdOutCommand) setSource(source);
        copy.receivers = receivers == null ? new HostPort[0] : receivers.clone();
        return copy;
    }

    public HostPort[] getReceivers() {
        return receivers;
    }

    public FieldNode[] getByFields() {
        return byFields;
    }

    public RDPartition getPartitioning() {
        return partitioning;
    }

    /** The fields sent: those of the nearest fields command (keeping) up the input, else none known. */
    public Set<String> getAvailableFields() {
        Set<String> fields = new LinkedHashSet<String>();
        for (CommandNode c = getSource(); c != null; c = c.getSource()) {
            if (c instanceof FieldsCommand && !((FieldsCommand) c).isRemoveFields()) {
                for (FieldNode f : ((FieldsCommand) c).getFields()) {
                    fields.add(f.getFieldName());
                }
                break;
            }
        }
        return fields;
    }

    @Override
    public String getCommandName() {
        return "rdout";
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
