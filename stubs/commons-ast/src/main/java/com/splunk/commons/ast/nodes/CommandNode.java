// Stand-in for the syntax-tree library: a command of a search pipeline, with its input commands.
package com.splunk.commons.ast.nodes;

import com.splunk.commons.ast.nodes.commands.FieldProperties;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public abstract class CommandNode extends Node implements Cloneable {
    private static final long serialVersionUID = 1L;
    private CommandNode[] sources;
    private CommandProperties properties;
    private List<String> columnOrder;
    private LinkedHashSet<String> requiredFields;

    protected CommandNode(CommandType type, CommandNode[] sources) {
        this.sources = sources == null ? new CommandNode[0] : sources.clone();
        this.properties = new CommandProperties(type, null);
    }

    /** One source, or none when null. */
    protected static CommandNode[] one(CommandNode source) {
        return source == null ? new CommandNode[0] : new CommandNode[] { source };
    }

    public abstract String getCommandName();

    public CommandNode[] getSources() {
        return sources;
    }

    public CommandNode getSource() {
        return sources.length == 0 ? null : sources[0];
    }

    /** A copy of this command reading from the given source. */
    public CommandNode setSource(CommandNode source) {
        return setSources(one(source));
    }

    /** A copy of this command reading from the given sources. */
    public CommandNode setSources(CommandNode[] sources) {
        CommandNode copy = copy();
        copy.sources = sources == null ? new CommandNode[0] : sources.clone();
        return copy;
    }

    protected CommandNode copy() {
        try {
            return (CommandNode) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public CommandProperties getCommandProperties() {
        return properties;
    }

    public void setCommandProperties(CommandProperties properties) {
        this.properties = properties;
    }

    public CommandType getCommandType() {
        return properties.getCommandType();
    }

    /** The kind of the pipeline ending here: the highest kind of its commands, internal ones aside. */
    public CommandType getPipeline() {
        CommandType kind = getCommandType() == CommandType.INTERNAL ? CommandType.SP_STREAM : getCommandType();
        for (CommandNode source : sources) {
            CommandType sourceKind = source.getPipeline();
            if (sourceKind.ordinal() > kind.ordinal()) {
                kind = sourceKind;
            }
        }
        return kind;
    }

    public boolean isGenerating() {
        return sources.length == 0;
    }

    public boolean isMultiSourced() {
        return sources.length > 1;
    }

    /** Fields the command reads (referenced) or produces; given by the tree, else worked out. */
    public FieldProperties[] getFieldPropertiesArray() {
        if (properties.getFieldProperties() != null) {
            return properties.getFieldProperties();
        }
        Map<String, Boolean> fields = new LinkedHashMap<String, Boolean>();
        collectFields(fields);
        FieldProperties[] result = new FieldProperties[fields.size()];
        int i = 0;
        for (Map.Entry<String, Boolean> e : fields.entrySet()) {
            result[i++] = new FieldProperties(e.getKey(), e.getValue());
        }
        return result;
    }

    /** Puts name->true for each field read and name->false (if absent) for each field produced. */
    protected void collectFields(Map<String, Boolean> fields) {
    }

    /** Keeps the list given (callers share it) as this command's output column order. */
    public void setColumnOrder(List<String> columnOrder) {
        this.columnOrder = columnOrder;
    }

    /** Keeps the set given (callers share it) and adds the fields this command reads. */
    public void setRequiredFields(LinkedHashSet<String> requiredFields) {
        this.requiredFields = requiredFields;
        for (FieldProperties fp : getFieldPropertiesArray()) {
            if (fp.getReferenced() && !"*".equals(fp.getName())) {
                requiredFields.add(fp.getName());
            }
        }
    }
}
