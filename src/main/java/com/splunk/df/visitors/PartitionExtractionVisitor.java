/*
 * Splits a command tree marked with jobpartition nodes into separate jobs. visit walks the tree
 * sources first, and processNode acts on each jobpartition by its state name. A generating
 * partition becomes an RdOutCommand in the local job list, and an FSH partition sets a flag. DFS
 * and search-head partitions cut out the subtree below them, with extractJob replacing each nested
 * jobpartition by an RdInCommand that reads a new sid. Join and union subtrees are split by fresh
 * visitors that share the sid generator, and their jobs, flags and dataset-to-sid map are merged
 * back; afterwards the getters and getCurrentDFSExecutionState expose the result.
 */
package com.splunk.df.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.FromCommand;
import com.splunk.commons.ast.nodes.commands.JobPartitionerCommand;
import com.splunk.commons.ast.nodes.commands.JoinCommand;
import com.splunk.commons.ast.nodes.commands.RdInCommand;
import com.splunk.commons.ast.nodes.commands.RdOutCommand;
import com.splunk.commons.ast.nodes.commands.UnionCommand;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.search.HostPort;
import com.splunk.commons.util.RDPartition;
import com.splunk.commons.visitors.CommandRebuilder;
import com.splunk.commons.visitors.SplFormatter;
import com.splunk.df.search.DFSExecutionState;
import com.splunk.df.search.DFSSidGenerator;
import com.splunk.df.util.DFSVisitorUtil;
import com.splunk.df.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Returns a CommandNode for each remote search job.
 */
public class PartitionExtractionVisitor extends CommandRebuilder {
    final static Logger logger = Logger.getLogger(PartitionExtractionVisitor.class);

    /**
     * Subtree below the SPLUNK_SH_STATE partition, with inner partitions replaced by RdIn reads;
     * null until such a partition is processed.
     */
    private CommandNode splunkSHJob;
    /**
     * Same for the DFS_STATE partition; join and union use it as each branch's rebuilt job.
     */
    private CommandNode dfsJob;
    /**
     * Filled with dfsJob only when it is empty and no FSH partition was seen, or merged from
     * branch visitors.
     */
    private ArrayList <CommandNode> rdinJobs;

    private ArrayList<CommandNode> internalJobs; // List containing the SPLUNK_LOCAL (RDOUT commands)
    private ArrayList<CommandNode> fshJobs; // List containing Remote Peer Node Commands

    // Federated Search Specific Data Structures
    private HashMap<String, List<String>> dataSetToRemoteSid;

    /**
     * Shared with branch visitors so every split draws sids from one generator.
     */
    private DFSSidGenerator dfsSidGenerator;

    /**
     * Set once any FSH partition is seen, here or in a merged branch, and never cleared; while
     * set, DFS sids get the fsh_ prefix.
     */
    private boolean inFSHState;
    /**
     * Set by a generating partition here or by a local branch, and never cleared.
     */
    private boolean inLocalState;

    /**
     * Cached result of getCurrentDFSExecutionState; stays UNKNOWN while neither flag is set.
     */
    private DFSExecutionState currentExecutionState;

    public PartitionExtractionVisitor(DFSSidGenerator dfsSidGenerator) {
        this.dfsSidGenerator = dfsSidGenerator;
        rdinJobs = new ArrayList<CommandNode>();
        internalJobs = new ArrayList<CommandNode>(); // local in case of FSH mode
        fshJobs = new ArrayList<CommandNode>();
        dataSetToRemoteSid = new HashMap<String, List<String>>();
        inFSHState = false;
        inLocalState = false;
        currentExecutionState = DFSExecutionState.UNKNOWN;
    }


    /**
     * These getters return the live collections, so callers see and share later changes.
     */
    public  ArrayList<CommandNode> getSplunkRemoteJobs() {
        return internalJobs;
    }

    public  ArrayList<CommandNode> getFSHJobs() {
        return fshJobs;
    }

    public ArrayList<CommandNode> getRdinJobs() {
        return rdinJobs;
    }

    public CommandNode getDFSJob() {
        return dfsJob;
    }

