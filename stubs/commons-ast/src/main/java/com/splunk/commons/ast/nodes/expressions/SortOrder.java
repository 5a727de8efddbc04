// Stand-in for the syntax-tree library: sort direction.
package com.splunk.commons.ast.nodes.expressions;

public enum SortOrder {
    ASC, DESC
}
