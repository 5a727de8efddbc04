/*
 * Takes the sid as the first comma-separated field of the input and looks up its coordinator under
 * BATCH; only a RUNNING coordinator is sent a forced shutdown, over a loopback connection to its
 * port. The reply starts as ACK and is replaced by a failure line wherever a step fails; it is
 * written last, and then both request streams are closed.
 */
package com.splunk.df.search;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Handles DFS_CANCEL_SEARCH,<sid>: sends DFS_SHUTDOWN to the coordinator registered for the sid and
 * answers ACK, or ACK_FAIL,<reason>, on the request's connection.
 */
public class DFSeachCanceler extends DFCRunnable {
    static final Logger logger = Logger.getLogger(DFSeachCanceler.class);
    private final String sid;
    private final BufferedReader br;
    private final BufferedWriter bw;
    private final DFSResourceManager dfsResourceManager;

    public DFSeachCanceler(StringBuilder input, BufferedReader br, BufferedWriter bw, DFSResourceManager dfsResourceManager) {
        // Only the text before the first comma is kept, trimmed: for input " s1 ,x" the sid is
        // "s1".
        this.sid = input.toString().split(",")[0].trim();
        this.br = br;
        this.bw = bw;
        this.dfsResourceManager = dfsResourceManager;
    }

    @Override
    protected void runInternal() throws Exception {
        String reply = DFSProtocolConstants.PROTO_DFS_ACK.toString();
        DFSResourceManager.DFSResourceInfo dri = dfsResourceManager.getResourceInfo(sid, DFExecutionType.BATCH);
        // A registered coordinator that is PENDING_SHUTDOWN or SHUTDOWN is treated like a missing
        // one.
        if (dri == null || dri.getState() != DFSSearchCoordinatorState.RUNNING) {
            reply = String.format("%s,no running DFC for sid=%s", DFSProtocolConstants.PROTO_DFS_FAILED, sid);
        } else {
            try (Socket socket = new Socket("127.0.0.1", dri.getDfcPort());
                 Writer w = new OutputStreamWriter(socket.getOutputStream())) {
                w.write(DFSProtocolConstants.PROTO_DFS_SHUTDOWN + "," + ShutdownType.FORCED + "\n");
                w.flush();
                logger.info(String.format("Sent shutdown to DFC of sid=%s on port %d", sid, dri.getDfcPort()));
            } catch (Exception e) {
                // Any connect or write error turns the ACK into a failure reply that names the
                // sid.
                reply = String.format("%s,could not reach DFC of sid=%s: %s", DFSProtocolConstants.PROTO_DFS_FAILED, sid, e.getMessage());
            }
        }
        try {
            bw.write(reply + "\n");
            bw.flush();
        } finally {
            // Runs even when writing the reply throws, so the request connection is always
            // released.
            bw.close();
            br.close();
        }
    }
}