    public CommandNode getSplunkSHJob() {
        return splunkSHJob;
    }

    public boolean isLocalExecution () {
        return inLocalState;
    }


    public HashMap<String, List<String>> getDataSetToRemoteSid () {
        return dataSetToRemoteSid;
    }

    public boolean isFSHExecution() {
        return inFSHState;
    }

    public DFSExecutionState getCurrentDFSExecutionState() {
        // Derived from the two flags: both set gives MIXED_MODE, only FSH gives FEDERATED_ONLY and
        // only local gives LOCAL_ONLY; with neither set, the previous value, initially UNKNOWN, is
        // returned.
        if (inLocalState && inFSHState) {
            currentExecutionState = DFSExecutionState.MIXED_MODE;
        }
        if (!inLocalState && inFSHState) {
            currentExecutionState = DFSExecutionState.FEDERATED_ONLY;
        }
        if (inLocalState && !inFSHState) {
            currentExecutionState = DFSExecutionState.LOCAL_ONLY;
        }
        return currentExecutionState;
    }

    public CommandNode visit(CommandNode node) {
        SplFormatter splFormatter = new SplFormatter();
        logger.debug("Input string to JobPartitionVisitor :" + node.accept(splFormatter));


        // Sources are visited before processNode runs on this node, so flags set by deeper
        // partitions, such as FSH, are already in place when an enclosing DFS partition is split.
        if(node.getSources().length!=0)
        {
            for(int i=0;i<node.getSources().length;i++) {
                // Calls visit directly and drops the returned node; rebuilt subtrees reach callers
                // through the job fields, not through this return value.
                visit(node.getSources()[i]);
            }
        }
        return processNode(node);
    }

    /**
     * Acts only on nodes named jobpartition, in any case; the partition name must match a
     * JobStatus constant or valueOf throws IllegalArgumentException. For the DFS and search-head
     * states, extractJob returns this node with a rebuilt source, and getSource() then yields that
     * rebuilt subtree as the job.
     */
    private CommandNode processNode(CommandNode node) {
        if (node.getCommandName().equalsIgnoreCase("jobpartition")) {
            DFSVisitorUtil.JobStatus jobState = DFSVisitorUtil.JobStatus.valueOf(((JobPartitionerCommand) node).getJobPartitionName());
            if (jobState.equals(DFSVisitorUtil.JobStatus.GENERATING_STATE)) {
                HostPort[] hostPorts = new HostPort[1];
                hostPorts[0] = new HostPort("127.0.0.1", 8080);
                FieldNode [] byFields = ((JobPartitionerCommand) node).getByFields();
                // Without by-fields the output uses virtual partitioning; with them, rows are
                // hash-partitioned on those fields.
                if (byFields == null){
                    RdOutCommand rdout = new RdOutCommand(node.getSource(), hostPorts, RDPartition.VirtualPartitioning);
                    internalJobs.add(rdout);
                }else {
                    RdOutCommand rdout = new RdOutCommand(node.getSource(), hostPorts, byFields, RDPartition.Hash);
                    internalJobs.add(rdout);
                }
                inLocalState = true;
            } else if (jobState.equals(DFSVisitorUtil.JobStatus.FSH_STATE)) {
                logger.debug("Caught the FSH State also node ->" + node.getSource().getCommandName());
                inFSHState = true;
            } else if (jobState.equals(DFSVisitorUtil.JobStatus.DFS_STATE)) {
                // hit dfs state, need to process entire tree below
                dfsJob = extractJob(node,node.getSource(), DFSVisitorUtil.JobStatus.DFS_STATE).getSource();
                // There can be cases of RDIN commands, when the pipeline is not terminated by a MC Alias.
                if (rdinJobs.isEmpty() && !inFSHState) {
                    // The DFS job is also listed as an input job only if none was collected yet
                    // and no FSH partition was seen below.
                    rdinJobs.add(dfsJob); // Currently the dfsJob Command is always going to be an RDIN one.
                }
            } else if (jobState.equals(DFSVisitorUtil.JobStatus.SPLUNK_SH_STATE)) {
                // hit spl state, need to process entire tree below
                splunkSHJob = extractJob(node, node.getSource(),DFSVisitorUtil.JobStatus.SPLUNK_SH_STATE).getSource();
            }
        }
        logger.debug("Returning from processNode");
        return node;
    }


