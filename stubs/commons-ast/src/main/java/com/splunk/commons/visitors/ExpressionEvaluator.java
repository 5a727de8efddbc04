// Stand-in for the syntax-tree library: evaluates an eval or where expression against the fields of one row.
package com.splunk.commons.visitors;

import com.splunk.commons.Row;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.expressions.AndNode;
import com.splunk.commons.ast.nodes.expressions.AssignmentNode;
import com.splunk.commons.ast.nodes.expressions.BooleanNode;
import com.splunk.commons.ast.nodes.expressions.ComparisonNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.ast.nodes.expressions.NumberNode;
import com.splunk.commons.ast.nodes.expressions.Operator;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.ast.nodes.search.SearchAndNode;
import com.splunk.commons.ast.nodes.search.SearchComparisonNode;
import com.splunk.commons.ast.nodes.search.SearchFunctionNode;
import com.splunk.commons.ast.nodes.search.SearchModifier;
import com.splunk.commons.ast.nodes.search.SearchNode;
import com.splunk.commons.ast.nodes.search.SearchOrNode;
import com.splunk.commons.ast.nodes.search.SearchQuotableNode;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Values are String, Long, Double, Boolean or String[] (multivalue); a missing field is null. Null
 * propagates through operators and functions; a predicate that ends up null gives nullIsMatch.
 */
