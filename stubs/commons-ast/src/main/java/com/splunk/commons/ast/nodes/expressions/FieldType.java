// Stand-in for the syntax-tree library: how sort keys compare: automatic, as strings, as numbers or as IP addresses.
package com.splunk.commons.ast.nodes.expressions;

public enum FieldType {
    AUTO, STR, NUM, IP
}
