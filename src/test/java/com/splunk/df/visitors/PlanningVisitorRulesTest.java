/*
 * Checks the rules the planning visitors enforce. Searches are written as single-quoted JSON
 * command chains, which org.json's lenient parser accepts. A test either plans a chain with
 * DFSPhaseFacilitator, then compares the DFS-phase search text or the thrown message, or parses it
 * with JsonParser and runs one visitor over the tree.
 */
package com.splunk.df.visitors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.splunk.commons.ast.JsonParser;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandOrderInfo;
import com.splunk.commons.ast.nodes.expressions.Operator;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.ast.nodes.search.SearchComparisonNode;
import com.splunk.commons.ast.nodes.search.SearchModifier;
import com.splunk.df.search.DFSPhaseFacilitator;
import com.splunk.df.search.DFSSidGenerator;
import com.splunk.df.util.DFSException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Rules the planning visitors enforce on a search read from the syntax-tree JSON. */
public class PlanningVisitorRulesTest {
    /**
     * SEARCH is the generating search on index main, and STATS counts by host; most pipelines
     * start with both.
     */
    static final String SEARCH = "{'command':'search','search':{'field':'index','value':'main'}}";
    static final String STATS = "{'command':'stats','aggregates':[{'function':'count'}],'by':['host']}";

    /** The commands in pipeline order, each the source of the next. */
    static JSONObject json(String... commands) {
        // Each command gets the previous one as its only source, so the last command becomes the
        // root. For example, json(SEARCH, STATS) returns the stats object with "sources":
        // [search]. With no commands the result is null.
        JSONObject root = null;
        for (String c : commands) {
            JSONObject next = new JSONObject(c);
            if (root != null) {
                next.put("sources", new JSONArray().put(root));
            }
            root = next;
        }
        return root;
    }

    static DFSPhaseFacilitator plan(String... commands) {
        DFSPhaseFacilitator pf = new DFSPhaseFacilitator(json(commands));
        // The sid generator's "sh1" and "1" show up in the expected DFS-phase text as
        // remote_sh1_prd.ph1_1.
        pf.generatePhases(new DFSSidGenerator("sh1", "1"));
        return pf;
    }

    /** A parsed tree, not planned. */
    static CommandNode tree(JSONObject json) {
        // The first false keeps the JSON from being unwrapped from an {"ast": …} answer. The
        // second false turns an unknown command into an UnknownCommand instead of an error.
        return (CommandNode) new JsonParser(false, false).parse(json);
    }

    static String dfsSearch(String... commands) {
        return plan(commands).getDFSPhase().toString();
    }

    @Test
    public void unsupportedCommandsStopThePlan() {
        String transaction = "{'command':'transaction','args':'host maxspan=5m'}";
        // The error depends on where the command sits. Right after the search, transaction gives
        // UnsupportedOperationException naming the command. After the stats, it gives a
        // DFSException with a general message.
        assertEquals("Command transaction not supported currently.",
                assertThrows(UnsupportedOperationException.class, () -> plan(SEARCH, transaction)).getMessage());
        assertEquals("This search cannot run because it contains unsupported command.",
                assertThrows(DFSException.class, () -> plan(SEARCH, STATS, transaction)).getMessage());
    }

    @Test
    public void sortFieldsMustComeOutOfTheStats() {
        // -count names a stats output and is kept. bytes is not produced by the stats and is
        // dropped from the sort. A sort on bytes alone has no field left, so planning fails with
        // NO_SORTABLE_FIELD.
        assertEquals("| rdin remote_sh1_prd.ph1_1 | stats count by host | sort -count",
                dfsSearch(SEARCH, STATS, "{'command':'sort','by':['-count','bytes']}"));
        assertEquals(SortFieldsValidationVisitor.NO_SORTABLE_FIELD, assertThrows(DFSException.class,
                () -> plan(SEARCH, STATS, "{'command':'sort','by':['bytes']}")).getMessage());
        // after eval the fields are unknown, so the sort is left alone
        assertEquals("| rdin remote_sh1_prd.ph1_1 | stats count by host | eval x=1 | sort bytes",
                dfsSearch(SEARCH, STATS, "{'command':'eval','assignments':[{'field':'x','expr':1}]}", "{'command':'sort','by':['bytes']}"));
    }

