/*
 * Renders a search predicate as SPL while keeping only comparisons on indexed fields or on a fixed
 * set of index, time and server fields. Other comparisons and every quotable term format as empty
 * text. The AND and OR visits then drop empty or "()" parts. An OR with nothing left becomes the
 * all-indexes string, and an AND with nothing left becomes empty text, so GeneratingSearchVisitor
 * gets only the filters it can keep.
 */
package com.splunk.df.visitors;

import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.Operator;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.ast.nodes.search.SearchAndNode;
import com.splunk.commons.ast.nodes.search.SearchComparisonNode;
import com.splunk.commons.ast.nodes.search.SearchModifier;
import com.splunk.commons.ast.nodes.search.SearchOrNode;
import com.splunk.commons.ast.nodes.search.SearchQuotableNode;
import com.splunk.commons.util.StringUtils;
import com.splunk.commons.visitors.SplFormatter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EstimateFederatedSplFormatter extends SplFormatter {
    /**
     * Field names kept even when the comparison is not marked as indexed.
     */
    private static final Set<String> set = new HashSet<String>() {{
            add("index");
            add("earliest");
            add("latest");
            add("_time");
            add("splunk_server");
            add("splunk_server_group");
        }
    };

    @Override
    public String visit(final SearchComparisonNode node)
    {
        String lhs;
        TypeNode leftNode = node.getLhs();
        if(leftNode instanceof FieldNode){
            FieldNode fieldNode = (FieldNode)leftNode;
            // host=web on an unindexed field formats as empty text, while index=main is kept
            // because index is in the set.
            if(!node.is_indexed() && !set.contains(fieldNode.getFieldName())) {
                return "";
            }
            String retVal = fieldNode.getFieldName();
            // Names that need quoting are wrapped in single quotes unless already single-quoted,
            // and a field with a source is written as source.field.
            if(StringUtils.isQuoteNeeded(retVal)&&!retVal.startsWith("'")){
                retVal = '\''+retVal+'\'';
            }
            if(fieldNode.getSource()!=null) {
                retVal = fieldNode.getSource().getNode().accept(this)+'.'+retVal;
            }
            lhs= retVal;
        }else{
            // Any other left side is formatted as it is; a missing one as empty text.
            lhs = leftNode == null ? "" : leftNode.accept(this);
        }


        // The left side never takes a modifier; a StringNode right side uses its raw value, and
        // any other right side uses its formatted text before quoting and the comparison's
        // modifier are applied.
        lhs =  applyModifier(applyQuoting(lhs, node.is_lhs_quoted()), SearchModifier.NONE);
        String rhs = (node.getRhs() instanceof StringNode? ((StringNode)node.getRhs()).getValue():node.getRhs().accept(this));
        rhs =  applyModifier(applyQuoting(rhs, node.is_rhs_quoted()), node.getModifier());

        String op = node.getOperator().toSplOperator();
        // == is written as a single =.
        if(node.getOperator() == Operator.EQUAL_EQUAL){
            op = Operator.EQUAL.toSplOperator();
        }
        String retValue =  String.format("%1$s%2$s%3$s", lhs, op, rhs);
        return applyNegation(retValue, node.is_negated());
    }
    private static String applyQuoting(final String spl, final boolean quote) {
        // Wraps in double quotes unless the text already starts and ends with one, so foo becomes
        // "foo"; empty text is never pre-quoted and becomes "".
        final boolean isPreQuoted = !spl.isEmpty() && spl.charAt(0) == '"' && spl.charAt(spl.length() - 1) == '"';
        if (quote && !isPreQuoted) {
            return '"'+spl+'"';
        }
        return spl;
    }
    private static String applyModifier(final String spl, final SearchModifier modifier) {
        switch (modifier) {
            case NONE:
                return spl;
            case CASE:
                return "CASE(" + spl + ')';
            case TERM:
                return "TERM(" + spl + ')';
            // Any modifier other than NONE, CASE or TERM throws.
            default:
                throw new RuntimeException("Unexpected SearchModifier found.");
        }
    }
    private static String applyNegation(final String spl, final boolean negate) {
        return negate ? "NOT " + spl : spl;
    }

    @Override
    public String visit(final SearchQuotableNode node)
    {
        // Quotable search terms are always dropped from the estimate.
        return "";
    }
    @Override
    public String visit(final SearchOrNode node)
    {
        // Empty and "()" parts are dropped; with none left the result is the all-indexes string,
        // so an OR whose branches were all dropped matches every index; index=a, empty, index=b
        // gives "index=a OR index=b".
        String[] args = asSplArray(node.getArguments(), true);
        List<String> newargs = new ArrayList<String>();
        for(int i = 0; i < args.length; i++) {
            if(!args[i].isEmpty() && !args[i].equals("()")){
                newargs.add(args[i]);
            }
        }
        if(newargs.size() == 0) return GeneratingSearchVisitor.ALL_INDEXES;
        else if(newargs.size() == 1) return newargs.get(0);
        else return StringUtils.join(" OR ", newargs.toArray());
    }

    @Override
    public String visit(final SearchAndNode node)
    {
        String[] args = asSplArray(node.getArguments(), true);
        List<String> newargs = new ArrayList<String>();
        for(int i = 0; i < args.length; i++) {
            if(!args[i].isEmpty() && !args[i].equals("()")){
                newargs.add(args[i]);
            }
        }
        // An AND with nothing left formats as empty text, so the enclosing AND or OR drops it, and
        // its parts are joined by spaces.
        if(newargs.size() == 0) return "";
        else if(newargs.size() == 1) return newargs.get(0);
        else return StringUtils.join(" ", newargs.toArray());
    }
}
