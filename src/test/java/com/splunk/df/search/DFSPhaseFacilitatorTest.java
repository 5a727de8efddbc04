/*
 * Checks how DFSPhaseFacilitator turns a syntax-tree JSON into a plan: the search strings sent to
 * providers, the local phase that reads their output with rdin, the execution state, and the
 * column and sort info. Each test writes the tree as single-quoted JSON, which org.json's
 * JSONObject accepts. It plans with a fixed sid generator so that phase names come out
 * predictable, then compares the rendered strings exactly.
 */
package com.splunk.df.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.splunk.commons.ast.nodes.CommandOrderInfo;
import com.splunk.commons.search.HostPort;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;

/** Planning of a search read from the syntax-tree JSON: phases, remote searches, column and order info. */
public class DFSPhaseFacilitatorTest {
    /**
     * The tests append this to a remote event search's fields command, after the fields the tree
     * names, and concatenate it into the expected strings.
     */
    static final String EVENT_FIELDS = "source, sourcetype, host, _bkt, _cd, _si, splunk_server, _linecount, *";

    /**
     * Every test reads the plan only after generatePhases has run. The generator's "sh1" and
     * "1234.5" end up in the phase names: for example, the first remote phase reads back as
     * remote_sh1_prd.ph1_1234.5.
     */
    static DFSPhaseFacilitator plan(String ast) {
        DFSPhaseFacilitator pf = new DFSPhaseFacilitator(new JSONObject(ast));
        pf.generatePhases(new DFSSidGenerator("sh1", "1234.5"));
        return pf;
    }

    @Test
    public void plainSearchRunsRemotelyAndIsReadBack() {
        DFSPhaseFacilitator pf = plan("{'command':'search','search':{'and':[{'field':'index','value':'main'},'error']}}");
        // A plain search still reports LOCAL_ONLY. The search itself goes to the remote side, and
        // the local phase is only rdin followed by noop.
        assertEquals(DFSExecutionState.LOCAL_ONLY, pf.getCurrentDFSExecutionState());
        assertArrayEquals(new String[] { "search index=main error | fields index, " + EVENT_FIELDS
                + " | rdout receivers=\"127.0.0.1:8080\" partitioning=VirtualPartitioning" }, pf.getRemoteSearchJobs());
        assertEquals("| rdin remote_sh1_prd.ph1_1234.5 | noop", pf.getDFSPhase().toString());
        // The receivers are replaced with two listeners. getRdOutCommand(0) then lists them
        // comma-joined, in the order given.
        pf.updateRDoutWithListeners(Arrays.asList(new HostPort("10.0.0.1", 17500), new HostPort("10.0.0.2", 17500)));
        assertEquals("search index=main error | fields index, " + EVENT_FIELDS + " | rdout receivers=\"10.0.0.1:17500,10.0.0.2:17500\" partitioning=VirtualPartitioning",
                pf.getRdOutCommand(0).toString());
    }

    @Test
    public void localSearchPlansWhenFederatedDatasetsAreGiven() {
        // An empty federated dataset map gives the same single rdin phase as the one-argument
        // constructor.
        DFSPhaseFacilitator pf = new DFSPhaseFacilitator(new JSONObject("{'command':'search','search':{'field':'index','value':'main'}}"),
                new HashMap<Integer, FederatedDataSetInfo>());
        pf.generatePhases(new DFSSidGenerator("sh1", "1234.5"));
        assertEquals(DFSExecutionState.LOCAL_ONLY, pf.getCurrentDFSExecutionState());
        assertEquals("| rdin remote_sh1_prd.ph1_1234.5 | noop", pf.getDFSPhase().toString());
    }

    @Test
    public void statsBySplitsIntoPrestatsAndHashPartitionedMerge() {
        DFSPhaseFacilitator pf = plan("{'command':'stats','aggregates':[{'function':'count'}],'by':['host'],"
                + "'sources':[{'command':'search','search':{'field':'index','value':'main'}}]}");
        // The remote side adds addinfo, keeps only the by field, runs stats with prestats=t and
        // hash-partitions on host. The local phase then runs the plain stats over what it reads.
        assertArrayEquals(new String[] { "search index=main | addinfo | fields host | stats prestats=t count by host"
                + " | rdout receivers=\"127.0.0.1:8080\" partitioning=Hash by=\"host\"" }, pf.getRemoteSearchJobs());
        assertEquals("| rdin remote_sh1_prd.ph1_1234.5 | stats count by host", pf.getDFSPhase().toString());
        // The by field comes first here and the aggregate second: host, then count.
        assertEquals(Arrays.asList("host", "count"), pf.getColumnOrder());
        // There is exactly one order entry, on the by field host, and getOrder() is true for it.
        CommandOrderInfo order = pf.getOrderForSearchPhases().get(0);
        assertEquals(1, pf.getOrderForSearchPhases().size());
        assertEquals("host", order.getOrderField());
        assertEquals(true, order.getOrder());
    }

    @Test
    public void joinGetsOneRemoteSearchPerSide() {
        DFSPhaseFacilitator pf = plan("{'command':'join','fields':['id'],'sources':["
                + "{'command':'search','search':{'field':'index','value':'a'}},{'command':'search','search':{'field':'index','value':'b'}}]}");
        String[] remote = pf.getRemoteSearchJobs();
        // Each side of the join gets its own remote search. The right side is checked only by its
        // first 14 characters, "search index=b".
        assertEquals(2, remote.length);
        assertEquals("search index=a | fields index, " + EVENT_FIELDS + " | rdout receivers=\"127.0.0.1:8080\" partitioning=VirtualPartitioning", remote[0]);
        assertEquals("search index=b", remote[1].substring(0, 14));
        // The left side reads ph1 directly. The right side is read inside the join's subsearch
        // from ph2.
        assertEquals("| rdin remote_sh1_prd.ph1_1234.5 | join id [| rdin remote_sh1_prd.ph2_1234.5]", pf.getDFSPhase().toString());
        // A join produces no order info.
        assertEquals(0, pf.getOrderForSearchPhases().size());
    }
}
