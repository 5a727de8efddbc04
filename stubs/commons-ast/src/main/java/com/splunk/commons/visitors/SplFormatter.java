// Stand-in for the syntax-tree library: renders any node as search-language text. A command renders
// its whole input pipeline: "search <terms> | cmd args | ...", further sources as [ ] subsearches.
package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.IOrdering;
import com.splunk.commons.ast.nodes.IWherePredicate;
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
import com.splunk.commons.ast.nodes.expressions.FieldType;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.ast.nodes.expressions.JoinNode;
import com.splunk.commons.ast.nodes.expressions.JoinType;
import com.splunk.commons.ast.nodes.expressions.NumberNode;
import com.splunk.commons.ast.nodes.expressions.Operator;
import com.splunk.commons.ast.nodes.expressions.PercentageAggregateNode;
import com.splunk.commons.ast.nodes.expressions.SortNode;
import com.splunk.commons.ast.nodes.expressions.SortOrder;
import com.splunk.commons.ast.nodes.expressions.SparklineAggregateNode;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.commons.ast.nodes.search.SearchAndNode;
import com.splunk.commons.ast.nodes.search.SearchComparisonNode;
import com.splunk.commons.ast.nodes.search.SearchFunctionNode;
import com.splunk.commons.ast.nodes.search.SearchModifier;
import com.splunk.commons.ast.nodes.search.SearchNode;
import com.splunk.commons.ast.nodes.search.SearchOrNode;
import com.splunk.commons.ast.nodes.search.SearchQuotableNode;
import com.splunk.commons.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SplFormatter extends NodeVisitor<String> {
    private static final List<String> OPERATORS = Arrays.asList("+", "-", "*", "/", "%", ".", "AND", "OR", "XOR", "NOT");

    /** Nodes without a text form give "". */
    public String visit(Node node) {
        return "";
    }

    // ---- commands ----

    /** Any other command: its name and nothing else. */
    public String visit(CommandNode node) {
        return pipe(node, node.getCommandName());
    }

    public String visit(SearchCommand node) {
        String terms = node.getPredicate() == null ? "" : node.getPredicate().getNode().accept(this);
        if (node.getSources().length == 0) {
            return "search " + (node.getPredicate() == null ? "*" : terms);
        }
        return pipe(node, "search " + terms);
    }

    public String visit(WhereCommand node) {
        return pipe(node, "where " + node.getPredicate().getNode().accept(this));
    }

    public String visit(EvalCommand node) {
        return pipe(node, "eval " + list(node.getAssignments(), ", "));
    }

    public String visit(StatsCommand node) {
        StringBuilder b = new StringBuilder("stats ");
        b.append(node.isPrestatsMode() ? "prestats=t " : "").append(node.getPartitions() > 1 ? "partitions=" + node.getPartitions() + " " : "");
        b.append(node.getAllnum() ? "allnum=t " : "");
        b.append(!node.getDelim().equals(" ") ? "delim=" + quote(node.getDelim()) + " " : "");
        b.append(list(node.getAggregates().toArray(new Node[0]), ", "));
        List<String> by = new ArrayList<String>();
        for (IGroupBy g : node.getByFields()) {
            by.add(((Node) g).accept(this));
        }
        return pipe(node, b.append(by.isEmpty() ? "" : " by " + String.join(", ", by)).toString());
    }

    public String visit(SortCommand node) {
        return pipe(node, "sort " + (node.getCount() > 0 ? node.getCount() + " " : "") + orderings(node.getBy()));
    }

    public String visit(HeadCommand node) {
        IWherePredicate p = node.getPredicate();
        return pipe(node, "head " + (p == null ? node.getLimit() : "(" + p.getNode().accept(this) + ") limit=" + node.getLimit())
                + (node.getNullIsMatch().getValue() ? " null=t" : "") + (node.getKeeplast().getValue() ? " keeplast=t" : ""));
    }

    public String visit(TailCommand node) {
        return pipe(node, "tail " + node.getLimit());
    }

    public String visit(ReverseCommand node) {
        return pipe(node, "reverse");
    }

    public String visit(DedupCommand node) {
        String opts = (node.getLimit() > 1 ? node.getLimit() + " " : "") + (node.isKeepEvents() ? "keepevents=t " : "")
                + (node.isKeepEmpty() ? "keepempty=t " : "") + (node.isConsecutive() ? "consecutive=t " : "");
        IOrdering[] sortBy = node.getSortBy();
        return pipe(node, "dedup " + opts + list(node.getFields(), " ")
                + (sortBy == null || sortBy.length == 0 ? "" : " sortby " + orderings(sortBy)));
    }

    public String visit(RenameCommand node) {
        return pipe(node, "rename " + list(node.getRenames(), ", "));
    }

    public String visit(FieldsCommand node) {
        return pipe(node, ("fields " + (node.isRemoveFields() ? "- " : "") + list(node.getFields(), ", ")).trim());
    }

    public String visit(TableCommand node) {
        return pipe(node, "table " + list(node.getFields(), ", "));
    }

    /** The subsearch (sources[1]) is rendered in [ ] after the join fields. */
    public String visit(JoinCommand node) {
        String opts = (node.getJoinType() == JoinType.INNER ? "" : "type=" + node.getJoinType().name().toLowerCase(Locale.ROOT) + " ")
                + (node.getMax() != 1 ? "max=" + node.getMax() + " " : "") + (node.isUsetime() ? "usetime=t " : "")
                + (node.isEarlier() ? "" : "earlier=f ") + (node.isOverwrite() ? "" : "overwrite=f ")
                + (node.getLhsAlias().isEmpty() ? "" : "left=" + node.getLhsAlias() + " ")
                + (node.getRhsAlias().isEmpty() ? "" : "right=" + node.getRhsAlias() + " ");
        return pipe(node, ("join " + opts + list(node.getJoinClauses(), ", ")).trim());
    }

    /** Every source is a dataset: | union [ ... ] [ ... ]. */
    public String visit(UnionCommand node) {
        if (node.getSources().length < 2) {
            return pipe(node, "union");
        }
        StringBuilder b = new StringBuilder("| union");
        for (CommandNode s : node.getSources()) {
            b.append(" [").append(s.accept(this)).append("]");
        }
        return b.toString();
    }

    public String visit(FromCommand node) {
        return pipe(node, "from " + node.getDataset().getKind() + ":" + node.getDataset().getName());
    }

    public String visit(UnknownCommand node) {
        return pipe(node, (node.getCommandName() + " " + node.getArguments()).trim());
    }

    public String visit(RdInCommand node) {
        return pipe(node, "rdin " + node.getRemoteSid());
    }

    public String visit(RdOutCommand node) {
        return pipe(node, "rdout receivers=\"" + StringUtils.join(",", node.getReceivers()) + "\" partitioning="
                + node.getPartitioning() + by(node.getByFields()));
    }

    public String visit(JobPartitionerCommand node) {
        return pipe(node, "jobpartition status=" + node.getJobPartitionName() + by(node.getByFields()));
    }

    public String visit(AddInfoCommand node) {
        return pipe(node, "addinfo");
    }

    public String visit(NoOpCommand node) {
        return pipe(node, "noop");
    }

    /** The first source's pipeline, then this command, then the other sources as subsearches. */
    private String pipe(CommandNode node, String command) {
        CommandNode[] sources = node.getSources();
        StringBuilder b = new StringBuilder(sources.length == 0 ? "| " : sources[0].accept(this) + " | ").append(command);
        for (int i = 1; i < sources.length; i++) {
            b.append(" [").append(sources[i].accept(this)).append("]");
        }
        return b.toString();
    }

    private String by(FieldNode[] fields) {
        if (fields == null || fields.length == 0) {
            return "";
        }
        String[] names = new String[fields.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = fields[i].getFieldName();
        }
        return " by=" + quote(String.join(",", names));
    }

    private String orderings(IOrdering[] orderings) {
        List<String> parts = new ArrayList<String>();
        for (IOrdering o : orderings) {
            parts.add(((Node) o).accept(this));
        }
        return String.join(", ", parts);
    }

    private String list(Node[] nodes, String separator) {
        String[] parts = new String[nodes.length];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = nodes[i].accept(this);
        }
        return String.join(separator, parts);
    }

    // ---- expressions ----

    public String visit(FieldNode node) {
        String name = node.getFieldName();
        if (StringUtils.isQuoteNeeded(name) && !name.startsWith("'")) {
            name = "'" + name + "'";
        }
        return node.getSource() == null ? name : node.getSource().getNode().accept(this) + "." + name;
    }

    public String visit(StringNode node) {
        return quote(node.getValue());
    }

    public String visit(NumberNode node) {
        return node.getValue().toString();
    }

    public String visit(BooleanNode node) {
        return Boolean.toString(node.getValue());
    }

    /** Operators infix (NOT and unary minus prefix), other functions as name(arg, ...). */
    public String visit(FunctionNode node) {
        String name = node.getFunctionName();
        Node[] args = node.getArguments();
        if (!OPERATORS.contains(name)) {
            return name + "(" + list(args, ", ") + ")";
        }
        if (args.length == 1) {
            return (name.equals("NOT") ? "NOT " : name) + operand(args[0]);
        }
        String[] parts = new String[args.length];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = operand(args[i]);
        }
        return String.join(" " + name + " ", parts);
    }

    public String visit(ComparisonNode node) {
        return operand(node.getLhs()) + " " + node.getOperator().toSplOperator() + " " + operand(node.getRhs());
    }

    public String visit(AndNode node) {
        String[] parts = new String[node.getPredicates().length];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = operand(node.getPredicates()[i].getNode());
        }
        return String.join(" AND ", parts);
    }

    /** Operands that are themselves operations go in parentheses. */
    private String operand(Node node) {
        String s = node.accept(this);
        boolean operation = node instanceof ComparisonNode || node instanceof AndNode
                || node instanceof FunctionNode && OPERATORS.contains(((FunctionNode) node).getFunctionName());
        return operation ? "(" + s + ")" : s;
    }

    public String visit(AssignmentNode node) {
        return new FieldNode(node.getFieldName()).accept(this) + "=" + node.getExpression().accept(this);
    }

    public String visit(AggregateNode node) {
        String field = node.getField() == null ? null : node.getField().accept(this);
        String text;
        if (node.getEvalFunc() != null) {
            text = node.getFunction() + "(eval(" + node.getEvalFunc().accept(this) + "))";
        } else if (node instanceof PercentageAggregateNode) {
            text = ((PercentageAggregateNode) node).getFunctionText() + "(" + field + ")";
        } else if (node instanceof SparklineAggregateNode) {
            SparklineAggregateNode s = (SparklineAggregateNode) node;
            text = "sparkline(" + s.getSparklineAggregateFunction() + (field == null ? "" : "(" + field + ")")
                    + (s.getTimeSpan().isEmpty() ? "" : "," + s.getTimeSpan()) + ")";
        } else {
            text = node.getFunction() + (field == null ? "" : "(" + field + ")");
        }
        return node.hasDefaultAsName() ? text : text + " AS " + new FieldNode(node.getAsName()).accept(this);
    }

    public String visit(SortNode node) {
        String field = node.getField().accept(this);
        if (node.getFieldType() != FieldType.AUTO) {
            field = node.getFieldType().name().toLowerCase(Locale.ROOT) + "(" + field + ")";
        }
        return (node.getSortOrder() == SortOrder.DESC ? "-" : "") + field;
    }

    public String visit(JoinNode node) {
        return node.getLeftSide().accept(this);
    }

    public String visit(RenameNode node) {
        return node.getField().accept(this) + " AS " + node.getNewField().accept(this);
    }

    // ---- search predicates ----

    public String visit(SearchComparisonNode node) {
        String lhs = quoteIf(node.getLhs().accept(this), node.is_lhs_quoted());
        String rhs = node.getRhs() instanceof StringNode ? ((StringNode) node.getRhs()).getValue() : node.getRhs().accept(this);
        rhs = quoteIf(rhs, node.is_rhs_quoted());
        if (node.getModifier() == SearchModifier.CASE || node.getModifier() == SearchModifier.TERM) {
            rhs = node.getModifier().name() + "(" + rhs + ")";
        }
        String op = node.getOperator() == Operator.EQUAL_EQUAL ? Operator.EQUAL.toSplOperator() : node.getOperator().toSplOperator();
        return (node.is_negated() ? "NOT " : "") + lhs + op + rhs;
    }

    public String visit(SearchQuotableNode node) {
        return (node.is_negated() ? "NOT " : "") + quoteIf(node.getValue(), node.isQuoted());
    }

    public String visit(SearchAndNode node) {
        return group(node, " ");
    }

    public String visit(SearchOrNode node) {
        return group(node, " OR ");
    }

    private String group(SearchFunctionNode node, String separator) {
        String s = String.join(separator, asSplArray(node.getArguments(), true));
        return node.is_negated() ? "NOT (" + s + ")" : s;
    }

    /** Each argument's text; with nested true, nested AND/OR groups come back in parentheses. */
    protected String[] asSplArray(List<SearchNode> arguments, boolean nested) {
        String[] parts = new String[arguments.size()];
        for (int i = 0; i < parts.length; i++) {
            SearchNode a = arguments.get(i);
            parts[i] = a.accept(this);
            if (nested && a instanceof SearchFunctionNode) {
                parts[i] = "(" + parts[i] + ")";
            }
        }
        return parts;
    }

    private static String quoteIf(String s, boolean quote) {
        boolean preQuoted = s.length() > 1 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"';
        return quote && !preQuoted ? "\"" + s + "\"" : s;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
