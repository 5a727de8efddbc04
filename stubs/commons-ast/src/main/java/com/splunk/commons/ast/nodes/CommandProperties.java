// Stand-in for the syntax-tree library: per-command metadata (kind and field properties).
package com.splunk.commons.ast.nodes;

import com.splunk.commons.ast.nodes.commands.FieldProperties;

import java.io.Serializable;

public class CommandProperties implements Serializable {
    private static final long serialVersionUID = 1L;
    private final CommandType commandType;
    private final FieldProperties[] fieldProperties;

    /** fieldProperties null: the command works them out from its own arguments. */
    public CommandProperties(CommandType commandType, FieldProperties[] fieldProperties) {
        this.commandType = commandType;
        this.fieldProperties = fieldProperties;
    }

    public CommandType getCommandType() {
        return commandType;
    }

    public FieldProperties[] getFieldProperties() {
        return fieldProperties;
    }
}
