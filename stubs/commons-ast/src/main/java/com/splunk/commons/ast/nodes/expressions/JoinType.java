// Stand-in for the syntax-tree library: join kinds.
package com.splunk.commons.ast.nodes.expressions;

public enum JoinType {
    INNER, FULL, OUTER, LEFT, RIGHT
}