public class ExpressionEvaluator implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final List<String> PREDICATES = Arrays.asList("AND", "OR", "XOR", "NOT", "like", "match", "cidrmatch", "searchmatch");
    private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");
    private static final Pattern MV = Pattern.compile("\\$((?:[^$]|\\$\\$)*)\\$;?");
    private static final Pattern SEARCH_TOKEN = Pattern.compile("[()]|(?:[^\\s()\"]|\"[^\"]*\")+");
    private static final Pattern SEARCH_CMP = Pattern.compile("([^=!<>\"]+|\"[^\"]*\")(!=|<=|>=|==|=|<|>)(.*)");
    private static final Pattern MODIFIER = Pattern.compile("(CASE|TERM)\\((.*)\\)");

    public Object evaluate(Node expr, Row row) {
        return evaluate(expr, row, false);
    }

    public Object evaluate(Node expr, Row row, boolean nullIsMatch) {
        Object v = expr.accept(new Evaluator(row));
        boolean predicate = expr instanceof ComparisonNode || expr instanceof AndNode || expr instanceof SearchNode
                || expr instanceof FunctionNode && PREDICATES.contains(((FunctionNode) expr).getFunctionName());
        return v == null && predicate ? Boolean.valueOf(nullIsMatch) : v;
    }

    private static final class Evaluator extends NodeVisitor<Object> {
        private final Row row;

        Evaluator(Row row) {
            this.row = row;
        }

        public Object visit(Node node) {
            throw new UnsupportedOperationException("Cannot evaluate " + node.getClass().getSimpleName());
        }

        public Object visit(CommandNode node) {
            return visit((Node) node);
        }

        public Object visit(StringNode node) {
            return node.getValue();
        }

        public Object visit(NumberNode node) {
            return node.getValue();
        }

        public Object visit(BooleanNode node) {
            return node.getValue();
        }

        public Object visit(AssignmentNode node) {
            return node.getExpression().accept(this);
        }

        public Object visit(FieldNode node) {
            String name = node.getFieldName();
            if (node.getSource() != null) {
                Node src = node.getSource().getNode();
                String qualified = (src instanceof FieldNode ? ((FieldNode) src).getFieldName() : src.toString()) + "." + name;
                if (row.get(qualified) != null || row.get("__mv_" + qualified) != null) {
                    name = qualified;
                }
            }
            Object mv = row.get("__mv_" + name);
            if (mv != null) {
                List<String> vals = new ArrayList<String>();
                for (Matcher m = MV.matcher(mv.toString()); m.find();) {
                    vals.add(m.group(1).replace("$$", "$"));
                }
                if (!vals.isEmpty()) {
                    return vals.toArray(new String[0]);
                }
            }
            return row.get(name);
        }

        public Object visit(ComparisonNode node) {
            return compare(node.getOperator(), node.getLhs().accept(this), node.getRhs().accept(this));
        }

        public Object visit(AndNode node) {
            Node[] args = new Node[node.getPredicates().length];
            for (int i = 0; i < args.length; i++) {
                args[i] = node.getPredicates()[i].getNode();
            }
            return andOr(args, false);
        }

        public Object visit(FunctionNode node) {
            String f = node.getFunctionName();
            Node[] a = node.getArguments();
            switch (f) {
                case "AND": return andOr(a, false);
                case "OR": return andOr(a, true);
                case "NOT": {
                    Boolean b = bool(arg(a, 0));
                    return b == null ? null : !b;
                }
                case "XOR": {
                    boolean r = false;
                    for (Node n : a) {
                        Boolean b = bool(n.accept(this));
                        if (b == null) {
                            return null;
                        }
                        r ^= b;
                    }
                    return r;
                }
                case "if": {
                    Boolean c = bool(arg(a, 0));
                    return c != null && c ? arg(a, 1) : arg(a, 2);
                }
                case "case":
                    for (int i = 0; i + 1 < a.length; i += 2) {
                        Boolean c = bool(arg(a, i));
                        if (c != null && c) {
                            return arg(a, i + 1);
                        }
                    }
                    return null;
                case "coalesce":
                    for (Node n : a) {
                        Object v = n.accept(this);
                        if (v != null) {
                            return v;
                        }
                    }
                    return null;
                default:
            }
            Object[] v = new Object[a.length];
            for (int i = 0; i < a.length; i++) {
                v[i] = a[i].accept(this);
            }
            switch (f) {
                case "-":
                    if (v.length == 1) {
                        return arith("-", 0L, v[0]);
                    }
                    // fall through
                case "+": case "*": case "/": case "%":
                    return arith(f, v[0], v[1]);
                case ".":
                    return v[0] == null || v[1] == null ? null : str(v[0]) + str(v[1]);
                case "len":
                    return v[0] == null ? null : (Object) (long) str(v[0]).length();
                case "lower": case "upper": case "urldecode":
                    return eachValue(f, v[0]);
                case "substr":
                    return substr(v);
                case "like":
                    return v[0] == null || v[1] == null ? null : any(v[0], s -> likeRegex(str(v[1])).matcher(s).matches());
                case "match":
                    return v[0] == null || v[1] == null ? null : any(v[0], s -> Pattern.compile(str(v[1])).matcher(s).find());
                case "cidrmatch":
                    return v[0] == null || v[1] == null ? null : any(v[1], s -> cidr(str(v[0]), s));
                case "searchmatch":
                    return v[0] == null ? null : parseSearch(str(v[0])).accept(this);
                case "nullif":
                    return Boolean.TRUE.equals(compare(Operator.EQUAL, v[0], v[1])) ? null : v[0];
                case "round":
                    return round(v);
                case "split":
                    return v[0] == null || v[1] == null ? null : split(str(v[0]), str(v[1]));
                default:
                    throw new UnsupportedOperationException(String.format("Function '%s' is not supported.", f));
            }
        }

        public Object visit(SearchQuotableNode node) {
            boolean cs = false;
            String value = node.getValue();
            Matcher m = MODIFIER.matcher(value);
            if (m.matches()) {
                cs = m.group(1).equals("CASE");
                value = unquote(m.group(2));
            }
            Object raw = row.get("_raw");
            boolean found = false;
            if (raw != null) {
                String p = "(?<!\\w)" + wildRegex(value, "\\S*") + "(?!\\w)";
                found = Pattern.compile(p, cs ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(raw.toString()).find();
            } else {
                for (Map.Entry<String, Object> e : row.getDataMap().entrySet()) {
                    found |= e.getValue() != null && wild(value, str(e.getValue()), cs);
                }
            }
            return found != node.is_negated();
        }

        public Object visit(SearchComparisonNode node) {
            Object lhs = node.getLhs().accept(this);
            Object raw = row.get("_raw");
            if (lhs == null && raw != null) {
                // a field not in the row is looked for as field=value in the raw text
                Matcher kv = Pattern.compile("(?<![\\w.])" + Pattern.quote(node.getLhs().getFieldName()) + "=(\"([^\"]*)\"|[^\\s,;\"]*)")
                        .matcher(raw.toString());
                lhs = kv.find() ? (kv.group(2) != null ? kv.group(2) : kv.group(1)) : null;
            }
            Object rhs = node.getRhs() instanceof StringNode ? ((StringNode) node.getRhs()).getValue() : node.getRhs().accept(this);
            boolean r;
            if (lhs == null || rhs == null) {
                r = false;
            } else if (node.getOperator() == Operator.EQUAL || node.getOperator() == Operator.EQUAL_EQUAL
                    || node.getOperator() == Operator.NOT_EQUAL) {
                boolean cs = node.getModifier() == SearchModifier.CASE;
                boolean eq = any(lhs, s -> wild(str(rhs), s, cs));
                r = node.getOperator() == Operator.NOT_EQUAL ? !eq : eq;
            } else {
                r = Boolean.TRUE.equals(compare(node.getOperator(), lhs, rhs));
            }
            return r != node.is_negated();
        }

        public Object visit(SearchFunctionNode node) {
            boolean or = node instanceof SearchOrNode;
            boolean r = !or;
            for (SearchNode n : node.getArguments()) {
                if ((Boolean) n.accept(this) == or) {
                    r = or;
                    break;
                }
            }
            return r != node.is_negated();
        }

        private Object arg(Node[] a, int i) {
            return i < a.length ? a[i].accept(this) : null;
        }

        /** Three-valued AND/OR: a deciding value wins, otherwise any null gives null. */
        private Boolean andOr(Node[] a, boolean or) {
            boolean sawNull = false;
            for (Node n : a) {
                Boolean b = bool(n.accept(this));
                if (b == null) {
                    sawNull = true;
                } else if (b == or) {
                    return or;
                }
            }
            return sawNull ? null : !or;
        }
    }

    private interface Test {
        boolean test(String s);
    }

    /** A multivalue matches when any of its values does. */
    private static boolean any(Object v, Test t) {
        if (v instanceof String[]) {
            for (String s : (String[]) v) {
                if (t.test(s)) {
                    return true;
                }
            }
            return false;
        }
        return t.test(str(v));
    }

    private static Boolean compare(Operator op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof String[] || b instanceof String[]) {
            for (Object x : a instanceof String[] ? (String[]) a : new Object[]{a}) {
                for (Object y : b instanceof String[] ? (String[]) b : new Object[]{b}) {
                    if (compare(op, x, y)) {
                        return true;
                    }
                }
            }
            return false;
        }
        Number x = num(a), y = num(b);
        int c;
        if (x != null && y != null) {
            c = integral(x) && integral(y) ? Long.compare(x.longValue(), y.longValue())
                    : x.doubleValue() < y.doubleValue() ? -1 : x.doubleValue() > y.doubleValue() ? 1 : 0;
        } else {
            c = str(a).compareTo(str(b));
        }
        switch (op) {
            case NOT_EQUAL: return c != 0;
            case GREATER_THAN: return c > 0;
            case GREATER_THAN_OR_EQUAL: return c >= 0;
            case LESS_THAN: return c < 0;
            case LESS_THAN_OR_EQUAL: return c <= 0;
            default: return c == 0;
        }
    }

    private static Object arith(String op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        Number x = num(a), y = num(b);
        if (x == null || y == null) {
            return op.equals("+") ? str(a) + str(b) : null;
        }
        boolean ints = integral(x) && integral(y);
        long l = x.longValue(), m = y.longValue();
        double d = x.doubleValue(), e = y.doubleValue();
        switch (op) {
            case "+": return ints ? (Object) (l + m) : norm(d + e);
            case "-": return ints ? (Object) (l - m) : norm(d - e);
            case "*": return ints ? (Object) (l * m) : norm(d * e);
            case "/": return e == 0 ? null : ints && l % m == 0 ? (Object) (l / m) : norm(d / e);
            default: return e == 0 ? null : ints ? (Object) (l % m) : norm(d % e);
        }
    }

    /** Rounds away binary noise (15 significant digits); a whole result becomes a Long. */
    private static Object norm(double d) {
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            return null;
        }
        double r = new BigDecimal(d).round(new MathContext(15)).doubleValue();
        return r == Math.rint(r) && Math.abs(r) < 1e15 ? (Object) (long) r : (Object) r;
    }

    private static boolean integral(Number n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }

    private static Number num(Object v) {
        if (v instanceof Number) {
            return (Number) v;
        }
        if (!(v instanceof String) || !NUMBER.matcher(((String) v).trim()).matches()) {
            return null;
        }
        String s = ((String) v).trim();
        try {
            return s.matches("[+-]?\\d{1,18}") ? (Number) Long.parseLong(s) : (Number) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Boolean bool(Object v) {
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return Boolean.parseBoolean(str(v));
    }

    private static String str(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof String[]) {
            return String.join(",", (String[]) v);
        }
        if (v instanceof Double && ((Double) v) == Math.rint((Double) v) && Math.abs((Double) v) < 1e15) {
            return Long.toString(((Double) v).longValue());
        }
        return v.toString();
    }

    private static Object eachValue(String f, Object v) {
        if (v instanceof String[]) {
            String[] in = (String[]) v, out = new String[in.length];
            for (int i = 0; i < in.length; i++) {
                out[i] = (String) eachValue(f, in[i]);
            }
            return out;
        }
        String s = str(v);
        if (s == null) {
            return null;
        }
        if (f.equals("lower")) {
            return s.toLowerCase();
        } else if (f.equals("upper")) {
            return s.toUpperCase();
        }
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return s;
        }
    }

    /** substr(s, start[, length]): start counts from 1, or from the end when negative. */
    private static Object substr(Object[] v) {
        String s = str(v[0]);
        Number start = v.length > 1 ? num(v[1]) : null;
        if (s == null || start == null) {
            return null;
        }
        int n = s.length();
        long b = start.longValue() > 0 ? start.longValue() - 1 : start.longValue() < 0 ? n + start.longValue() : 0;
        b = Math.max(0, Math.min(n, b));
        Number len = v.length > 2 ? num(v[2]) : null;
        long e = len == null ? n : Math.max(b, Math.min(n, b + len.longValue()));
        return s.substring((int) b, (int) e);
    }

    private static Object round(Object[] v) {
        Number x = num(v[0]);
        Number digits = v.length > 1 ? num(v[1]) : Long.valueOf(0);
        if (x == null || digits == null) {
            return null;
        }
        BigDecimal r = new BigDecimal(x.toString()).setScale(digits.intValue(), RoundingMode.HALF_UP);
        return digits.intValue() <= 0 ? (Object) r.longValue() : (Object) r.doubleValue();
    }

    private static String[] split(String s, String delim) {
        if (delim.isEmpty()) {
            String[] chars = new String[s.length()];
            for (int i = 0; i < chars.length; i++) {
                chars[i] = s.substring(i, i + 1);
            }
            return chars;
        }
        return s.split(Pattern.quote(delim), -1);
    }

    /** like(): % matches any text, _ one character. */
    private static Pattern likeRegex(String p) {
        StringBuilder sb = new StringBuilder();
        for (char c : p.toCharArray()) {
            sb.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(sb.toString(), Pattern.DOTALL);
    }

    private static String wildRegex(String p, String star) {
        String[] parts = p.split("\\*", -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            sb.append(i > 0 ? star : "").append(parts[i].isEmpty() ? "" : Pattern.quote(parts[i]));
        }
        return sb.toString();
    }

    /** Whole-value match with * wildcards, as search terms match field values. */
    private static boolean wild(String p, String s, boolean caseSensitive) {
        return Pattern.compile(wildRegex(p, ".*"), Pattern.DOTALL | (caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE))
                .matcher(s).matches();
    }

    private static boolean cidr(String cidr, String ip) {
        String[] p = cidr.trim().split("/", 2);
        byte[] net = address(p[0]), a = address(ip);
        if (net == null || a == null || net.length != a.length) {
            return false;
        }
        int bits;
        try {
            bits = p.length > 1 ? Integer.parseInt(p[1].trim()) : net.length * 8;
        } catch (NumberFormatException e) {
            return false;
        }
        for (int i = 0; i < bits && i < net.length * 8; i++) {
            int mask = 0x80 >> (i % 8);
            if ((net[i / 8] & mask) != (a[i / 8] & mask)) {
                return false;
            }
        }
        return true;
    }

    /** Literal addresses only, so no name lookup is ever made. */
    private static byte[] address(String s) {
        s = s.trim();
        if (!s.matches("\\d{1,3}(\\.\\d{1,3}){3}") && !(s.contains(":") && s.matches("[0-9a-fA-F.:]+"))) {
            return null;
        }
        try {
            return InetAddress.getByName(s).getAddress();
        } catch (Exception e) {
            return null;
        }
    }

    private static String unquote(String s) {
        return s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    /** Parses searchmatch() text: terms and field<op>value, NOT, OR (binding tighter than AND), parentheses. */
    private static SearchNode parseSearch(String text) {
        List<String> tokens = new ArrayList<String>();
        for (Matcher m = SEARCH_TOKEN.matcher(text); m.find();) {
            tokens.add(m.group());
        }
        int[] pos = {0};
        return searchAnd(tokens, pos);
    }

    private static SearchNode searchAnd(List<String> t, int[] pos) {
        List<SearchNode> args = new ArrayList<SearchNode>();
        while (pos[0] < t.size() && !t.get(pos[0]).equals(")")) {
            if (t.get(pos[0]).equals("AND")) {
                pos[0]++;
                continue;
            }
            List<SearchNode> or = new ArrayList<SearchNode>();
            or.add(searchUnary(t, pos));
            while (pos[0] + 1 < t.size() && t.get(pos[0]).equals("OR")) {
                pos[0]++;
                or.add(searchUnary(t, pos));
            }
            args.add(or.size() == 1 ? or.get(0) : new SearchOrNode(or, false));
        }
        return new SearchAndNode(args, false);
    }

    private static SearchNode searchUnary(List<String> t, int[] pos) {
        String tok = t.get(pos[0]++);
        if (tok.equals("NOT") && pos[0] < t.size()) {
            return new SearchAndNode(Collections.singletonList(searchUnary(t, pos)), true);
        }
        if (tok.equals("(")) {
            SearchNode group = searchAnd(t, pos);
            pos[0]++;
            return group;
        }
        Matcher m = SEARCH_CMP.matcher(tok);
        if (!tok.startsWith("\"") && m.matches()) {
            String op = m.group(2).equals("=") ? "==" : m.group(2);
            String value = m.group(3);
            SearchModifier mod = SearchModifier.NONE;
            Matcher mm = MODIFIER.matcher(value);
            if (mm.matches()) {
                mod = SearchModifier.valueOf(mm.group(1));
                value = mm.group(2);
            }
            return new SearchComparisonNode(new FieldNode(unquote(m.group(1))), Operator.fromSpl(op), new StringNode(unquote(value)),
                    mod, false, m.group(1).startsWith("\""), value.startsWith("\""), false);
        }
        return new SearchQuotableNode(unquote(tok), tok.startsWith("\""), false);
    }
}
