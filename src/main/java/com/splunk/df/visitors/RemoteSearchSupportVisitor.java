/*
 * Decides whether a command tree can run as a remote search by walking from the top command
 * through its sources and clearing one flag that starts true. Any blocked command, a redistribute
 * with dfs=true, or a leaf command other than search clears it; it is never set back to true, so a
 * reused instance keeps an earlier false result.
 */
package com.splunk.df.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.UnknownCommand;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.HashSet;
import java.util.Set;

public class RemoteSearchSupportVisitor extends NodeVisitor<Object> {

    private boolean isFSHSupported;

    public RemoteSearchSupportVisitor() {
        isFSHSupported = true;
    }

    public boolean isFSHSupported() {
        return this.isFSHSupported;
    }

    private static Set<String> rootSourceCommandWhiteList = new HashSet<String>() {{
        add("search");
    }};

    private static Set<String> commandSetBlackList = new HashSet<String>() {{
        add("map");
        add("multikv");
        add("makemv");
        add("makeresults");
        add("untable");
        add("dfsjob");
    }};

    public Object visit(Node node) {
        return null;
    }

    @Override
    public Object visit(CommandNode node) {

        // A blocked command returns before its sources are walked, since the result is already
        // false and nothing below can change it.
        if (commandSetBlackList.contains(node.getCommandName())) {
            isFSHSupported = false;
            return null;
        }

        if (node instanceof UnknownCommand && node.getCommandName().equals("redistribute")) {
            UnknownCommand unknownCommand = (UnknownCommand) node;
            // Trimmed arguments " dfs = true " split into "dfs " and " true", which match after
            // trimming; "dfs=true x=1" splits into three parts and does not match.
            String[] parts = unknownCommand.getArguments().trim().split("=");
            if (parts.length == 2 && parts[0].trim().equals("dfs") && parts[1].trim().equals("true")) {
                isFSHSupported = false;
                return null;
            }
        }

        for (int i = 0; i < node.getSources().length; i++) {
            node.getSources()[i].accept(this);
        }
        // A command with no sources starts the pipeline, and only search is allowed there.
        if (node.getSources().length == 0) {
            if (!rootSourceCommandWhiteList.contains(node.getCommandName())) {
                isFSHSupported = false;
            }
        }

        return null;
    }

}
