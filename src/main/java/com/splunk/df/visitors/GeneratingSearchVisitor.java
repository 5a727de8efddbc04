/*
 * Collects one SPL filter string for each generating search command that has a predicate. It
 * visits every source depth-first and formats each predicate with EstimateFederatedSplFormatter.
 */
package com.splunk.df.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.IPredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.SearchCommand;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.ArrayList;
import java.util.List;

/**
 * a helper class to collect the predicates of all generating search commands
 */
public class GeneratingSearchVisitor extends NodeVisitor<Object> {
    /**
     * Used when a predicate formats to nothing and by the formatter's OR visit.
     */
    public static final String ALL_INDEXES = "index=* OR index=_*";

    private List<String> predicates = new ArrayList<String>();

    public List<String> getPredicates() {
        return predicates;
    }
    public Object visit(final Node node) { return null; }
    @Override
    public CommandNode visit(final CommandNode node) {
        CommandNode[] sources = node.getSources();
        for (int i = 0; i < sources.length; i++) {
            sources[i].accept(this);
        }
        return null;
    }

    public Object visit(final SearchCommand node) {
        // Sources are visited first, so filters from deeper commands come earlier in the list.
        visit((CommandNode) node);
        if (node.isGenerating() && node.getPredicate() != null) {
            IPredicate predicate = node.getPredicate();
            EstimateFederatedSplFormatter splFormatter = new EstimateFederatedSplFormatter();

            String spl = predicate.getNode().accept(splFormatter);
            // A predicate whose terms were all dropped falls back to searching all indexes.
            if (spl.isEmpty()) {
                spl = ALL_INDEXES;
            }

            predicates.add(spl);
        }
        return null;
    }

}
