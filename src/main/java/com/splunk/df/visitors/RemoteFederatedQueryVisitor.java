package com.splunk.df.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.DedupCommand;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.df.search.DFSSupportedProcessors;

/**
 * This Visitor class determines if the pipeline is a job
 * which can be run over a federated search. The following
 * query patterns are supported: (1) All before Map tree. (2)
 * All Reduce Command tree. (3) Reduce and Map tree
 */

public class RemoteFederatedQueryVisitor extends NodeVisitor<Object> {

    // Keep track of the depth of the pipeline.
    private int depth = 0;

    // Data to maintain whether the query is supported or not.
    private Boolean isDFSSupport = null;
    /**
     * Depths count from the root, which is depth 1; a lower depth is closer to the pipeline
     * output.
     */
    private Integer earliestDFSPosition = null;
    private Integer earliestNonDFSPosition = null;
    private Boolean allStreamingNonDFS = null;
    /**
     * Stays null unless set in the constructor; null counts as not in a branch.
     */
    private Boolean inBranch = null;

    public RemoteFederatedQueryVisitor(boolean inBranch) {
        this.inBranch = inBranch;
    }
    public RemoteFederatedQueryVisitor() {

    }

    /*
     * Method to check if the query is supported or not.
     */

    public boolean isQuerySupported () {
        // Only valid after a visit; unboxing a null result throws NullPointerException.
        return isDFSSupport;
    }

    public Object visit(Node node) {
        return null;
    }

    /*
     *  Override the visit method to keep track of the Location
     *  of the DFS Supported commands and the non-DFS supported
     *  commands. Keep state information of the pipeline.
     */

    @Override
    public Object visit(CommandNode node) {
        assert(earliestDFSPosition == null && earliestNonDFSPosition == null ||
                earliestNonDFSPosition != earliestDFSPosition);

        // Has the query already been decided?
        if(isDFSSupport != null) {
            return null;
        }

        depth++;
        if (DFSSupportedProcessors.getInstance().isProcessorSupported(node.getCommandName())) {
            // A supported command under an unsupported one, seen earlier at a smaller depth, makes
            // the query unsupported.
            if (earliestNonDFSPosition != null && earliestNonDFSPosition < depth) {
                isDFSSupport = false;
                return null;
            }
            // Overwritten at each deeper supported command, so it ends up holding the deepest one
            // seen.
            earliestDFSPosition = Integer.valueOf(depth);
            // Consecutive dedup is treated as a non-DFS position.
            if ("dedup".equals(node.getCommandName())) {
                DedupCommand dedupCommand = (DedupCommand) node;
                if (dedupCommand.isConsecutive()) {
                    earliestNonDFSPosition = depth;
                }
            }
        } else {
            earliestNonDFSPosition = depth;
            // Unsupported commands that are neither streaming nor events decide the query as
            // unsupported right away.
            if (node.getCommandType() != CommandType.SP_STREAM && node.getCommandType() != CommandType.SP_EVENTS) {
                isDFSSupport = false;
                allStreamingNonDFS = false;
            }
        }

        CommandNode[] sources = node.getSources();

        if (sources.length == 1) {
            sources[0].accept(this);
        } else if (sources.length > 1) {
            // Multiple sources are allowed only directly below a supported command; each branch
            // must pass on its own.
            if (earliestDFSPosition != null && depth == earliestDFSPosition) {
                for (int i = 0; i < sources.length; i++) {
                    RemoteFederatedQueryVisitor subVisitor = new RemoteFederatedQueryVisitor(true);
                    sources[i].accept(subVisitor);
                    if (!subVisitor.isQuerySupported()) {
                        isDFSSupport = false;
                    }
                }
            } else {
                isDFSSupport = false;
            }
        }

        if (isDFSSupport != null) {
            return null;
        }

        // All supported, or supported mixed with unsupported streaming above them, counts as
        // supported; only unsupported works only for a source-less leaf inside a branch.
        if (earliestDFSPosition != null && earliestNonDFSPosition == null) {
            isDFSSupport = true;
        } else if (earliestNonDFSPosition != null && earliestDFSPosition == null) {
            if (sources.length == 0 && allStreamingNonDFS == null && Boolean.TRUE.equals(inBranch)) {
                isDFSSupport = true;
            } else {
                isDFSSupport = false;
            }
        } else {
            isDFSSupport = true;
        }
        return null;
    }
}
