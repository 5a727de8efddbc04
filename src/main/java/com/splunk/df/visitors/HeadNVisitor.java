/*
 * Rebuilds a command tree so that a head command limited to headN sits directly above each
 * generating command. Along a single-source chain one visitor is shared, so a generating leaf sets
 * insertHead and its direct consumer wraps its source in the head. For example, stats over a
 * generating search becomes stats over head(search).
 */
package com.splunk.df.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.HeadCommand;
import com.splunk.commons.visitors.CommandRebuilder;
import com.splunk.df.util.DFSVisitorUtil;

public class HeadNVisitor extends CommandRebuilder {
    private int headN;
    private boolean hasParent;
    private boolean insertHead;

    public HeadNVisitor(int headN) {
        this.headN = headN;
        this.hasParent = false;
        this.insertHead = false;
    }

    @Override
    public CommandNode visit(CommandNode node) {
        CommandNode[] visitedSources = new CommandNode[node.getSources().length];
        int len = visitedSources.length;
        // Once any node visited by this instance has a source, this stays true.
        hasParent |= len > 0;
        for (int i = 0; i < len; i++) {
            // Each branch of a multi-source node gets its own visitor, so flags set in one branch
            // cannot leak into a sibling.
            visitedSources[i] = (CommandNode) node.getSources()[i].accept(len > 1 ? new HeadNVisitor(headN) : this);
        }
        if (node.isGenerating()) {
            insertHead = true;
            if (hasParent) {
                // the head is inserted above this node by its parent
                return node;
            }
            // no parent to insert the head, so wrap the generating command itself
            HeadCommand headCommand = new HeadCommand(node, headN);
            return DFSVisitorUtil.rebuild(headCommand);
        }
        if (!insertHead) {
            return len == 1 ? node.setSource(visitedSources[0]) : node.setSources(visitedSources);
        }
        // insertHead is only seen here through a shared visitor, and a visitor is shared only with
        // a single source.
        assert len == 1;
        insertHead = false;
        HeadCommand headCommand = new HeadCommand(node.getSource(), headN);
        return node.setSource(DFSVisitorUtil.rebuild(headCommand));
    }
}
