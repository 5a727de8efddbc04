package com.splunk.df.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.visitors.NodeVisitor;

/**
 * this class checks whether a search is cursored
 */
public class CursoredSearchVisitor extends NodeVisitor<Object> {
	private boolean isCursored = false;
	private boolean encounteredReportingCommand = false;

	public boolean isCursored() {
		return isCursored;
	}

	public Object visit(final Node node) {
		return null;
	}

	/**
	 * Walks down to the source commands; the search is cursored if a source is reached
	 * without passing a reporting command, or if any branch of a multi-source command is cursored.
	 * @param commandNode
	 * @return
	 */
	@Override
	public Object visit(final CommandNode commandNode) {
		// Any command that is neither streaming nor a union/join counts as a reporting command
		if ((commandNode.getCommandType() != CommandType.SP_STREAM
				&& commandNode.getCommandType() != CommandType.SP_EVENTS
				&& commandNode.getCommandName() != "union" && commandNode.getCommandName() != "join")
				|| commandNode.getCommandType() == CommandType.UNKNOWN) {
			// Commands are compared by name with !=, which tests references, so the union/join
			// exemption only holds when the names are the same String instance.
			encounteredReportingCommand = true;
		}

		// Reaching a source-less command with no reporting command above it marks the search as
		// cursored.
		if (commandNode.getSources().length == 0) {
			//if we havent consumed any reporting commands yet, no need to recurse
			if (!encounteredReportingCommand) {
				isCursored = true;
				return null;
			}
		} else if (commandNode.getSources().length == 1) {
			commandNode.getSource().accept(this);
		} else {
			// Each branch gets a fresh visitor so a reporting command in one branch does not
			// affect another; one cursored branch is enough.
			for (int idx = 0; idx < commandNode.getSources().length; ++idx) {
				CursoredSearchVisitor cursoredSearchVisitor = new CursoredSearchVisitor();
				commandNode.getSources()[idx].accept(cursoredSearchVisitor);
				if (cursoredSearchVisitor.isCursored()) {
					isCursored = true;
					return null;
				}
			}
		}

		return null;
	}
}
