// Stand-in for the syntax-tree library: a stats group-by entry.
package com.splunk.commons.ast.nodes.search;

import java.io.Serializable;

public interface IGroupBy extends Serializable {
    String getByName();
}
