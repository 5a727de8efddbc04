// Stand-in for the syntax-tree library: tree helpers (rebuilding, fields an expression reads).
package com.splunk.commons.util;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.expressions.AggregateNode;
import com.splunk.commons.ast.nodes.expressions.AndNode;
import com.splunk.commons.ast.nodes.expressions.AssignmentNode;
import com.splunk.commons.ast.nodes.expressions.ComparisonNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.ast.nodes.search.SearchComparisonNode;
import com.splunk.commons.ast.nodes.search.SearchFunctionNode;
import com.splunk.commons.ast.nodes.search.SearchNode;
import com.splunk.commons.visitors.CommandRebuilder;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.Map;

public class VisitorUtil {
    /** Rebuilds the tree bottom-up so every command gets its rebuilt sources; leaves come back as they are. */
    public static CommandNode rebuild(CommandNode node) {
        return (CommandNode) node.accept(new CommandRebuilder());
    }

    /** Puts name->true for every field the expression (or search predicate, or aggregate) reads. */
    public static void readFields(Node node, final Map<String, Boolean> fields) {
        if (node == null) {
            return;
        }
        node.accept(new NodeVisitor<Object>() {
            public Object visit(Node n) {
                return null;
            }

            public Object visit(CommandNode n) {
                return null;
            }

            public Object visit(FieldNode n) {
                fields.put(n.getFieldName(), true);
                return n.getSource() == null ? null : n.getSource().getNode().accept(this);
            }

            public Object visit(FunctionNode n) {
                for (Node a : n.getArguments()) {
                    a.accept(this);
                }
                return null;
            }

            public Object visit(ComparisonNode n) {
                n.getLhs().accept(this);
                return n.getRhs().accept(this);
            }

            public Object visit(AndNode n) {
                for (IWherePredicate p : n.getPredicates()) {
                    p.getNode().accept(this);
                }
                return null;
            }

            public Object visit(AssignmentNode n) {
                return n.getExpression().accept(this);
            }

            public Object visit(AggregateNode n) {
                if (n.getField() != null) {
                    n.getField().accept(this);
                }
                return n.getEvalFunc() == null ? null : n.getEvalFunc().accept(this);
            }

            public Object visit(SearchFunctionNode n) {
                for (SearchNode a : n.getArguments()) {
                    a.accept(this);
                }
                return null;
            }

            public Object visit(SearchComparisonNode n) {
                return n.getLhs().accept(this);
            }
        });
    }
}
