/*
 * Demo entry point that fetches the JSON AST for the search string "search 500" from a
 * JsonAstEndpoint after setting login credentials, and prints it. It then builds a small
 * where-clause tree by hand and prints the SPL text that SplFormatter renders at each level of
 * that tree.
 */
package com.splunk.df.datasets;

import com.splunk.commons.ast.JsonAstEndpoint;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.commands.SearchCommand;
import com.splunk.commons.ast.nodes.commands.WhereCommand;
import com.splunk.commons.ast.nodes.expressions.AndNode;
import com.splunk.commons.ast.nodes.expressions.ComparisonNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.Operator;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.SplFormatter;

import org.json.JSONObject;

/**
 * Prints a JSON AST and the SPL formatting of a few sample nodes.
 */
@Deprecated
public class Main {
	public static void main(String[] args) {
		JsonAstEndpoint endpoint = new JsonAstEndpoint();
		endpoint.setUsername("admin");
		endpoint.setPassword("<password>");
		JSONObject AST = endpoint.getJsonAst("search 500");
		System.out.println(AST);

		TypeNode field1 = new FieldNode("City");
		TypeNode value1 = new StringNode("Auckland");
		// Both comparisons reuse the same field and value nodes, so the AND joins two tests of
		// City against Auckland that differ only in operator.
		ComparisonNode c1 = new ComparisonNode(Operator.EQUAL, field1, value1);
		ComparisonNode c2 = new ComparisonNode(Operator.GREATER_THAN, field1, value1);
		AndNode and = new AndNode(new IWherePredicate[] { c1, c2 });
		WhereCommand whereCommand = new WhereCommand(new SearchCommand(), and);
		NodeVisitor formatter = new SplFormatter();
		// Printing from leaf to root shows how the formatter builds each parent's text from its
		// children's.
		System.out.println(field1.accept(formatter));
		System.out.println(value1.accept(formatter));
		System.out.println(c1.accept(formatter));
		System.out.println(and.accept(formatter));
		System.out.println(whereCommand.accept(formatter));
	}
}
