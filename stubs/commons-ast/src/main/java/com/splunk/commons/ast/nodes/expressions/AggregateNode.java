// Stand-in for the syntax-tree library: one stats aggregate, fn(field) or fn(eval(expr)), with its output name.
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.visitors.NodeVisitor;

public class AggregateNode extends Node {
    private static final long serialVersionUID = 1L;
    private final AggregateFunction function;
    private final FieldNode field;
    private final String asName;
    private final Node evalFunc;

    public AggregateNode(AggregateFunction function, FieldNode field, String asName) {
        this(function, field, asName, null);
    }

    /** asName null or empty: the default name; evalFunc: the expression of fn(eval(...)), else null. */
    public AggregateNode(AggregateFunction function, FieldNode field, String asName, Node evalFunc) {
        this.function = function;
        this.field = field;
        this.asName = asName == null || asName.isEmpty() ? null : asName;
        this.evalFunc = evalFunc;
    }

    public AggregateFunction getFunction() {
        return function;
    }

    public FieldNode getField() {
        return field;
    }

    public Node getEvalFunc() {
        return evalFunc;
    }

    /** The output name: the one given with "as", else the default name. */
    public String getAsName() {
        return asName == null ? getDefaultName() : asName;
    }

    public FieldNode getAsField() {
        return new FieldNode(getAsName());
    }

    /** No "as" name, or one equal to the default name. */
    public boolean hasDefaultAsName() {
        return asName == null || asName.equals(getDefaultName());
    }

    public String getDefaultName() {
        return evalFunc == null ? createDefaultName(function, field) : function + "(eval(" + evalFunc + "))";
    }

    /** count, count(x), avg(x). */
    public static String createDefaultName(AggregateFunction function, FieldNode field) {
        return field == null ? function.toString() : function + "(" + field.getFieldName() + ")";
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