    /**
     * Walks down single-source chains from child until it finds a jobpartition and swaps it for an
     * RdInCommand reading a fresh sid, rebuilding each parent on the way back; hint picks how the
     * sid is made. A node with two or more sources is handed to the join or union splitter
     * instead, and a node with no sources before a jobpartition makes the [0] access throw.
     */
    private CommandNode extractJob(CommandNode parent, CommandNode child, DFSVisitorUtil.JobStatus hint) {
        if (child.getCommandName().equalsIgnoreCase("jobpartition")) {
            logger.debug("Found jobpartition command with type" + ((JobPartitionerCommand)child).getJobPartitionName());
            String sid = "";
            switch(hint) {
                case SPLUNK_SH_STATE:
                    sid = dfsSidGenerator.getBaseSid(); // eg., sidabc
                    break;
                case DFS_STATE:
                    // DFS partitions take the next sid; under FSH it is prefixed and registered
                    // with the generator, e.g. a next sid X becomes fsh_X.
                    sid = dfsSidGenerator.getNextSid();
                    if (inFSHState) {
                        sid = "fsh_" +  sid;
                        dfsSidGenerator.AddUpdateFSHSid(sid);
                    }
                    break;
                case GENERATING_STATE:
                case FSH_STATE:
                // These states are not expected here; with assertions enabled the assert stops
                // them.
                case UNDEFINED_STATE:
                    sid = "shouldneverhappen";
                    assert(false);
            }
            assert(!sid.equalsIgnoreCase(""));
            RdInCommand rd = new RdInCommand(sid, true);
            // Under FSH, the partition's source is kept as a remote job and must be a FromCommand
            // or the cast throws ClassCastException. Its dataset kind and name form the map key,
            // e.g. kind index and name main give index:main, and sids for the same dataset
            // accumulate in one list.
            if (hint == DFSVisitorUtil.JobStatus.DFS_STATE && inFSHState) {
                fshJobs.add(child.getSource());
                // Record the data source and the commandNode
                FromCommand fromCommand = (FromCommand)child.getSource();
                String dataSet = fromCommand.getDataset().getKind() + ":" + fromCommand.getDataset().getName();

                if (dataSetToRemoteSid.containsKey(dataSet)) {
                    List<String> sidList = dataSetToRemoteSid.get(dataSet);
                    sidList.add(sid);
                } else {
                    List<String> sidList = new ArrayList<String>();
                    sidList.add(sid);
                    dataSetToRemoteSid.put(dataSet, sidList);
                }
            }
            return parent.setSource(DFSVisitorUtil.rebuild(rd));
        } else {
            // For Join/Union Commands, 2 sources
            // We convert the JoinCommand to a JobPartitionCommand since it could contain DFS commands
            // as well
            int numSources = child.getSources().length;
            // With two or more sources, the branch splitter rebuilds the node and descent stops
            // here.
            if (numSources >= 2) {
                CommandNode updatedChild = dispatchMultiSourcedCommand(child);
                return parent.setSource(DFSVisitorUtil.rebuild(updatedChild));
            } else {
                // With one source, recurse with this node as the new parent.
                CommandNode passThroughNode = extractJob(child, child.getSources()[0], hint);
                return parent.setSource(DFSVisitorUtil.rebuild(passThroughNode));
            }
        }
    }

    /*
     * Dispatcher for the multi-sourced command node
     */

    private CommandNode dispatchMultiSourcedCommand (CommandNode child) {
        CommandNode updatedNode = null;
        // Matches names exactly, unlike the case-insensitive jobpartition check; any other
        // multi-source command throws.
        switch(child.getCommandName()) {
            case  "join":
                updatedNode = extractJoin((JoinCommand)child);
                break;
            case "union":
                updatedNode = extractUnion((UnionCommand) child);
                break;
            default:
                throw new IllegalArgumentException("Unsupported command" + child.getCommandName());

        }
        return updatedNode;
    }

