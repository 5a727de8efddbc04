/*
 * Walks a command tree and the expressions inside it, and throws UnsupportedOperationException at
 * the first function not in the whitelist, at a head with an eval predicate, or at an assignment
 * with a bracket index. The generic command visit checks only the sources. The where, eval and
 * head visits check their own expressions and then their single source. Function arguments,
 * comparison sides, assignment expressions and field sources are visited recursively, so a nested
 * unsupported function is also caught.
 */
package com.splunk.df.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.EvalCommand;
import com.splunk.commons.ast.nodes.commands.HeadCommand;
import com.splunk.commons.ast.nodes.commands.WhereCommand;
import com.splunk.commons.ast.nodes.expressions.AssignmentNode;
import com.splunk.commons.ast.nodes.expressions.ComparisonNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class FunctionValidationVisitor extends NodeVisitor<Object> {
    static final Logger logger = Logger.getLogger(FunctionValidationVisitor.class);
    /**
     * Whitelist of functions that are accepted (strict validation);
     * any other function makes the validation fail.
     */
    private Map<String, Boolean> supportedFunction;

    public static final String CURLY_BRACKET_NOT_SUPPORTED
            = "The \"eval\" command does not support curly brackets in Data Fabric Search.";

    {
        // Instance initializer, so each visitor builds its own map.
        supportedFunction = initializeSupportedFunction();
    }

    /**
     * Nodes with no specific visit, such as literals, pass unchecked.
     */
    public Object visit(final Node node) { return null; }

    @Override
    public Object visit(final CommandNode node) {
        checkElements(node.getSources());
        return null;
    }

    public Object visit(final WhereCommand node) {
        if (node.getPredicate() != null) {
            node.getPredicate().getNode().accept(this);
        }
        node.getSource().accept(this);
        return null;
    }

    public Object visit(final HeadCommand node) {
        if (node.getPredicate() != null) {
            // Any head with a predicate is rejected; head without one passes on to its source.
            throw new UnsupportedOperationException(
                    String.format("Search command with 'head <eval-expression>' is not supported."));
        }
        node.getSource().accept(this);
        return null;
    }

    public Object visit(final EvalCommand node) {
        if (node.getAssignments() != null) {
            checkElements(node.getAssignments());
        }
        node.getSource().accept(this);
        return null;
    }

    public Object visit(final FunctionNode node) {
        // The lookup is an exact, case-sensitive key match, so upper passes but UPPER throws; in
        // if(x, abs(y), 0), if passes and abs throws when its argument is visited.
        if (!supportedFunction.containsKey(node.getFunctionName())) {
            throw new UnsupportedOperationException(
                    String.format("Function '%s' is not supported.", node.getFunctionName()));
        }
        checkElements(node.getArguments());
        return null;
    }

    public Object visit(final FieldNode node) {
        if (node.getSource() != null) {
            node.getSource().getNode().accept(this);
        }
        return null;
    }

    public Object visit(final ComparisonNode node) {
        node.getLhs().accept(this);
        node.getRhs().accept(this);
        return null;
    }

    public Object visit(final AssignmentNode node) {
        // A non-negative bracket index is rejected with the curly-bracket message; a negative
        // value means no bracket.
        if (node.getBracketIndex() >= 0) {
            throw new UnsupportedOperationException(CURLY_BRACKET_NOT_SUPPORTED);
        }
        if (node.getExpression() != null) {
            node.getExpression().accept(this);
        }
        return null;
    }

    private void checkElements(final Node[] args) {
        checkElements(Arrays.asList(args));
    }

    /**
     * Visits in list order and stops at the first exception.
     */
    protected <T extends Node> Object checkElements(final List<T> args) {
        for (int i = 0; i < args.size(); i++) {
            args.get(i).accept(this);
        }
        return null;
    }

    private static Map<String, Boolean> initializeSupportedFunction()
    {
        // Every value is true; only the keys matter, since validation tests containsKey.
        Map<String, Boolean> supportedFunction = new HashMap<String, Boolean>();
        supportedFunction.put("+",          true);
        supportedFunction.put("-",          true);
        supportedFunction.put("*",          true);
        supportedFunction.put("/",          true);
        supportedFunction.put("%",          true);
        supportedFunction.put("AND",        true);
        supportedFunction.put("OR",         true);
        supportedFunction.put("XOR",        true);
        supportedFunction.put("NOT",        true);
        supportedFunction.put("like",       true);
        supportedFunction.put("len",        true);
        supportedFunction.put("lower",      true);
        supportedFunction.put("substr",     true);
        supportedFunction.put("upper",      true);
        supportedFunction.put("urldecode",  true);
        supportedFunction.put("case",       true);
        supportedFunction.put("cidrmatch",  true);
        supportedFunction.put("coalesce",   true);
        supportedFunction.put("if",         true);
        supportedFunction.put("match",      true);
        supportedFunction.put("nullif",     true);
        supportedFunction.put("searchmatch",true);
        supportedFunction.put("round",      true);
        supportedFunction.put("split",      true);
        return supportedFunction;
    }

    public Map<String, Boolean> getSupportedFunction() {
        // Returns the live map, so changes by a caller change what this visitor accepts.
        return supportedFunction;
    }
}
