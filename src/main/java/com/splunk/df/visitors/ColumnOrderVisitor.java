/*
 * Tracks the ordered list of output column names while a CommandRebuilder walks a command tree,
 * and hands that list to the nodes it visits. The generic command visit attaches the current list
 * to the node and then lets the superclass continue, and the typed visits change the one shared
 * list: a remote input seeds it from a map keyed by remote sid, stats empties it, rename
 * overwrites names in place, and fields replaces or filters it. Join and union run a fresh visitor
 * over each source and merge the results in first-seen order, dropping duplicates.
 */
package com.splunk.df.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.FieldsCommand;
import com.splunk.commons.ast.nodes.commands.JoinCommand;
import com.splunk.commons.ast.nodes.commands.RdInCommand;
import com.splunk.commons.ast.nodes.commands.RenameCommand;
import com.splunk.commons.ast.nodes.commands.RenameNode;
import com.splunk.commons.ast.nodes.commands.StatsCommand;
import com.splunk.commons.ast.nodes.commands.UnionCommand;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.visitors.CommandRebuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.ListIterator;

import org.apache.log4j.Logger;

/***
 * CommandRebuilder visitor that identify changes in column order as a result of certain commands.
 */
public class ColumnOrderVisitor extends CommandRebuilder {
    
    static final Logger logger = Logger.getLogger(ColumnOrderVisitor.class);
    
    /**
     * Working list shared across visits; it is cleared and refilled in place, and only the
     * remote-input visit swaps in a new list object.
     */
    private ArrayList<String> columnOrder = new ArrayList<String>();
    /**
     * Null when built with the no-argument constructor, in which case remote inputs leave the
     * order untouched; it is also handed to the child visitors made for join and union sources.
     */
    HashMap<String, ArrayList<String>> fshRemoteSidToColumnOrderMap;
    
    public ColumnOrderVisitor(){
        
    }
    
    public ColumnOrderVisitor(HashMap<String, ArrayList<String>> fshRemoteSidToColumnOrderMap){
      this.fshRemoteSidToColumnOrderMap = fshRemoteSidToColumnOrderMap;
    }
    
    /***
     * Returns the column order produced by the processors of the tree.
     */
    public ArrayList<String> getColumnOrder() {
        return columnOrder;
    }
    
    private void reset() {
        columnOrder.clear();
    }
    
    @Override
    public CommandNode visit(RdInCommand node) {
        
        // No map means there is no remote order to seed from, so the current order is kept.
        if(fshRemoteSidToColumnOrderMap == null) {
            return node;
        }
        
        // A remote sid with no entry keeps the current order as well.
        ArrayList<String> remoteColumnOrder = fshRemoteSidToColumnOrderMap.get(node.getRemoteSid());
        if(remoteColumnOrder == null) {
            return node;
        }
        // A copy of the map's list becomes the working list, so later renames and field changes
        // leave the stored entry in the map as it is.
        columnOrder = new ArrayList<String>(remoteColumnOrder);
        return node;
    }
    @Override
    public CommandNode visit(CommandNode node) {
        node.setColumnOrder(columnOrder); //node on input has resulting column order field to set
        super.visit(node);                //change columnOrder instance member
        return node;
    }
    
    @Override
    public CommandNode visit(StatsCommand node) {
        // Stats output starts with no tracked columns, so after the generic visit the list is
        // emptied and that empty list is set on the node: [a,b] becomes [].
        super.visit((CommandNode) node);
        reset();
        node.setColumnOrder(columnOrder);
        return node;
    }
    
    @Override
    public CommandNode visit(RenameCommand node) {
        // Each matching rename overwrites the entry found by the field's name with the new name,
        // so its position is kept: [a,b,c] with b renamed to x gives [a,x,c].
        super.visit((CommandNode) node);
        RenameNode[] renames = node.getRenames();
        for (int i = 0; i < renames.length; i++) {
            if (columnOrder.contains(renames[i].getFieldName())) {
                String fromName = renames[i].getField().getFieldName();
                String toName   = renames[i].getNewFieldName();
                columnOrder.set(columnOrder.indexOf(fromName), toName);
            }
        }
        return node;
    }
    
