// Stand-in for the syntax-tree library: one entry of the order of a pipeline's output.
package com.splunk.commons.ast.nodes;

import java.io.Serializable;

public class CommandOrderInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String orderField = "_time";
    private boolean ascending = false;

    /** The default entry: events come newest first. */
    public CommandOrderInfo() {
    }

    public void reset() {
        orderField = null;
        ascending = true;
    }

    public void setOrderField(String field) {
        orderField = field;
    }

    public String getOrderField() {
        return orderField;
    }

    public void setOrder(boolean asc) {
        ascending = asc;
    }

    public boolean getOrder() {
        return ascending;
    }
}
