// Stand-in for the syntax-tree library: field<op>value in a search; a plain field=value has the operator EQUAL_EQUAL.
package com.splunk.commons.ast.nodes.search;

import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.Operator;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.visitors.NodeVisitor;

public class SearchComparisonNode extends SearchNode {
    private static final long serialVersionUID = 1L;
    private final FieldNode lhs;
    private final Operator operator;
    private final TypeNode rhs;
    private final SearchModifier modifier;
    private final boolean indexed;
    private final boolean lhsQuoted;
    private final boolean rhsQuoted;

    public SearchComparisonNode(FieldNode lhs, Operator operator, TypeNode rhs, SearchModifier modifier,
            boolean indexed, boolean lhsQuoted, boolean rhsQuoted, boolean negated) {
        super(negated);
        this.lhs = lhs;
        this.operator = operator;
        this.rhs = rhs;
        this.modifier = modifier;
        this.indexed = indexed;
        this.lhsQuoted = lhsQuoted;
        this.rhsQuoted = rhsQuoted;
    }

    public FieldNode getLhs() {
        return lhs;
    }

    public TypeNode getRhs() {
        return rhs;
    }

    public Operator getOperator() {
        return operator;
    }

    public SearchModifier getModifier() {
        return modifier;
    }

    public boolean is_indexed() {
        return indexed;
    }

    public boolean is_lhs_quoted() {
        return lhsQuoted;
    }

    public boolean is_rhs_quoted() {
        return rhsQuoted;
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
