/*
 * Rebuilds a CommandNode tree bottom-up: each source is rebuilt first, then reattached with
 * setSource for one source or setSources for several. Nodes without sources are returned as they
 * are.
 */
package com.splunk.df.util;

import com.splunk.commons.ast.nodes.CommandNode;

public class DFSVisitorUtil {
	public static enum JobStatus {
		GENERATING_STATE,DFS_STATE,SPLUNK_SH_STATE,FSH_STATE,UNDEFINED_STATE
	}
	public static CommandNode rebuild(CommandNode node) {
		CommandNode[] visitedSources = new CommandNode[node.getSources().length];
		for (int i=0; i<visitedSources.length; i++) {
			visitedSources[i] = rebuild(node.getSources()[i]);
		}
		if (visitedSources.length == 0) {
			return node;
		} else if (visitedSources.length == 1) {
			return node.setSource(visitedSources[0]);
		} else {
			return node.setSources(visitedSources);
		}
	}

}
