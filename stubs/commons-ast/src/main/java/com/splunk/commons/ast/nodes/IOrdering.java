// Stand-in for the syntax-tree library: one sort key (field, direction, comparison type).
package com.splunk.commons.ast.nodes;

import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.FieldType;
import com.splunk.commons.ast.nodes.expressions.SortOrder;

import java.io.Serializable;

public interface IOrdering extends Serializable {
    FieldNode getField();

    SortOrder getSortOrder();

    FieldType getFieldType();
}
