// Stand-in for the syntax-tree library: a field a command knows of, and whether the command reads it.
package com.splunk.commons.ast.nodes.commands;

import java.io.Serializable;

public class FieldProperties implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final boolean referenced;

    public FieldProperties(String name, boolean referenced) {
        this.name = name;
        this.referenced = referenced;
    }

    public String getName() {
        return name;
    }

    public boolean getReferenced() {
        return referenced;
    }
}
