/*
 * Rewrites a command pipeline so the stages DFS can run are cut apart from the rest by
 * JobPartitionerCommand markers. visit wraps the root in a NoOpCommand; executeNode recurses to
 * the generating command at the bottom and, returning upward, passes each command through
 * executeStateMachineForNode. That method advances the instance-wide currentJobStatus from
 * generating to DFS to search-head state. dispatchToCommand splits the command that ends the
 * generating stage into a pre-stage and a final stage with a marker between them. Union and join
 * branches are handled by fresh visitor instances, each with its own status, while this instance
 * keeps the status a query leaves.
 */
package com.splunk.df.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.commands.AddInfoCommand;
import com.splunk.commons.ast.nodes.commands.DedupCommand;
import com.splunk.commons.ast.nodes.commands.FromCommand;
import com.splunk.commons.ast.nodes.commands.HeadCommand;
import com.splunk.commons.ast.nodes.commands.JobPartitionerCommand;
import com.splunk.commons.ast.nodes.commands.JoinCommand;
import com.splunk.commons.ast.nodes.commands.NoOpCommand;
import com.splunk.commons.ast.nodes.commands.StatsCommand;
import com.splunk.commons.ast.nodes.commands.UnionCommand;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.commons.util.VisitorUtil;
import com.splunk.commons.visitors.CommandRebuilder;
import com.splunk.df.search.DFSSupportedProcessors;
import com.splunk.df.util.DFSVisitorUtil;
import com.splunk.df.util.DFSVisitorUtil.JobStatus;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 *
 *  This class implements a state-machine of sorts that splits the job based on which processor is supported by DFS.
 *  Where the job moves from one stage to the next, it inserts a JobPartitionerCommand.
 */
public class JobPartitionerVisitor extends CommandRebuilder {
    static final Logger logger = Logger.getLogger(JobPartitionerVisitor.class);
    private static final JobStatus DEFAULT_JOB_STATUS = JobStatus.UNDEFINED_STATE;
    /**
     * Shared across the whole recursion: how each command is handled depends on the status left by
     * the commands below it.
     */
    private JobStatus currentJobStatus = DEFAULT_JOB_STATUS;

    /**
     * Wraps the query under a no-op root, partitions it, and adds a generating stage
     * if the whole query is still in the generating state.
     */
    @Override
    public CommandNode visit(CommandNode node) {
        // The no-op wrapper gives the real root a parent, so executeNode can always reattach a
        // rewritten child through parent.setSource; it is dropped afterwards by taking its source.
        NoOpCommand noop = new NoOpCommand(node);
        CommandNode partitionedQuery = executeNode(noop, noop.getSource());
        // If only streaming commands were seen, the status is still generating and a generating
        // marker is put above the whole query.
        return phaseForStreaming(partitionedQuery.getSource());
    }

    /**
     * This recursively goes through the commands and injects sub-plans at each command
     */
    private CommandNode executeNode(CommandNode parent, CommandNode child) {

        // An existing marker means this subtree is already partitioned; it is returned as is
        // without touching the status.
        if(child.getCommandName().equalsIgnoreCase("jobpartition")) {
            logger.debug("PhaseGenerationVisitor found the " + (child.getSource().getCommandName() ));
            return child;
        }

        CommandNode passThroughNode = child;

        CommandNode[] sources = child.getSources();
        int numSources = sources.length;

        if(numSources !=0) {
            // Multi-source commands are not recursed into here; they go straight to the state
            // machine, whose union and join handlers partition each branch with a separate
            // visitor.
            if(numSources >= 2) {
                logger.debug("Number of sources:" + numSources + " "+ child.getCommandName());
                // A stats directly above a union whose branches are all plain streaming chains
                // lets each branch compute prestats before the union.
                boolean canStatsPrecomputed = isStatsOfCursoredUnion(parent, sources);
                CommandNode multiSourcedNode = executeStateMachineForNode(child, parent, canStatsPrecomputed);
                //rebuild to update the parent-child links for union's sources
                CommandNode updatedParent = parent.setSource(DFSVisitorUtil.rebuild(multiSourcedNode));
                // The union is rebuilt under its parent first so the branch links are current,
                // then the stats is flagged when prestats were pushed into the branches.
                return upatePrecomputedInfoForStats(updatedParent, canStatsPrecomputed);
            }
            // Recursing before handling this node keeps the bottom-up order the status transitions
            // rely on.
            passThroughNode = executeNode(child, sources[0]);
        }
        else {
            // A command with no sources is the generating one, so the state machine starts there.
            currentJobStatus = JobStatus.GENERATING_STATE;
        }

        CommandNode updatedChild = executeStateMachineForNode(passThroughNode, parent, false);

        return parent.setSource(DFSVisitorUtil.rebuild(updatedChild));
    }

