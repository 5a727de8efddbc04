// Stand-in for the syntax-tree library: the search command; without a source it generates the events matching its predicate.
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandSourceKind;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.IPredicate;
import com.splunk.commons.util.VisitorUtil;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.Map;

public class SearchCommand extends CommandNode {
    private static final long serialVersionUID = 1L;
    private final IPredicate predicate;

    /** A search for all events. */
    public SearchCommand() {
        this(null, null);
    }

    public SearchCommand(CommandNode source, IPredicate predicate) {
        super(CommandType.SP_STREAM, one(source));
        this.predicate = predicate;
    }

    public IPredicate getPredicate() {
        return predicate;
    }

    public CommandSourceKind getCommandSourceKind() {
        return isGenerating() ? CommandSourceKind.GENERATING : CommandSourceKind.SOURCED;
    }

    @Override
    protected void collectFields(Map<String, Boolean> fields) {
        VisitorUtil.readFields(predicate == null ? null : predicate.getNode(), fields);
    }

    @Override
    public String getCommandName() {
        return "search";
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
