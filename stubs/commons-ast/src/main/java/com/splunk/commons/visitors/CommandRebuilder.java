// Stand-in for the syntax-tree library: visitor that visits each command's sources with itself and
// rebuilds the command over the results. Every command overload comes back to visit(CommandNode).
package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.AddInfoCommand;
import com.splunk.commons.ast.nodes.commands.DedupCommand;
import com.splunk.commons.ast.nodes.commands.EvalCommand;
import com.splunk.commons.ast.nodes.commands.FieldsCommand;
import com.splunk.commons.ast.nodes.commands.FromCommand;
import com.splunk.commons.ast.nodes.commands.HeadCommand;
import com.splunk.commons.ast.nodes.commands.JobPartitionerCommand;
import com.splunk.commons.ast.nodes.commands.JoinCommand;
import com.splunk.commons.ast.nodes.commands.NoOpCommand;
import com.splunk.commons.ast.nodes.commands.RdInCommand;
import com.splunk.commons.ast.nodes.commands.RdOutCommand;
import com.splunk.commons.ast.nodes.commands.RenameCommand;
import com.splunk.commons.ast.nodes.commands.ReverseCommand;
import com.splunk.commons.ast.nodes.commands.SearchCommand;
import com.splunk.commons.ast.nodes.commands.SortCommand;
import com.splunk.commons.ast.nodes.commands.StatsCommand;
import com.splunk.commons.ast.nodes.commands.TableCommand;
import com.splunk.commons.ast.nodes.commands.TailCommand;
import com.splunk.commons.ast.nodes.commands.UnionCommand;
import com.splunk.commons.ast.nodes.commands.UnknownCommand;
import com.splunk.commons.ast.nodes.commands.WhereCommand;

public class CommandRebuilder extends NodeVisitor<Object> {
    public Object visit(Node node) {
        return node;
    }

    /** No sources: the command itself; else a copy over the visited sources. */
    public CommandNode visit(CommandNode node) {
        CommandNode[] sources = node.getSources();
        if (sources.length == 0) {
            return node;
        }
        CommandNode[] visited = new CommandNode[sources.length];
        for (int i = 0; i < sources.length; i++) {
            visited[i] = (CommandNode) sources[i].accept(this);
        }
        return visited.length == 1 ? node.setSource(visited[0]) : node.setSources(visited);
    }

    public CommandNode visit(AddInfoCommand node) {
        return visit((CommandNode) node);
    }

    public CommandNode visit(DedupCommand node) {
        return visit((CommandNode) node);
    }

    public CommandNode visit(EvalCommand node) {
        return visit((CommandNode) node);
    }

    public CommandNode visit(FieldsCommand node) {
        return visit((CommandNode) node);
    }

    public CommandNode visit(FromCommand node) {
        return visit((CommandNode) node);
    }

    public CommandNode visit(HeadCommand node) {
        return visit((CommandNode) node);
    }

    public CommandNode visit(JobPartitionerCommand node) {
        return visit((CommandNode) node);
    }

    public CommandNode visit(JoinCommand node) {
        return visit((CommandNode) node);
    }

    public CommandNode visit(NoOpCommand node) {
        return visit((CommandNode) node);
    }

    public CommandNode visit(RdInCommand node) {
        return visit((CommandNode) node);
    }

    public CommandNode visit(RdOutCommand node) {
        return visit((CommandNode) node);
    }

    public CommandNode visit(RenameCommand node) {
        return visit((CommandNode) node);
    }

    public CommandNode visit(ReverseCommand node) {
        return visit((CommandNode) node);
    }

    public CommandNode visit(SearchCommand node) {
        return visit((CommandNode) node);
    }

    public CommandNode visit(SortCommand node) {
        return visit((CommandNode) node);
    }

    public CommandNode visit(StatsCommand node) {
        return visit((CommandNode) node);
    }

    public CommandNode visit(TableCommand node) {
        return visit((CommandNode) node);
    }

    public CommandNode visit(TailCommand node) {
        return visit((CommandNode) node);
    }

    public CommandNode visit(UnionCommand node) {
        return visit((CommandNode) node);
    }

    public CommandNode visit(UnknownCommand node) {
        return visit((CommandNode) node);
    }

    public CommandNode visit(WhereCommand node) {
        return visit((CommandNode) node);
    }
}
