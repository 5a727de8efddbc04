// Stand-in for the syntax-tree library: reads a search's syntax tree from the JSON form described in
// stubs/commons-ast/README.md (a command object holds its input commands under "sources").
package com.splunk.commons.ast;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandProperties;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.IOrdering;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.NodeHolder;
import com.splunk.commons.ast.nodes.commands.AddInfoCommand;
import com.splunk.commons.ast.nodes.commands.DedupCommand;
import com.splunk.commons.ast.nodes.commands.EvalCommand;
import com.splunk.commons.ast.nodes.commands.FieldProperties;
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
import com.splunk.commons.ast.nodes.expressions.AggregateFunction;
import com.splunk.commons.ast.nodes.expressions.AggregateNode;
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
import com.splunk.commons.search.HostPort;
import com.splunk.commons.util.RDPartition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonParser {
    private static final List<String> INDEXED = Arrays.asList("index", "host", "source", "sourcetype", "splunk_server",
            "splunk_server_group", "_time", "earliest", "latest");
    private static final Pattern PERCENTILE = Pattern.compile("(perc|p|exactperc|upperperc)(\\d+(?:\\.\\d+)?)");

    private final boolean unwrap;
    private final boolean strict;

    /**
     * unwrap: the object may be a whole search/ast answer, {"ast": command}. strict: a command name
     * this parser does not know is an error instead of an UnknownCommand.
     */
    public JsonParser(boolean unwrap, boolean strict) {
        this.unwrap = unwrap;
        this.strict = strict;
    }

    /** The root command; IllegalArgumentException (or a JSONException) when the JSON is not a tree. */
    public Node parse(JSONObject json) {
        if (unwrap && !json.has("command") && json.has("ast")) {
            json = json.getJSONObject("ast");
        }
        return command(json);
    }

    private CommandNode command(JSONObject j) {
        String name = j.getString("command").trim().toLowerCase(Locale.ROOT);
        JSONArray sourceArray = j.optJSONArray("sources");
        CommandNode[] sources = new CommandNode[sourceArray == null ? 0 : sourceArray.length()];
        for (int i = 0; i < sources.length; i++) {
            sources[i] = command(sourceArray.getJSONObject(i));
        }
        CommandNode node = command(name, j, sources);
        FieldProperties[] fp = null;
        JSONArray fpArray = j.optJSONArray("fieldProperties");
        if (fpArray != null) {
            fp = new FieldProperties[fpArray.length()];
            for (int i = 0; i < fp.length; i++) {
                JSONObject f = fpArray.getJSONObject(i);
                fp[i] = new FieldProperties(f.getString("name"), f.optBoolean("referenced", true));
            }
        }
        if (j.has("type") || fp != null) {
            CommandType type = j.has("type") ? CommandType.valueOf(j.getString("type").toUpperCase(Locale.ROOT)) : node.getCommandType();
            node.setCommandProperties(new CommandProperties(type, fp));
        }
        return node;
    }

    private CommandNode command(String name, JSONObject j, CommandNode[] sources) {
        switch (name) {
            case "search":
                return new SearchCommand(one(name, sources), j.has("search") ? new NodeHolder(group(search(j.get("search")))) : null);
            case "where":
                return new WhereCommand(one(name, sources), predicate(expr(j.get("expr"))));
            case "eval": {
                JSONArray a = j.getJSONArray("assignments");
                AssignmentNode[] assignments = new AssignmentNode[a.length()];
                for (int i = 0; i < assignments.length; i++) {
                    JSONObject o = a.getJSONObject(i);
                    assignments[i] = new AssignmentNode(o.getString("field"), expr(o.get("expr")), o.optInt("bracketIndex", -1));
                }
                return new EvalCommand(one(name, sources), assignments);
            }
            case "stats": {
                JSONArray a = j.getJSONArray("aggregates");
                List<AggregateNode> aggregates = new ArrayList<AggregateNode>();
                for (int i = 0; i < a.length(); i++) {
                    aggregates.add(aggregate(a.getJSONObject(i)));
                }
                List<IGroupBy> by = new ArrayList<IGroupBy>(Arrays.asList(fields(j.optJSONArray("by"))));
                return new StatsCommand(one(name, sources), aggregates, by, j.optInt("partitions", 1), j.optBoolean("allnum"),
                        j.optString("delim", " "), j.optBoolean("prestats"), null, j.optBoolean("precomputed"));
            }
            case "sort":
                return new SortCommand(one(name, sources), orderings(j.optJSONArray("by")), j.optInt("count", 0));
            case "head":
                return new HeadCommand(one(name, sources), j.optLong("limit", 10), j.has("expr") ? predicate(expr(j.get("expr"))) : null,
                        j.optBoolean("null"), j.optBoolean("keeplast"));
            case "tail":
                return new TailCommand(one(name, sources), j.optLong("limit", 10));
            case "reverse":
                return new ReverseCommand(one(name, sources));
            case "dedup":
                return new DedupCommand(one(name, sources), fields(j.getJSONArray("fields")), j.optInt("limit", 1),
                        j.optBoolean("keepevents"), j.optBoolean("keepempty"), j.optBoolean("consecutive"),
                        j.has("sortby") ? orderings(j.getJSONArray("sortby")) : null);
            case "join": {
                if (sources.length != 2) {
                    throw new IllegalArgumentException("join needs two sources, the search and the subsearch");
                }
                JSONArray f = j.optJSONArray("fields");
                JoinNode[] clauses = new JoinNode[f == null ? 0 : f.length()];
                for (int i = 0; i < clauses.length; i++) {
                    clauses[i] = new JoinNode(f.getString(i));
                }
                return new JoinCommand(sources[0], sources[1], clauses,
                        JoinType.valueOf(j.optString("jointype", "inner").toUpperCase(Locale.ROOT)), j.optInt("max", 1),
                        j.optBoolean("usetime"), j.optBoolean("earlier", true), j.optBoolean("overwrite", true),
                        j.optString("left", ""), j.optString("right", ""));
            }
            case "union":
                return new UnionCommand(sources, orderings(j.optJSONArray("sortby")), j.optBoolean("sort"), j.optBoolean("cursored"),
                        j.optBoolean("coalesce"), j.optBoolean("repartition"), j.optBoolean("custom"));
            case "rename": {
                JSONArray a = j.getJSONArray("renames");
                RenameNode[] renames = new RenameNode[a.length()];
                for (int i = 0; i < renames.length; i++) {
                    JSONObject o = a.getJSONObject(i);
                    renames[i] = new RenameNode(new FieldNode(o.getString("field")), new FieldNode(o.getString("as")));
                }
                return new RenameCommand(one(name, sources), renames);
            }
            case "fields":
                return new FieldsCommand(one(name, sources), fields(j.getJSONArray("fields")), j.optBoolean("remove"),
                        j.optBoolean("keepColumnOrder"));
            case "table":
                return new TableCommand(one(name, sources), fields(j.getJSONArray("fields")));
            case "from": {
                String[] d = j.getString("dataset").split(":", 2);
                if (d.length != 2 || sources.length != 0) {
                    throw new IllegalArgumentException("from needs a dataset kind:name and no source");
                }
                return new FromCommand(d[0], d[1]);
            }
            case "rdin":
                return new RdInCommand(j.getString("sid"), true);
            case "rdout": {
                JSONArray r = j.optJSONArray("receivers");
                HostPort[] receivers = new HostPort[r == null ? 0 : r.length()];
                for (int i = 0; i < receivers.length; i++) {
                    String[] hp = r.getString(i).split(":");
                    receivers[i] = new HostPort(hp[0], Integer.parseInt(hp[1]));
                }
                return new RdOutCommand(one(name, sources), receivers, fields(j.optJSONArray("by")),
                        RDPartition.valueOf(j.optString("partitioning", "VirtualPartitioning")));
            }
            case "jobpartition":
                return new JobPartitionerCommand(one(name, sources), j.getString("status"),
                        j.has("by") ? fields(j.getJSONArray("by")) : null);
            case "noop":
                return new NoOpCommand(one(name, sources));
            case "addinfo":
                return new AddInfoCommand(one(name, sources));
            default:
                if (strict) {
                    throw new IllegalArgumentException("Unknown command: " + name);
                }
                return new UnknownCommand(name, CommandType.UNKNOWN, j.optString("args", ""), sources);
        }
    }

    private static CommandNode one(String name, CommandNode[] sources) {
        if (sources.length > 1) {
            throw new IllegalArgumentException(name + " takes one source, not " + sources.length);
        }
        return sources.length == 0 ? null : sources[0];
    }

    private static FieldNode[] fields(JSONArray a) {
        FieldNode[] fields = new FieldNode[a == null ? 0 : a.length()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new FieldNode(a.getString(i));
        }
        return fields;
    }

    /** "x" or "+x" ascending, "-x" descending; str(x), num(x), ip(x), auto(x) choose the comparison. */
    private static IOrdering[] orderings(JSONArray a) {
        IOrdering[] orderings = new IOrdering[a == null ? 0 : a.length()];
        for (int i = 0; i < orderings.length; i++) {
            String s = a.getString(i).trim();
            SortOrder order = s.startsWith("-") ? SortOrder.DESC : SortOrder.ASC;
            s = s.startsWith("-") || s.startsWith("+") ? s.substring(1).trim() : s;
            FieldType type = FieldType.AUTO;
            Matcher m = Pattern.compile("(auto|str|num|ip)\\((.*)\\)").matcher(s);
            if (m.matches()) {
                type = FieldType.valueOf(m.group(1).toUpperCase(Locale.ROOT));
                s = m.group(2).trim();
            }
            orderings[i] = new SortNode(new FieldNode(s), order, type);
        }
        return orderings;
    }

    private static AggregateNode aggregate(JSONObject o) {
        String function = o.getString("function").toLowerCase(Locale.ROOT);
        FieldNode field = o.has("field") ? new FieldNode(o.getString("field")) : null;
        String as = o.optString("as", null);
        Matcher m = PERCENTILE.matcher(function);
        if (m.matches()) {
            return new PercentageAggregateNode(AggregateFunction.fromName(m.group(1)), field, as, Double.parseDouble(m.group(2)));
        }
        if (function.equals("sparkline")) {
            return new SparklineAggregateNode(AggregateFunction.fromName(o.optString("sparklineFunction", "count")), field,
                    o.optString("span", ""), as);
        }
        return new AggregateNode(AggregateFunction.fromName(function), field, as, o.has("expr") ? expr(o.get("expr")) : null);
    }

    private static IWherePredicate predicate(Node node) {
        return node instanceof IWherePredicate ? (IWherePredicate) node : new NodeHolder(node);
    }

    /** An eval expression: {"field"}, {"string"}, {"number"}, {"bool"}, {"call","args"}, {"compare","lhs","rhs"}. */
    private static Node expr(Object value) {
        if (value instanceof Number) {
            return number((Number) value);
        }
        if (value instanceof Boolean) {
            return new BooleanNode((Boolean) value);
        }
        JSONObject o = (JSONObject) value;
        if (o.has("field")) {
            return new FieldNode(o.getString("field"), o.has("source") ? new NodeHolder(expr(o.get("source"))) : null);
        } else if (o.has("string")) {
            return new StringNode(o.getString("string"));
        } else if (o.has("number")) {
            return number((Number) o.get("number"));
        } else if (o.has("bool")) {
            return new BooleanNode(o.getBoolean("bool"));
        } else if (o.has("call")) {
            JSONArray a = o.optJSONArray("args");
            Node[] args = new Node[a == null ? 0 : a.length()];
            for (int i = 0; i < args.length; i++) {
                args[i] = expr(a.get(i));
            }
            return new FunctionNode(o.getString("call"), args);
        } else if (o.has("compare")) {
            return new ComparisonNode(Operator.fromSpl(o.getString("compare")), expr(o.get("lhs")), expr(o.get("rhs")));
        }
        throw new IllegalArgumentException("Not an expression: " + o);
    }

    private static NumberNode number(Number n) {
        return new NumberNode(n instanceof Integer || n instanceof Long ? (Number) n.longValue() : (Number) n.doubleValue());
    }

    /** The root of a search predicate is always a group (one of a single element if need be). */
    private static SearchNode group(SearchNode node) {
        return node instanceof SearchFunctionNode ? node : new SearchAndNode(new ArrayList<SearchNode>(Arrays.asList(node)), false);
    }

    /** A search predicate: "term", {"term"}, {"field","value","op"}, {"and": [...]}, {"or": [...]}. */
    private static SearchNode search(Object value) {
        if (value instanceof String) {
            return new SearchQuotableNode((String) value, needsQuotes((String) value), false);
        }
        JSONObject o = (JSONObject) value;
        boolean not = o.optBoolean("not");
        if (o.has("and") || o.has("or")) {
            JSONArray a = o.has("and") ? o.getJSONArray("and") : o.getJSONArray("or");
            List<SearchNode> args = new ArrayList<SearchNode>();
            for (int i = 0; i < a.length(); i++) {
                args.add(search(a.get(i)));
            }
            return o.has("and") ? new SearchAndNode(args, not) : new SearchOrNode(args, not);
        } else if (o.has("term")) {
            String term = o.get("term").toString();
            return new SearchQuotableNode(term, o.optBoolean("quoted", needsQuotes(term)), not);
        } else if (o.has("field")) {
            String field = o.getString("field");
            String v = o.get("value").toString();
            String op = o.optString("op", "=");
            return new SearchComparisonNode(new FieldNode(field), op.equals("=") ? Operator.EQUAL_EQUAL : Operator.fromSpl(op),
                    new StringNode(v), SearchModifier.valueOf(o.optString("modifier", "NONE").toUpperCase(Locale.ROOT)),
                    o.optBoolean("indexed", INDEXED.contains(field)), o.optBoolean("lhsQuoted"),
                    o.optBoolean("quoted", needsQuotes(v)), not);
        }
        throw new IllegalArgumentException("Not a search term: " + o);
    }

    private static boolean needsQuotes(String s) {
        return s.isEmpty() || s.matches(".*[\\s\"()\\[\\]|=<>!,].*");
    }
}
