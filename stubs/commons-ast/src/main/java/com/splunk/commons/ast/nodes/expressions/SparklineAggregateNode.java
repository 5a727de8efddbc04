// Stand-in for the syntax-tree library: a sparkline aggregate, sparkline(fn(field),span).
package com.splunk.commons.ast.nodes.expressions;

public class SparklineAggregateNode extends AggregateNode {
    private static final long serialVersionUID = 1L;
    private final AggregateFunction sparklineFunction;
    private final String timeSpan;

    /** timeSpan may be null or empty (no span given). */
    public SparklineAggregateNode(AggregateFunction sparklineFunction, FieldNode field, String timeSpan, String asName) {
        super(AggregateFunction.SPARKLINE, field, asName);
        this.sparklineFunction = sparklineFunction;
        this.timeSpan = timeSpan == null ? "" : timeSpan;
    }

    public AggregateFunction getSparklineAggregateFunction() {
        return sparklineFunction;
    }

    public String getTimeSpan() {
        return timeSpan;
    }

    @Override
    public String getDefaultName() {
        return createDefaultName(sparklineFunction, getField(), timeSpan);
    }

    public static String createDefaultName(AggregateFunction function, FieldNode field, String timeSpan) {
        String inner = AggregateNode.createDefaultName(function, field);
        return "sparkline(" + inner + (timeSpan == null || timeSpan.isEmpty() ? "" : "," + timeSpan) + ")";
    }
}