    /**
     * Search-head state leaves commands untouched. DFS state puts a marker under the first command
     * DFSSupportedProcessors does not list and switches to search-head state. Undefined and
     * generating states keep single-source streaming or internal commands in the generating stage;
     * any other command is dispatched and moves the status to DFS.
     */
    private CommandNode executeStateMachineForNode(CommandNode node, CommandNode parent, boolean canStatsPrecomputed) {
        logger.debug("Entering executeStateMachineForNode=" + node.toString() + "currentJobStatus ==> "
                + currentJobStatus.toString());

        switch (currentJobStatus) {
            case SPLUNK_SH_STATE:
                break;
            case DFS_STATE:
                if (!DFSSupportedProcessors.getInstance().isProcessorSupported(node.getCommandName())) {
                    JobPartitionerCommand phaseCommand = new JobPartitionerCommand(node.getSource(), currentJobStatus.toString());
                    CommandNode finalnode = node.setSource(DFSVisitorUtil.rebuild(phaseCommand));
                    currentJobStatus = JobStatus.SPLUNK_SH_STATE;
                    return finalnode;
                }
                break;
            case UNDEFINED_STATE:
                // Empty statement; the undefined state falls through to the generating case.
                ;
            case GENERATING_STATE:
                if (node.isMultiSourced() == false && (node.getCommandType().equals(CommandType.SP_STREAM) ||
                        node.getCommandType().equals(CommandType.INTERNAL))) {
                    break;
                }

                CommandNode currentNode = dispatchToCommand(node, parent, canStatsPrecomputed);

                currentJobStatus = JobStatus.DFS_STATE;

                return currentNode;
        }

        return node;
    }

    private CommandNode dispatchToCommand(CommandNode node, CommandNode parent, boolean canStatsPrecomputed) {
        // Command types declared after SP_EVENTS get an AddInfoCommand under their marker unless
        // they are multi-source.
        boolean toAdd = node.getCommandType().ordinal() >
                CommandType.SP_EVENTS.ordinal();
        boolean isMultiSourced = false;
        CommandNode currentNode = null;

        switch (node.getCommandName().toLowerCase()) {
            case "stats":
                currentNode = phaseForStats((StatsCommand) node);
                break;
            case "union":
                if (canStatsPrecomputed) {
                    currentNode = phaseForUnionWithPrestats((UnionCommand) node, (StatsCommand) parent);
                } else {
                    currentNode = phaseForUnion((UnionCommand) node);
                }
                isMultiSourced = true;
                break;
            case "join":
                currentNode = phaseForJoin((JoinCommand) node);
                isMultiSourced = true;
                break;
            case "head":
                currentNode = phaseForHead((HeadCommand) node);
                break;
            case "dedup":
                currentNode = phaseForDedup((DedupCommand) node);
                break;
            case "from":
                currentNode = phaseForFrom((FromCommand) node);
                break;
            case "rename":
            case "where":
                currentNode = node;
                break;
            case "tail":
            case "sort":
            case "reverse":
                currentNode = phaseForDefaultOperator(node);
                break;
            default:
                // Commands not listed here cannot end the generating stage and abort the rewrite.
                throw new UnsupportedOperationException("Command " + node.getCommandName() + " not supported currently.");
        }

        if (toAdd && !isMultiSourced && currentNode != null) {
            currentNode = injectAddInfoCommand(currentNode, currentNode.getSource());
        }
        return currentNode;
    }

