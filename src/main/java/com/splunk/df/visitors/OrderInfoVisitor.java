/*
 * Tracks, as a command tree is visited, the list of fields and ascending/descending flags by which
 * the pipeline's output is known to be ordered. Each visit method first calls the inherited visit
 * and then edits one shared list. Sort replaces the list, non-prestats stats appends its group-by
 * fields, rename rewrites field names and fields drops entries. Reverse flips every flag, while
 * union, an eval of the time field or a command type declared after SP_EVENTS clears the list.
 * Callers read the result from getPipelineOrderInfo once traversal is done.
 */
package com.splunk.df.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandOrderInfo;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.IOrdering;
import com.splunk.commons.ast.nodes.commands.EvalCommand;
import com.splunk.commons.ast.nodes.commands.FieldsCommand;
import com.splunk.commons.ast.nodes.commands.RdInCommand;
import com.splunk.commons.ast.nodes.commands.RdOutCommand;
import com.splunk.commons.ast.nodes.commands.RenameCommand;
import com.splunk.commons.ast.nodes.commands.RenameNode;
import com.splunk.commons.ast.nodes.commands.ReverseCommand;
import com.splunk.commons.ast.nodes.commands.SearchCommand;
import com.splunk.commons.ast.nodes.commands.SortCommand;
import com.splunk.commons.ast.nodes.commands.StatsCommand;
import com.splunk.commons.ast.nodes.commands.UnionCommand;
import com.splunk.commons.ast.nodes.expressions.AssignmentNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.SortOrder;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.commons.visitors.CommandRebuilder;
import com.splunk.df.search.compute.ComputeEngineConstants;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;

public class OrderInfoVisitor extends CommandRebuilder {
    final static Logger logger = Logger.getLogger(OrderInfoVisitor.class);

    /**
     * Sort keys in the order they were declared or added; an empty list means no order is known.
     */
    private ArrayList<CommandOrderInfo> commandOrderInfo;

    public OrderInfoVisitor() {
        commandOrderInfo = new ArrayList<CommandOrderInfo>();
        // Starts with one entry whose field and flag come from CommandOrderInfo's default
        // constructor; reset() leaves the list empty rather than restoring this entry.
        commandOrderInfo.add(new CommandOrderInfo());
    }

    /**
     * Returns the live list, so later visits made with this visitor change what the caller holds.
     */
    public ArrayList<CommandOrderInfo> getPipelineOrderInfo() {
        return commandOrderInfo;
    }

    private void reset() {
        commandOrderInfo.clear();
    }

    private void setOrderInfo(CommandNode node) {
        // Relies on the declaration order of CommandType: any type declared after SP_EVENTS
        // discards the known order, while SP_EVENTS and earlier types keep it.
        if (node.getCommandType().ordinal()>CommandType.SP_EVENTS.ordinal()) {
            reset();
        }
    }

    /**
     * Keeps the first entry for each field name and removes later ones, so the earlier position
     * wins; e.g. [b asc, a desc, b desc] becomes [b asc, a desc].
     */
    private void dedup() {
        HashSet<String> fields = new HashSet<String>();
        Iterator<CommandOrderInfo> it = commandOrderInfo.iterator();
        while (it.hasNext()) {
            String field = it.next().getOrderField();
            if ((!fields.isEmpty()) && (fields.contains(field))) {
                it.remove();
            } else {
                fields.add(field);
            }
        }
    }

    /**
     * Generic commands get only the inherited visit and the command-type check.
     */
    public CommandNode visit(CommandNode node) {
        super.visit(node);
        setOrderInfo(node);
        return node;
    }

    public CommandNode visit(StatsCommand node) {
        super.visit((CommandNode)node);
        setOrderInfo(node);
        // In prestats mode no keys are added; otherwise each group-by name is appended as
        // ascending (true, the same flag sort uses for ASC), after whatever setOrderInfo left in
        // place.
        if (!node.isPrestatsMode()){
            List<IGroupBy> byFields = node.getByFields();
            if(byFields != null){
                for(IGroupBy groupBy : byFields){
                    CommandOrderInfo co = new CommandOrderInfo();
                    co.reset();
                    co.setOrderField(groupBy.getByName());
                    co.setOrder(true);
                    commandOrderInfo.add(co);
                }
            }
        }
        return node;
    }

