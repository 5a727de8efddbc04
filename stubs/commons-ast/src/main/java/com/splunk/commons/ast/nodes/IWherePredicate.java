// Stand-in for the syntax-tree library: the predicate of a where or head command.
package com.splunk.commons.ast.nodes;

public interface IWherePredicate extends INodeHolder {
}
