// Stand-in for the syntax-tree library: whether a command generates its events or reads a source.
package com.splunk.commons.ast.nodes;

public enum CommandSourceKind {
    GENERATING, SOURCED
}