    private CommandNode phaseForStreaming(CommandNode node) {
        if (currentJobStatus != JobStatus.GENERATING_STATE) {
            return node;
        }

        // Marks the top as the generating stage so the whole query is treated as one generating
        // job.
        JobPartitionerCommand jpc = new JobPartitionerCommand(node, JobStatus.GENERATING_STATE.toString());
        currentJobStatus = JobStatus.DFS_STATE;

        return VisitorUtil.rebuild(jpc);
    }

    private CommandNode phaseForFrom(FromCommand node) {
        // Only federated datasets are handled; the from command goes beneath a federated-search
        // marker.
        if (node.getDataset().getKind().equalsIgnoreCase("federated")) {
            JobPartitionerCommand jpc = new JobPartitionerCommand(node, JobStatus.FSH_STATE.toString());
            currentJobStatus = JobStatus.DFS_STATE;
            return VisitorUtil.rebuild(jpc);
        }

        throw new UnsupportedOperationException("DFS does not support datatype" + node.getDataset().getKind());
    }

    private CommandNode phaseForUnion(UnionCommand node) {
        CommandNode[] children = new CommandNode[node.getSources().length];
        for (int i = 0; i < children.length; i++) {
            // Each branch gets its own visitor so its status starts undefined and does not leak
            // into this instance.
            children[i] = (CommandNode) node.getSources()[i].accept(new JobPartitionerVisitor());
        }

        return node.setSources(children);
    }

    private CommandNode phaseForUnionWithPrestats(UnionCommand node, StatsCommand parent) {
        CommandNode[] children = new CommandNode[node.getSources().length];
        for (int i = 0; i < children.length; i++) {
            // Each branch is topped with the parent's prestats form and then partitioned; the
            // result must be a marker with a source, or injectAddInfoCommand throws.
            CommandNode prestatsNode = parent.convertToPrestats(node.getSources()[i]);
            children[i] = VisitorUtil.rebuild(prestatsNode);

            children[i] = injectAddInfoCommand(null, (CommandNode) children[i].accept(new JobPartitionerVisitor()));
        }

        // The branch visitors do not update this instance, so the DFS state is set explicitly
        // here.
        currentJobStatus = JobStatus.DFS_STATE;
        return node.setSources(children);
    }

    /**
     * Inserts an AddInfoCommand between the command directly under the marker and its source:
     * marker->X->Y becomes marker->X->AddInfo->Y, then attached under reduceNode when one is
     * given.
     */
    private CommandNode injectAddInfoCommand(CommandNode reduceNode, CommandNode jpcNode) {
        boolean isPartitionCommand = jpcNode!=null && jpcNode.getCommandName().equalsIgnoreCase("jobpartition");
        boolean parentHasSource = jpcNode!=null && jpcNode.getSource() != null;
        if (!(isPartitionCommand  && parentHasSource)) {
            throw new UnsupportedOperationException("Cannot add info to " + (jpcNode == null? " null. " : jpcNode.toString()));
        }
        CommandNode itr = jpcNode.getSource();
        AddInfoCommand addInfoCommand = new AddInfoCommand(itr.getSource());
        itr = jpcNode.getSource();
        CommandNode newNode = itr.setSource(VisitorUtil.rebuild(addInfoCommand));
        itr = jpcNode;
        newNode = itr.setSource(VisitorUtil.rebuild(newNode));

        if (reduceNode == null) {
            return VisitorUtil.rebuild(newNode);
        } else {
            return reduceNode.setSource(VisitorUtil.rebuild(newNode));
        }
    }

    private CommandNode phaseForHead(HeadCommand node) {
        // Splits head in two with the marker between them: head->Y becomes
        // head->marker->preHead->Y, so the pre-head runs in the earlier stage.
        CommandNode preHeadNode = node.convertToPreHead(node.getSource());
        CommandNode updatedWithPreStreaming = node.setSource(VisitorUtil.rebuild(preHeadNode));
        JobPartitionerCommand jpc = new JobPartitionerCommand(updatedWithPreStreaming.getSource(), currentJobStatus.toString());
        return updatedWithPreStreaming.setSource(VisitorUtil.rebuild(jpc));
    }

