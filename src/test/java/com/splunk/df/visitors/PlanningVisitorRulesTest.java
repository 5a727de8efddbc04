package com.splunk.df.visitors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.splunk.df.search.DFSPhaseFacilitator;
import com.splunk.df.search.DFSSidGenerator;
import com.splunk.df.util.DFSException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Rules the planning visitors enforce on a search read from the syntax-tree JSON. */
public class PlanningVisitorRulesTest {
    static final String SEARCH = "{'command':'search','search':{'field':'index','value':'main'}}";
    static final String STATS = "{'command':'stats','aggregates':[{'function':'count'}],'by':['host']}";

    /** The commands in pipeline order, each the source of the next. */
    static DFSPhaseFacilitator plan(String... commands) {
        JSONObject root = null;
        for (String c : commands) {
            JSONObject next = new JSONObject(c);
            if (root != null) {
                next.put("sources", new JSONArray().put(root));
            }
            root = next;
        }
        DFSPhaseFacilitator pf = new DFSPhaseFacilitator(root);
        pf.generatePhases(new DFSSidGenerator("sh1", "1"));
        return pf;
    }

    static String dfsSearch(String... commands) {
        return plan(commands).getDFSPhase().toString();
    }

    @Test
    public void unsupportedCommandsStopThePlan() {
        String transaction = "{'command':'transaction','args':'host maxspan=5m'}";
        assertEquals("Command transaction not supported currently.",
                assertThrows(UnsupportedOperationException.class, () -> plan(SEARCH, transaction)).getMessage());
        assertEquals("This search cannot run because it contains unsupported command.",
                assertThrows(DFSException.class, () -> plan(SEARCH, STATS, transaction)).getMessage());
    }

    @Test
    public void sortFieldsMustComeOutOfTheStats() {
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
        assertEquals("| rdin remote_sh1_prd.ph1_1 | stats count by host | where like(host, \"web%\") AND (len(host) > 3)",
                dfsSearch(SEARCH, STATS, "{'command':'where','expr':{'call':'AND','args':["
                        + "{'call':'like','args':[{'field':'host'},{'string':'web%'}]},"
                        + "{'compare':'>','lhs':{'call':'len','args':[{'field':'host'}]},'rhs':3}]}}"));
        assertEquals("Function 'tonumber' is not supported.", assertThrows(UnsupportedOperationException.class,
                () -> plan(SEARCH, STATS, "{'command':'where','expr':{'compare':'>','lhs':{'call':'+','args':[{'field':'count'},"
                        + "{'call':'tonumber','args':[{'string':'1'}]}]},'rhs':3}}")).getMessage());
        assertEquals(FunctionValidationVisitor.CURLY_BRACKET_NOT_SUPPORTED, assertThrows(UnsupportedOperationException.class,
                () -> plan(SEARCH, STATS, "{'command':'eval','assignments':[{'field':'x','expr':1,'bracketIndex':0}]}")).getMessage());
    }
}
