package com.splunk.df.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.visitors.NodeVisitor;

/**
 * DFSSearchValidationVisitor determines if a parse tree is valid or not. A parse tree is valid if all the commands excluding the leading ones
 * are anyone of StreamReport command and Report commands.
 * 
 */
public class DFSSearchValidationVisitor extends NodeVisitor<Object> {

	/**
	 * Valid only if the walk ends at a reporting command; starts false, so an unvisited tree is
	 * invalid.
	 */
	private boolean parentIsReporting = false;

	/**
	 * Return boolean specifying if the parse tree is valid or not.
	 * 
	 * @return true if the parse tree is valid
	 */
	public boolean isValid() {
		return parentIsReporting;
	}

	public Object visit(Node node) {
		return null;
	}

	@Override
	public CommandNode visit(CommandNode node) {

		// A leaf invalidates the result unless it is rdin; for rdin the value set higher up is
		// kept.
		if (node.getSources().length == 0) {
			if (!"rdin".equals(node.getCommandName())) {
				parentIsReporting = false;
			}
			return null;
		}
		parentIsReporting = (node.getCommandType() == CommandType.SP_STREAMREPORT || node.getCommandType() == CommandType.SP_REPORT);
		// A command with several sources is valid only if every source is valid on its own; the
		// first invalid one stops the check.
		if (node.getSources().length != 1) {
			for (int i = 0; i < node.getSources().length; i++) {
				DFSSearchValidationVisitor visitor = new DFSSearchValidationVisitor();
				node.getSources()[i].accept(visitor);
				if (!visitor.isValid()) {
					parentIsReporting = false;
					return null;
				}
				parentIsReporting = true;
			}
			return null;
		}
		node.getSource().accept(this);
		return null;
	}
}
