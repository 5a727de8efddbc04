// Stand-in for the syntax-tree library: visitor that visits each command's sources with itself and
// rebuilds the command over the results. Every command overload comes back to visit(CommandNode).
package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Node;

public class CommandRebuilder extends NodeVisitor<Object> {
    public Object visit(Node node) {
        return node;
    }

    /** No sources: the command itself; else a copy over the visited sources. */
    public CommandNode visit(CommandNode node) {
        CommandNode[] sources = node.getSources();
        if (sources.length == 0) {
            return node;
        }
        CommandNode[] visited = new CommandNode[sources.length];
        for (int i = 0; i < sources.length; i++) {
            visited[i] = (CommandNode) sources[i].accept(this);
        }
        return node.setSources(visited);
    }
}