    /*
     * Helper method for partitioning the JoinCommand
     */
    private CommandNode extractJoin(JoinCommand child) {
        // Only the first two sources are split; each is wrapped in a DFS_STATE partition so that a
        // fresh visitor turns it into its own dfsJob.
        CommandNode lhs = child.getSources()[0];
        CommandNode rhs = child.getSources()[1];

        // Create a tree with the root as the DFS STATE
        JobPartitionerCommand jpc_lhs = new JobPartitionerCommand(lhs, "DFS_STATE");
        JobPartitionerCommand jpc_rhs = new JobPartitionerCommand(rhs, "DFS_STATE");

        // Partition the left and the right branches of the join separately
        PartitionExtractionVisitor leftVisitor = new PartitionExtractionVisitor(dfsSidGenerator);
        jpc_lhs.accept(leftVisitor);
        PartitionExtractionVisitor rightVisitor = new PartitionExtractionVisitor(dfsSidGenerator);
        jpc_rhs.accept(rightVisitor);
        // Branch results are merged back: FSH jobs and dataset sids come only from FSH branches,
        // and input jobs only from local branches.
        if (leftVisitor.isFSHExecution()) {
            inFSHState = true;
            fshJobs.addAll(leftVisitor.getFSHJobs());
            Utils.mergeMultiMap(dataSetToRemoteSid, leftVisitor.getDataSetToRemoteSid());
        }
        if (leftVisitor.isLocalExecution()) {
            inLocalState = true;
            rdinJobs.addAll(leftVisitor.getRdinJobs());
        }
        if (rightVisitor.isFSHExecution()) {
            inFSHState = true;
            fshJobs.addAll(rightVisitor.getFSHJobs());
            Utils.mergeMultiMap(dataSetToRemoteSid, rightVisitor.getDataSetToRemoteSid());
        }
        if (rightVisitor.isLocalExecution()) {
            inLocalState = true;
            rdinJobs.addAll(rightVisitor.getRdinJobs());
        }
        // The join's sources become the two rebuilt branch jobs; the left branch is processed
        // first, so it draws its sids before the right.
        return child.setSources(new CommandNode[] {leftVisitor.getDFSJob(), rightVisitor.getDFSJob()});
    }

    /*
     * Helper method for partitioning the UnionCommand
     */

    private CommandNode extractUnion (UnionCommand child) {
        logger.debug("Inside the extractUnion for Partitioning");
        CommandNode [] children = new CommandNode[child.getSources().length];
        JobPartitionerCommand [] jpcs = new JobPartitionerCommand[children.length];
        PartitionExtractionVisitor [] partitionVisitors = new PartitionExtractionVisitor[children.length];

        // All branches are partitioned in source order before any result is collected, so sids are
        // drawn branch by branch.
        for (int i = 0; i < children.length; i++) {
            children[i] = child.getSources()[i];
            jpcs[i] = new JobPartitionerCommand(children[i], "DFS_STATE");
            logger.debug("Union subtree " + i + " ==>" + jpcs[i].accept(new SplFormatter()));
            partitionVisitors[i] = new PartitionExtractionVisitor(dfsSidGenerator);
            jpcs[i].accept(partitionVisitors[i]);
        }

        // Collect the partitioned job of each of the sources of this union node
        CommandNode [] updatedChildren = new CommandNode[children.length];

        for (int i = 0; i < children.length; i++) {
            updatedChildren[i] = partitionVisitors[i].getDFSJob();
            // Input jobs are merged from every branch, not only from local ones as in join.
            rdinJobs.addAll(partitionVisitors[i].getRdinJobs());
            if (partitionVisitors[i].isLocalExecution()) {
                inLocalState = true;
            }
            if (partitionVisitors[i].isFSHExecution()) {
                inFSHState = true;
                fshJobs.addAll(partitionVisitors[i].getFSHJobs());
                Utils.mergeMultiMap(dataSetToRemoteSid, partitionVisitors[i].getDataSetToRemoteSid());
            }

        }
        // The union keeps its shape, with each source replaced by that branch's rebuilt job.
        return child.setSources(updatedChildren);
    }
}
