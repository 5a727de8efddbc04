// Stand-in for the syntax-tree library: the internal rdin command, which reads the results a remote search (sid) sends.
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.LinkedHashSet;
import java.util.Set;

public class RdInCommand extends CommandNode {
    private static final long serialVersionUID = 1L;
    private final String remoteSid;

    /** remote (the sid is a search of this job's own earlier phase) is not kept: nothing reads it. */
    public RdInCommand(String remoteSid, boolean remote) {
        super(CommandType.INTERNAL, null);
        this.remoteSid = remoteSid;
    }

    public String getRemoteSid() {
        return remoteSid;
    }

    /** The fields known to arrive (the field properties of this command). */
    public Set<String> getAvailableFields() {
        Set<String> fields = new LinkedHashSet<String>();
        for (FieldProperties fp : getFieldPropertiesArray()) {
            fields.add(fp.getName());
        }
        return fields;
    }

    @Override
    public String getCommandName() {
        return "rdin";
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
