// Stand-in for the syntax-tree library: the predicate of a search command.
package com.splunk.commons.ast.nodes;

public interface IPredicate extends INodeHolder {
}
