package com.splunk.df.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.FromCommand;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.df.search.DFSSupportedProcessors;
import com.splunk.df.util.DFSException;

/**
 * Visitor class to extract a dfs job from the tree and if it has compatible commands.
 */
public class DFSJobExtractorVisitor extends NodeVisitor<Object> {
    
    /// set when visiting one branch of a command with several sources
    private boolean inBranch;
    /**
     * Stays false until a command's own check has run after all its sources passed.
     */
    private boolean dfsCompatible;
    
    private Object requiredFieldsAndProperties;
    
    /**
     * for visiting a single branch of a command with several sources
     */
    DFSJobExtractorVisitor(final boolean inBranch) { this.inBranch = inBranch;}
    
    /**
     * for the start call
     */
    DFSJobExtractorVisitor() {}
    
    /**
     * Returns whether the visited subtree is compatible with a dfs job.
     */
    public boolean isDFSCompatible() {
        return dfsCompatible;
    }
    
    public Object visit(final Node node) {
        return null;
    }
    
    /**
     * In a command we want to navigate all sources, even for a incomplete tree we want to validate if the subtree qualifies as a dfsjob
     */
    @Override
    public Object visit(final CommandNode node) {
        String commandName = node.getCommandName();
        for(CommandNode sourceNode : node.getSources()){
            // Multi-source commands check each branch with a fresh visitor; a dfsjob with several
            // sources is rejected outright.
            if (node.getSources().length > 1 && commandName == "dfsjob") {
                throw new DFSException("Unsupported usage: 'dfsjob' cannot be used as a subsearch");
            }else if (node.getSources().length > 1 && commandName != "dfsjob"){
                DFSJobExtractorVisitor visitor = new DFSJobExtractorVisitor(true);
                sourceNode.accept(visitor);
                if (!visitor.isDFSCompatible()){
                    return null;
                }
            }else{
                // A single source is walked with this visitor so compatibility builds up
                // bottom-up; a failing source under dfsjob is an error rather than a silent false.
                sourceNode.accept(this);
                if (!dfsCompatible) {
                    if(node.getCommandName() == "dfsjob"){
                        throw new DFSException("Unsupported usage: 'dfsjob' cannot be used as a subsearch");
                    }
                    return null;
                }
            }
        }
        // Set only when every source passed; an early return above leaves the previous value in
        // place.
        dfsCompatible = isDFSCompatible(node);
        if (inBranch || !node.isGenerating()) {
            return null;
        }
        return null;
    }
    
    private boolean isDFSCompatible(CommandNode node) {
        boolean isUnsupportedFederatedCommand = false;
        // A supported processor counts as unsupported here when it is a from command over a
        // federated dataset; the kind is compared with ==.
        if (DFSSupportedProcessors.getInstance().isProcessorSupported((node.getCommandName()))) {
            // check if we are an unsupported federated command
            if (node instanceof FromCommand) {
                FromCommand fromCommand = (FromCommand) node;
                isUnsupportedFederatedCommand = fromCommand.getDataset().getKind() == "federated";
            }
        }
        if (isUnsupportedFederatedCommand){
            return false;
        }
        // Only streaming and event commands are compatible
        if (node.getCommandType() != CommandType.SP_STREAM && node.getCommandType() != CommandType.SP_EVENTS) {
            return false;
        }
        return true;
    }
}