    public CommandNode visit(RenameCommand node) {
        super.visit((CommandNode)node);
        RenameNode[] renames = node.getRenames();
        // Each entry is checked against every rename and replaced by a new object with the new
        // name and the old flag; because the inner loop rereads the entry, a later rename in the
        // same command can match a name an earlier one just wrote, e.g. a->b then b->c turns a
        // into c.
        for(int ci = 0 ; ci < commandOrderInfo.size(); ci++) {
            for(int i = 0; i < renames.length; i++) {
                if (Objects.equals(renames[i].getFieldName(), commandOrderInfo.get(ci).getOrderField())) {
                    CommandOrderInfo co = new CommandOrderInfo();
                    co.reset();
                    co.setOrderField(renames[i].getNewFieldName());
                    co.setOrder(commandOrderInfo.get(ci).getOrder());
                    commandOrderInfo.set(ci, co);
                }
            }
        }
        // A rename onto a field already in the list leaves two entries for it, which dedup
        // collapses to the first.
        dedup();
        return node;
    }

    public CommandNode visit(FieldsCommand node) {
        super.visit((CommandNode)node);
        // When column order is kept the list is left as is; an empty field list also changes
        // nothing.
        if (node.isKeepColumnOrder()) {
            return node;
        }
        ArrayList<String> fields = new ArrayList<String>();
        for (FieldNode fieldNode : node.getFields()) {
            fields.add(fieldNode.getFieldName());
        }
        if (fields.isEmpty()) {
            return node;
        }
        Iterator<CommandOrderInfo> it = commandOrderInfo.iterator();
        while (it.hasNext()) {
            String field = it.next().getOrderField();
            // One test covers both modes: when removing, entries whose field is listed go; when
            // keeping, entries whose field is not listed go. E.g. list [a, b] with keep a leaves
            // [a]; with remove a it leaves [b].
            if (node.isRemoveFields()==fields.contains(field)) {
                it.remove();
            }
        }
        return node;
    }

    /**
     * Remote input and output leave the known order unchanged.
     */
    public CommandNode visit(RdInCommand node) {
        super.visit((CommandNode)node);
        return node;
    }

    public CommandNode visit(RdOutCommand node) {
        super.visit((CommandNode)node);
        return node;
    }

    public CommandNode visit(ReverseCommand node) {
        super.visit((CommandNode)node);
        Iterator<CommandOrderInfo> it = commandOrderInfo.iterator();
        while (it.hasNext()) {
            CommandOrderInfo co = it.next();
            // Flips each flag in place on the existing objects, so a caller already holding those
            // entries sees the change.
            co.setOrder(!co.getOrder());
        }
        return node;
    }

    public CommandNode visit(SortCommand node) {
        super.visit((CommandNode)node);
        IOrdering[] ordering = node.getBy();
        // A sort with no keys keeps the previous order; otherwise the list is replaced by the keys
        // in their written order, true meaning ascending.
        if (ordering.length==0) {
            return node;
        }
        reset();
        for(IOrdering order:ordering) {
            CommandOrderInfo co = new CommandOrderInfo();
            co.reset();
            co.setOrderField(order.getField().getFieldName());
            co.setOrder(order.getSortOrder() == SortOrder.ASC);
            commandOrderInfo.add(co);
        }
        return node;
    }

    /**
     * Search commands only go through the command-type check.
     */
    public CommandNode visit(SearchCommand node) {
        super.visit((CommandNode)node);
        setOrderInfo(node);
        return node;
    }

    public CommandNode visit(EvalCommand node) {
        super.visit((CommandNode)node);
        AssignmentNode[] assignments = node.getAssignments();
        for (AssignmentNode assignmentNode : assignments) {
            // Reassigning the time field clears the list; the scan stops at the first such
            // assignment.
            if (assignmentNode.getFieldName().equals(ComputeEngineConstants.SPLUNK_TIME_FIELD.fieldName())) {
                reset();
                break;
            }
        }
        return node;
    }

    public CommandNode visit(UnionCommand node) {
        super.visit((CommandNode)node);
        // Any union clears the list, whatever its inputs were ordered by.
        reset();
        return node;
    }
}
