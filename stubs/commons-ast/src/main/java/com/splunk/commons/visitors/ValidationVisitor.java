// Stand-in for the syntax-tree library: checks how a remote search can start. A search that reads an
// rdin (results of tasks already running) short-circuits to them; one that must start from a search
// job but begins with another generating command has to start paused.
package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.RdInCommand;
import com.splunk.commons.ast.nodes.commands.SearchCommand;

public class ValidationVisitor extends NodeVisitor<Object> {
    private final boolean needsSearchJob;
    private boolean shouldShortCircuit;
    private boolean startPaused;

    public ValidationVisitor(boolean needsSearchJob) {
        this.needsSearchJob = needsSearchJob;
    }

    public boolean getShouldShortCircuit() {
        return shouldShortCircuit;
    }

    public boolean isStartPaused() {
        return startPaused;
    }

    public Object visit(Node node) {
        return null;
    }

    public Object visit(CommandNode node) {
        for (CommandNode source : node.getSources()) {
            source.accept(this);
        }
        if (node.getSources().length == 0) {
            if (node instanceof RdInCommand) {
                shouldShortCircuit = true;
            } else if (needsSearchJob && !(node instanceof SearchCommand)) {
                startPaused = true;
            }
        }
        return null;
    }
}
