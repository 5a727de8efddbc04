// Stand-in for the syntax-tree library: how a search value matches: plainly, CASE(...) or TERM(...).
package com.splunk.commons.ast.nodes.search;

public enum SearchModifier {
    NONE, CASE, TERM
}