    @Test
    public void onlyWhitelistedFunctionsRunInTheDfsPhase() {
        // like and len pass the function check inside where. The rendering wraps the comparison in
        // parentheses.
        assertEquals("| rdin remote_sh1_prd.ph1_1 | stats count by host | where like(host, \"web%\") AND (len(host) > 3)",
                dfsSearch(SEARCH, STATS, "{'command':'where','expr':{'call':'AND','args':["
                        + "{'call':'like','args':[{'field':'host'},{'string':'web%'}]},"
                        + "{'compare':'>','lhs':{'call':'len','args':[{'field':'host'}]},'rhs':3}]}}"));
        // tonumber is rejected even when nested as an argument of +, inside a comparison.
        assertEquals("Function 'tonumber' is not supported.", assertThrows(UnsupportedOperationException.class,
                () -> plan(SEARCH, STATS, "{'command':'where','expr':{'compare':'>','lhs':{'call':'+','args':[{'field':'count'},"
                        + "{'call':'tonumber','args':[{'string':'1'}]}]},'rhs':3}}")).getMessage());
        // bracketIndex 0 marks an assignment as the curly-bracket kind; the parser's default of -1
        // marks none.
        assertEquals(FunctionValidationVisitor.CURLY_BRACKET_NOT_SUPPORTED, assertThrows(UnsupportedOperationException.class,
                () -> plan(SEARCH, STATS, "{'command':'eval','assignments':[{'field':'x','expr':1,'bracketIndex':0}]}")).getMessage());
    }

    @Test
    public void fieldsCommandsKeepTheOrderingOfTheFieldsTheyKeep() {
        // Keeping host and count leaves one ordering entry, for host. A fields command that
        // removes fields leaves no entry at all.
        ArrayList<CommandOrderInfo> kept = plan(SEARCH, STATS, "{'command':'fields','fields':['host','count']}").getOrderForSearchPhases();
        assertEquals(1, kept.size());
        assertEquals("host", kept.get(0).getOrderField());
        assertEquals(0, plan(SEARCH, STATS, "{'command':'fields','fields':['host'],'remove':true}").getOrderForSearchPhases().size());
    }

    @Test
    public void statsGroupBysAreAddedOnlyToTheFieldsCommandsUnderTheStats() {
        String keep = "{'command':'fields','fields':['bytes']}";
        String remove = "{'command':'fields','fields':['count'],'remove':true}";
        // Only the fields command below the stats gets the group-by field added, so "fields bytes"
        // becomes "fields bytes, host". The removal above the stats, and in the second case the
        // keep above the stats, print unchanged.
        assertEquals("search index=main | fields bytes, host | stats count by host | fields - count",
                tree(json(SEARCH, keep, STATS, remove)).accept(new FieldListAdditionVisitor()).toString());
        assertEquals("search index=main | stats count by host | fields bytes",
                tree(json(SEARCH, STATS, keep)).accept(new FieldListAdditionVisitor()).toString());
    }

    @Test
    public void remoteColumnOrderIsCopiedNotChanged() {
        HashMap<String, ArrayList<String>> map = new HashMap<>();
        map.put("sid1", new ArrayList<>(Arrays.asList("a", "b")));
        ColumnOrderVisitor visitor = new ColumnOrderVisitor(map);
        // The rdin's sid picks its columns a, b from the map, and the rename turns a into c.
        tree(json("{'command':'rdin','sid':'sid1'}", "{'command':'rename','renames':[{'field':'a','as':'c'}]}")).accept(visitor);
        assertEquals(Arrays.asList("c", "b"), visitor.getColumnOrder());
        // The map's list must still read a, b, so the visitor has to work on a copy.
        assertEquals(Arrays.asList("a", "b"), map.get("sid1"));
    }

    @Test
    public void unsupportedStreamingCommandsMakeAFederatedQueryUnsupported() {
        // An append of type SP_STREAM makes the query unsupported, both with a single chained
        // source and with two branches.
        String append = "{'command':'append','type':'SP_STREAM'}";
        RemoteFederatedQueryVisitor oneSource = new RemoteFederatedQueryVisitor();
        tree(json(SEARCH, append)).accept(oneSource);
        assertFalse(oneSource.isQuerySupported());
        // json() only chains single sources, so the two-branch append is built by hand.
        JSONObject twoSources = new JSONObject(append).put("sources", new JSONArray().put(new JSONObject(SEARCH)).put(new JSONObject(SEARCH)));
        RemoteFederatedQueryVisitor branches = new RemoteFederatedQueryVisitor();
        tree(twoSources).accept(branches);
        assertFalse(branches.isQuerySupported());
    }

    @Test
    public void indexesComeFromTheGeneratingSearch() {
        IndexDetectorVisitor all = new IndexDetectorVisitor();
        // A search with no terms yields no index specifiers.
        tree(json("{'command':'search'}")).accept(all);
        assertEquals(0, all.getIndexSpecifierVector().size());
        IndexDetectorVisitor filtered = new IndexDetectorVisitor();
        // The second search filters on status. Only the generating search's index=main is
        // reported.
        tree(json(SEARCH, "{'command':'search','search':{'field':'status','value':'404'}}")).accept(filtered);
        assertEquals("[main]", filtered.getIndexSpecifierVector().keySet().toString());
    }

    @Test
    public void estimateFormatsAComparisonWithoutField() {
        // With a null field, the comparison is formatted as just the operator and value: "=404".
        assertEquals("=404", new EstimateFederatedSplFormatter().visit(new SearchComparisonNode(null, Operator.EQUAL_EQUAL,
                new StringNode("404"), SearchModifier.NONE, true, false, false, false)));
    }
}