    @Override
    public CommandNode visit(FieldsCommand node) {
        super.visit((CommandNode) node);
        // LinkedHashSet keeps the listed order and drops repeats, so fields a,b,a gives [a,b].
        LinkedHashSet<String> fields = new LinkedHashSet<String>();
        FieldNode[] fieldNodes = node.getFields();
        for (int i = 0; i < fieldNodes.length; i++) {
            fields.add(fieldNodes[i].getFieldName());
        }
        
        // A plain field list replaces the order outright; remove mode keeps the other columns in
        // their order, so [a,b,c] minus b gives [a,c]; keep-order mode, and remove mode on an
        // empty list, leave the list unchanged.
        if (!node.isKeepColumnOrder() && !node.isRemoveFields()) {
            reset();
            columnOrder.addAll(fields);
        } else if (node.isRemoveFields() && !columnOrder.isEmpty()) {
            LinkedHashSet<String> newColumnOrder = new LinkedHashSet<String>();
            for (int i = 0; i < columnOrder.size(); i++) {
                if (!fields.contains(columnOrder.get(i))) {
                    newColumnOrder.add(columnOrder.get(i));
                }
            }
            reset();
            columnOrder.addAll(newColumnOrder);
        }
        
        return node;
    }
    
    @Override
    public CommandNode visit(JoinCommand node) {
        // Starts from the columns known before the join, then adds each source's order as computed
        // by its own visitor, with source 0 prefixed by the left alias and all later sources by
        // the right alias: prior [], left alias L with [a,b], empty right alias with [b,c] gives
        // [L.a, L.b, b, c].
        LinkedHashSet<String> combinedColumnOrder = new LinkedHashSet<String>(columnOrder);
        CommandNode[] visitedSources = new CommandNode[node.getSources().length];
        for (int i = 0; i < visitedSources.length; i++) {
            ColumnOrderVisitor columnOrderVisitor = new ColumnOrderVisitor(fshRemoteSidToColumnOrderMap);
            visitedSources[i] = (CommandNode) node.getSources()[i].accept(columnOrderVisitor);
            ArrayList<String> colOrder = columnOrderVisitor.getColumnOrder();
            String alias = i == 0 ? node.getLhsAlias() : node.getRhsAlias();
            if (!alias.isEmpty()) {
                alias += ".";
                // The iterator rewrites the visitor's own list, so the second getColumnOrder call
                // below sees the prefixed names.
                ListIterator<String> colItr = colOrder.listIterator();
                while (colItr.hasNext()) {
                    String col = colItr.next();
                    colItr.set(alias + col);
                }
            }
            combinedColumnOrder.addAll(columnOrderVisitor.getColumnOrder());
        }
        columnOrder.clear();
        columnOrder.addAll(combinedColumnOrder);
        return node;
    }
    
    @Override
    public CommandNode visit(UnionCommand node) {
        // Union merges the same way as join but without aliases; a name found in several sources
        // stays at its first position: [a,b] and [b,c] give [a,b,c].
        LinkedHashSet<String> combinedColumnOrder =
        new LinkedHashSet<String>(columnOrder);
        CommandNode[] visitedSources = new CommandNode[node.getSources().length];
        for (int i = 0; i < visitedSources.length; i++) {
            ColumnOrderVisitor columnOrderVisitor = new ColumnOrderVisitor(fshRemoteSidToColumnOrderMap);
            visitedSources[i] = (CommandNode) node.getSources()[i].accept(columnOrderVisitor);
            combinedColumnOrder.addAll(columnOrderVisitor.getColumnOrder());
        }
        columnOrder.clear();
        columnOrder.addAll(combinedColumnOrder);
        return node;
    }
    
}
