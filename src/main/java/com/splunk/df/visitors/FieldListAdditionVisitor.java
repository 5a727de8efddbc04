/*
 * Rebuilds a command tree so that each fields command that keeps fields also keeps the group-by
 * fields of every enclosing stats command. The shared additionalFields set grows while a stats
 * command's sources are visited and is restored afterwards. Each keeping fields command appends
 * whichever names from that set it does not already list.
 */
package com.splunk.df.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.FieldsCommand;
import com.splunk.commons.ast.nodes.commands.StatsCommand;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.commons.visitors.CommandRebuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class FieldListAdditionVisitor extends CommandRebuilder {
	static final Logger logger = Logger.getLogger(FieldListAdditionVisitor.class);

	/**
	 * Names contributed by enclosing stats commands; a stats visit replaces it with the outer set
	 * when done, rather than clearing it.
	 */
	private Set<String> additionalFields = new HashSet<String>();

	@Override
	public CommandNode visit(StatsCommand node) {
		List<IGroupBy> groupBys = node.getByFields();
		// Group-bys are collected before the sources are visited and dropped again after, so only
		// fields commands under this stats see them.
		Set<String> outerFields = new HashSet<String>(additionalFields);
		for (IGroupBy groupBy : groupBys) {
			additionalFields.add(groupBy.getByName());
		}

		CommandNode visitedNode = super.visit((CommandNode) node);
		additionalFields = outerFields;
		return visitedNode;
	}

	@Override
	public CommandNode visit(FieldsCommand node) {
		CommandNode visitedNode = super.visit((CommandNode) node);
		if (!node.isRemoveFields()) {
			FieldNode[] existingFieldNodes = node.getFields();
			List<FieldNode> newFieldNodes = new ArrayList<FieldNode>();
			// Works on a copy so the shared set is untouched; names already listed are removed,
			// leaving only those to append. Example: set {host, src} and fields src give fields
			// src, host.
			Set<String> copy = new HashSet<String>(additionalFields);
			for (int i = 0; i < existingFieldNodes.length; i++) {
				newFieldNodes.add(existingFieldNodes[i]);
				copy.remove(existingFieldNodes[i].getFieldName());
			}

			if (copy.size() == 0)
				return visitedNode;

			// Appended in HashSet iteration order, so the order of added names is not fixed.
			for (String newField : copy) {
				newFieldNodes.add(new FieldNode(newField));
			}
			// The new command takes the rebuilt source but keeps the original's remove and
			// column-order flags.
			return new FieldsCommand(visitedNode.getSource(), newFieldNodes.toArray(new FieldNode[0]), node.isRemoveFields(),
					node.isKeepColumnOrder());

		}

		// A removing fields command keeps its fields, over the rebuilt sources.
		return visitedNode;
	}
}
