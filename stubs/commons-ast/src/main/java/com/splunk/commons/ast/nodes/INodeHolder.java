// Stand-in for the syntax-tree library: something that carries one node (predicates, field qualifiers).
package com.splunk.commons.ast.nodes;

import java.io.Serializable;

public interface INodeHolder extends Serializable {
    Node getNode();
}
