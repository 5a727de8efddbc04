// Stand-in for the syntax-tree library: the from command, which reads a dataset named kind:name.
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.visitors.NodeVisitor;

import java.io.Serializable;

public class FromCommand extends CommandNode {
    private static final long serialVersionUID = 1L;
    private final Dataset dataset;

    public FromCommand(String kind, String name) {
        super(CommandType.SP_EVENTS, null);
        this.dataset = new Dataset(kind, name);
    }

    public Dataset getDataset() {
        return dataset;
    }

    @Override
    public String getCommandName() {
        return "from";
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    /** A dataset; the kind is interned, so it can be compared by reference with literals. */
    public static class Dataset implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String kind;
        private final String name;

        public Dataset(String kind, String name) {
            this.kind = kind.intern();
            this.name = name;
        }

        public String getKind() {
            return kind;
        }

        public String getName() {
            return name;
        }
    }
}
