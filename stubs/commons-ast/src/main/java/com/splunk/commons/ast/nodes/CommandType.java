// Stand-in for the syntax-tree library: kind of a command. Callers rely on the order: streaming and
// event commands come first, then internal and unknown ones, then the reporting kinds.
package com.splunk.commons.ast.nodes;

public enum CommandType {
    SP_STREAM, SP_EVENTS, INTERNAL, UNKNOWN, SP_STREAMREPORT, SP_REPORT
}
