// Stand-in for the syntax-tree library: a percentile aggregate such as perc95(x).
package com.splunk.commons.ast.nodes.expressions;

public class PercentageAggregateNode extends AggregateNode {
    private static final long serialVersionUID = 1L;
    private final double percentage;

    public PercentageAggregateNode(AggregateFunction function, FieldNode field, String asName, double percentage) {
        super(function, field, asName);
        this.percentage = percentage;
    }

    public double getPercentage() {
        return percentage;
    }

    /** The function name with the percentage, e.g. perc95. */
    public String getFunctionText() {
        return getFunction() + number(percentage);
    }

    @Override
    public String getDefaultName() {
        return createDefaultName(getFunction(), getField(), percentage);
    }

    public static String createDefaultName(AggregateFunction function, FieldNode field, double percentage) {
        return function + number(percentage) + (field == null ? "" : "(" + field.getFieldName() + ")");
    }

    private static String number(double d) {
        return d == Math.rint(d) ? Long.toString((long) d) : Double.toString(d);
    }
}
