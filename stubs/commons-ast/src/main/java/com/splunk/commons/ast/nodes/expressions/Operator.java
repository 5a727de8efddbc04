// Stand-in for the syntax-tree library: comparison operators.
package com.splunk.commons.ast.nodes.expressions;

public enum Operator {
    EQUAL("="), EQUAL_EQUAL("=="), NOT_EQUAL("!="), GREATER_THAN(">"), GREATER_THAN_OR_EQUAL(">="),
    LESS_THAN("<"), LESS_THAN_OR_EQUAL("<=");

    private final String spl;

    Operator(String spl) {
        this.spl = spl;
    }

    public String toSplOperator() {
        return spl;
    }

    public static Operator fromSpl(String spl) {
        for (Operator op : values()) {
            if (op.spl.equals(spl)) {
                return op;
            }
        }
        throw new IllegalArgumentException("Unknown operator: " + spl);
    }
}
