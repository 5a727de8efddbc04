// Stand-in for the syntax-tree library: the head command: the first N results, or the results while an expression holds.
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.expressions.BooleanNode;
import com.splunk.commons.util.VisitorUtil;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.Map;

public class HeadCommand extends CommandNode {
    private static final long serialVersionUID = 1L;
    private final long limit;
    private final IWherePredicate predicate;
    private final boolean nullIsMatch;
    private final boolean keeplast;

    public HeadCommand(CommandNode source, int limit) {
        this(source, limit, null, false, false);
    }

    public HeadCommand(CommandNode source, long limit, IWherePredicate predicate, boolean nullIsMatch, boolean keeplast) {
        super(CommandType.SP_EVENTS, one(source));
        this.limit = limit;
        this.predicate = predicate;
        this.nullIsMatch = nullIsMatch;
        this.keeplast = keeplast;
    }

    public Long getLimit() {
        return limit;
    }

    public IWherePredicate getPredicate() {
        return predicate;
    }

    public BooleanNode getNullIsMatch() {
        return new BooleanNode(nullIsMatch);
    }

    public BooleanNode getKeeplast() {
        return new BooleanNode(keeplast);
    }

    /** The same head over the given source, run ahead of the global one on each input. */
    public CommandNode convertToPreHead(CommandNode source) {
        return new HeadCommand(source, limit, predicate, nullIsMatch, keeplast);
    }

    @Override
    protected void collectFields(Map<String, Boolean> fields) {
        VisitorUtil.readFields(predicate == null ? null : predicate.getNode(), fields);
    }

    @Override
    public String getCommandName() {
        return "head";
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