    private CommandNode phaseForDefaultOperator(CommandNode node) {
        JobPartitionerCommand jpc = new JobPartitionerCommand(node.getSource(), currentJobStatus.toString());
        return node.setSource(VisitorUtil.rebuild(jpc));
    }

    private CommandNode phaseForJoin(JoinCommand node) {
        CommandNode updatedLHS = (CommandNode) node.getSources()[0].accept(new JobPartitionerVisitor());
        CommandNode updatedRHS = (CommandNode) node.getSources()[1].accept(new JobPartitionerVisitor());

        return node.setSources(new CommandNode[]{updatedLHS, updatedRHS});
    }

    private CommandNode phaseForStats(StatsCommand node) {
        // Stats is expanded first, then its prestats form is adjusted by PrestatsVisitor and
        // placed below the final stats with the marker between them.
        StatsCommand expandedStatsNode = (StatsCommand) node.accept(new StatsExpanderVisitor());
        CommandNode prestatsNode = expandedStatsNode.convertToPrestats(expandedStatsNode.getSource());
        CommandNode alteredPrestatsNode = (CommandNode) prestatsNode.accept(new PrestatsVisitor());
        CommandNode updatedWithPreStreaming = expandedStatsNode.setSource(VisitorUtil.rebuild(alteredPrestatsNode));
        IGroupBy[] groupByFields = null;
        List<IGroupBy> groupByList = ((StatsCommand)updatedWithPreStreaming).getByFields();
        if (groupByList != null) {
            groupByFields = groupByList.toArray(new IGroupBy[]{});
        }
        FieldNode[] byFields = null;
        if (groupByFields != null) {
            // The group-by fields are copied into a FieldNode array for the marker, so each of
            // them must be a FieldNode.
            byFields = Arrays.copyOf(groupByFields, groupByFields.length, FieldNode[ ].class);
        }
        JobPartitionerCommand phaseCommand = new JobPartitionerCommand(updatedWithPreStreaming.getSource(), currentJobStatus.toString(), byFields);
        return updatedWithPreStreaming.setSource(VisitorUtil.rebuild(phaseCommand));
    }

    private CommandNode phaseForDedup(DedupCommand node) {
        // Same split as head, with the dedup fields passed to the marker.
        CommandNode preDedupNode = node.convertToPreDedup(node.getSource());
        CommandNode updatedWithPreStreaming = node.setSource(VisitorUtil.rebuild(preDedupNode));
        FieldNode[] byFields = ((DedupCommand) updatedWithPreStreaming).getFields();

        JobPartitionerCommand jpc = new JobPartitionerCommand(updatedWithPreStreaming.getSource(), currentJobStatus.toString(), byFields);
        return updatedWithPreStreaming.setSource(VisitorUtil.rebuild(jpc));
    }

    private CommandNode upatePrecomputedInfoForStats(CommandNode command, boolean canStatsPrecomputed) {
        if (!canStatsPrecomputed) {
            return command;
        }

        StatsCommand node = (StatsCommand) command;
        // Rebuilds the stats with every setting kept and its final constructor flag set to true,
        // marking prestats as computed in the union branches.
        return new StatsCommand(node.getSource(), node.getAggregates(), node.getByFields(), node.getPartitions(),
                node.getAllnum(), node.getDelim(), node.isPrestatsMode(), node.getFieldPropertiesArray(), true);
    }

    /**
     * True only for a stats parent whose every source is a linear streaming chain.
     */
    private boolean isStatsOfCursoredUnion(CommandNode parent, CommandNode[] children) {
        if (!(parent instanceof StatsCommand)) {
            return false;
        }
        for (CommandNode child: children) {
            if (!isLinearStreams(child)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Check the node is child of multiple sources but there is no Join/Union point in subtree.
     * @param node the child node of multiple sources command (Union, Join, ...)
     */
    private boolean isLinearStreams(CommandNode node) {
        // Follows single-source SP_STREAM commands downward; the result is true only when the
        // chain ends in an SP_STREAM command with no sources.
        while( CommandType.SP_STREAM.equals(node.getCommandType())) {
            int numChildren = node.getSources().length;
            if (numChildren == 0) {
                return true;
            } else if (numChildren > 1) {
                return false;
            } else {
                node = node.getSource();
            }
        }
        return false;
    }
}
