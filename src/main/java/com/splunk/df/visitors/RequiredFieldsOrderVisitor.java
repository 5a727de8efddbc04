/*
 * Records on each command of a tree the set of field names it needs, using one ordered set shared
 * by the whole walk. In pre-order mode, the default, a command gets the set before the base visit;
 * in post-order mode it gets it after. A stats clears the set, a fields command replaces or trims
 * it, and a rename swaps source names for new names. Tail and reverse add the names they
 * reference, while the rename and fields rules run only in pre-order mode.
 */
package com.splunk.df.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.AddInfoCommand;
import com.splunk.commons.ast.nodes.commands.FieldProperties;
import com.splunk.commons.ast.nodes.commands.FieldsCommand;
import com.splunk.commons.ast.nodes.commands.RdInCommand;
import com.splunk.commons.ast.nodes.commands.RdOutCommand;
import com.splunk.commons.ast.nodes.commands.RenameCommand;
import com.splunk.commons.ast.nodes.commands.RenameNode;
import com.splunk.commons.ast.nodes.commands.ReverseCommand;
import com.splunk.commons.ast.nodes.commands.StatsCommand;
import com.splunk.commons.ast.nodes.commands.TailCommand;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.visitors.CommandRebuilder;

import java.util.LinkedHashSet;

import org.apache.log4j.Logger;

public class RequiredFieldsOrderVisitor extends CommandRebuilder {
    static final Logger logger =  Logger.getLogger(RequiredFieldsOrderVisitor.class);
    /**
     * The same set object is passed to every setRequiredFields call and is changed in place by
     * later visits.
     */
    private LinkedHashSet<String> requiredFields;
    private boolean isPreOrder = true; 

    public RequiredFieldsOrderVisitor() {
        requiredFields = new LinkedHashSet<String>();
    }

    public RequiredFieldsOrderVisitor(boolean isPreOrder) {
        requiredFields = new LinkedHashSet<String>();    
        this.isPreOrder = isPreOrder;
    }

    public LinkedHashSet<String> getRequiredFields() {
        return requiredFields;
    }

    /**
     * The assert only runs when assertions are enabled; without them an empty set returns 0.
     */
    public Integer getNumberOfRequiredFields() {
    	assert requiredFields.size() != 0;
        return requiredFields.size();
    }

    private void reset() {
        requiredFields.clear();
    }

    @Override
    public CommandNode visit(CommandNode node) {
        if (isPreOrder) {
            node.setRequiredFields(requiredFields);
        }
        super.visit(node);
        if (!isPreOrder) {
            node.setRequiredFields(requiredFields);
        }
        return node;
    }

    @Override
    public CommandNode visit(StatsCommand node) {
        if (isPreOrder) {
            // In pre-order the stats gets an empty set before the base visit; in post-order the
            // set is cleared only after it, so whatever that visit added is dropped.
            reset();
            node.setRequiredFields(requiredFields);
        }
        // Casting and calling super runs the base class visit, not this class's
        // visit(CommandNode), so the generic setRequiredFields step is skipped and only the
        // explicit calls here attach the set.
        super.visit((CommandNode) node);
        if (!isPreOrder) {
            reset();
            node.setRequiredFields(requiredFields);
        }
        return node;
    }

    @Override
    public CommandNode visit(RenameCommand node) {
        if(isPreOrder) {
            RenameNode[] renames = node.getRenames();
            LinkedHashSet<String> toRemove = new LinkedHashSet<String>();
            LinkedHashSet<String> toAdd = new LinkedHashSet<String>();
            int len = renames.length;

            // With required {x, y} and one matching rename whose source field is x and new name z,
            // the set becomes {y, z}, with new names going to the end.
            for (int i = 0; i < len; i++) {
                //only need to deal with those renames related fields
                if (requiredFields.contains(renames[i].getFieldName())) {
                    String fromName = renames[i].getField().getFieldName();
                    String toName = renames[i].getNewFieldName();
                    toRemove.add(fromName);
                    toAdd.add(toName);
                }
            }

            // All removals run before all additions, so swapping a and b keeps both names;
            // removing and adding one rename at a time would lose one of them.
            requiredFields.removeAll(toRemove);
            requiredFields.addAll(toAdd);
        }

        super.visit((CommandNode) node);
        return node;
    }

    @Override
    public CommandNode visit(FieldsCommand node) {
        if (isPreOrder) {
            LinkedHashSet<String> fields = new LinkedHashSet<String>();
            FieldNode[] fieldNodes = node.getFields();
            for (int i = 0; i < fieldNodes.length; i++) {
                fields.add(fieldNodes[i].getFieldName());
            }

            // A remove-mode fields command drops the listed names; a keep-mode one replaces the
            // whole set with the listed names in listed order, so {a, b} with keep c, a becomes
            // {c, a}.
            if (node.isRemoveFields()) {
                requiredFields.removeAll(fields);
            } else {
                reset();
                requiredFields.addAll(fields);
            }
        }

        super.visit((CommandNode) node);
        return node;
    }

    @Override
    public CommandNode visit(RdInCommand node) {
        // These visits call the base class directly, so this class attaches no required-field set
        // to RdIn, RdOut or AddInfo commands.
        super.visit((CommandNode) node);
        return node;
    }

    @Override
    public CommandNode visit(RdOutCommand node) {
        super.visit((CommandNode) node);
        return node;
    }

    @Override
    public CommandNode visit(TailCommand node) {
        // Runs in both modes and before the base visit; only properties marked as referenced are
        // added, appended at the end if not already present.
        for (FieldProperties fp : node.getFieldPropertiesArray()) {
            if (fp.getReferenced()) {
                requiredFields.add(fp.getName());
            }
        }
        super.visit((CommandNode) node);
        return node;
    }

    @Override
    public CommandNode visit(ReverseCommand node) {
        for (FieldProperties fp : node.getFieldPropertiesArray()) {
            if (fp.getReferenced()) {
                requiredFields.add(fp.getName());
            }
        }
        super.visit((CommandNode) node);
        return node;
    }

    @Override
    public CommandNode visit(AddInfoCommand node) {
        super.visit((CommandNode) node);
        return node;
    }
}
