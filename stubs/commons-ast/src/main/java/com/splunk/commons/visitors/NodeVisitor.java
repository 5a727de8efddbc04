// Stand-in for the syntax-tree library: visitor over syntax-tree nodes; node.accept(v) calls the visit
// overload for the node's type. Each command overload defaults to visit(CommandNode), each expression
// overload to visit(Node), and the AND/OR search groups to visit(SearchFunctionNode).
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
import com.splunk.commons.ast.nodes.commands.RenameNode;
import com.splunk.commons.ast.nodes.commands.ReverseCommand;
import com.splunk.commons.ast.nodes.commands.SearchCommand;
import com.splunk.commons.ast.nodes.commands.SortCommand;
import com.splunk.commons.ast.nodes.commands.StatsCommand;
import com.splunk.commons.ast.nodes.commands.TableCommand;
import com.splunk.commons.ast.nodes.commands.TailCommand;
import com.splunk.commons.ast.nodes.commands.UnionCommand;
import com.splunk.commons.ast.nodes.commands.UnknownCommand;
import com.splunk.commons.ast.nodes.commands.WhereCommand;
import com.splunk.commons.ast.nodes.expressions.AggregateNode;
import com.splunk.commons.ast.nodes.expressions.AndNode;
import com.splunk.commons.ast.nodes.expressions.AssignmentNode;
import com.splunk.commons.ast.nodes.expressions.BooleanNode;
import com.splunk.commons.ast.nodes.expressions.ComparisonNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.ast.nodes.expressions.JoinNode;
import com.splunk.commons.ast.nodes.expressions.NumberNode;
import com.splunk.commons.ast.nodes.expressions.SortNode;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.ast.nodes.search.SearchAndNode;
import com.splunk.commons.ast.nodes.search.SearchComparisonNode;
import com.splunk.commons.ast.nodes.search.SearchFunctionNode;
import com.splunk.commons.ast.nodes.search.SearchOrNode;
import com.splunk.commons.ast.nodes.search.SearchQuotableNode;

public abstract class NodeVisitor<T> {
    public abstract T visit(Node node);

    public abstract T visit(CommandNode node);

    public T visit(AddInfoCommand node) {
        return visit((CommandNode) node);
    }

    public T visit(DedupCommand node) {
        return visit((CommandNode) node);
    }

    public T visit(EvalCommand node) {
        return visit((CommandNode) node);
    }

    public T visit(FieldsCommand node) {
        return visit((CommandNode) node);
    }

    public T visit(FromCommand node) {
        return visit((CommandNode) node);
    }

    public T visit(HeadCommand node) {
        return visit((CommandNode) node);
    }

    public T visit(JobPartitionerCommand node) {
        return visit((CommandNode) node);
    }

    public T visit(JoinCommand node) {
        return visit((CommandNode) node);
    }

    public T visit(NoOpCommand node) {
        return visit((CommandNode) node);
    }

    public T visit(RdInCommand node) {
        return visit((CommandNode) node);
    }

    public T visit(RdOutCommand node) {
        return visit((CommandNode) node);
    }

    public T visit(RenameCommand node) {
        return visit((CommandNode) node);
    }

    public T visit(ReverseCommand node) {
        return visit((CommandNode) node);
    }

    public T visit(SearchCommand node) {
        return visit((CommandNode) node);
    }

    public T visit(SortCommand node) {
        return visit((CommandNode) node);
    }

    public T visit(StatsCommand node) {
        return visit((CommandNode) node);
    }

    public T visit(TableCommand node) {
        return visit((CommandNode) node);
    }

    public T visit(TailCommand node) {
        return visit((CommandNode) node);
    }

    public T visit(UnionCommand node) {
        return visit((CommandNode) node);
    }

    public T visit(UnknownCommand node) {
        return visit((CommandNode) node);
    }

    public T visit(WhereCommand node) {
        return visit((CommandNode) node);
    }

    public T visit(AggregateNode node) {
        return visit((Node) node);
    }

    public T visit(AndNode node) {
        return visit((Node) node);
    }

    public T visit(AssignmentNode node) {
        return visit((Node) node);
    }

    public T visit(BooleanNode node) {
        return visit((Node) node);
    }

    public T visit(ComparisonNode node) {
        return visit((Node) node);
    }

    public T visit(FieldNode node) {
        return visit((Node) node);
    }

    public T visit(FunctionNode node) {
        return visit((Node) node);
    }

    public T visit(JoinNode node) {
        return visit((Node) node);
    }

    public T visit(NumberNode node) {
        return visit((Node) node);
    }

    public T visit(SortNode node) {
        return visit((Node) node);
    }

    public T visit(StringNode node) {
        return visit((Node) node);
    }

    public T visit(RenameNode node) {
        return visit((Node) node);
    }

    public T visit(SearchComparisonNode node) {
        return visit((Node) node);
    }

    public T visit(SearchQuotableNode node) {
        return visit((Node) node);
    }

    public T visit(SearchFunctionNode node) {
        return visit((Node) node);
    }

    public T visit(SearchAndNode node) {
        return visit((SearchFunctionNode) node);
    }

    public T visit(SearchOrNode node) {
        return visit((SearchFunctionNode) node);
    }
}
