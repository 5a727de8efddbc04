/*
 * Keeps a process-wide registry of remote search-head sessions keyed by generated ids, and exposes
 * static methods that look up a session by id and run work on it. A caller first gets an id from
 * getNewConnection, then triggers partitioned or non-partitioned search jobs, asks for the
 * version, chunk size, parsed syntax tree or an estimated event count, and finally calls
 * cleanupConnection once per triggered query. Each handler holds one shared Service and counts the
 * triggered queries using it; when that count returns to zero, the service is logged out and the
 * id is dropped from the map. Every lookup of an unknown id throws IllegalArgumentException.
 */
package com.splunk.df.search;

import com.splunk.ConfCollection;
import com.splunk.Entity;
import com.splunk.Job;
import com.splunk.JobArgs;
import com.splunk.JobCollection;
import com.splunk.RequestMessage;
import com.splunk.ResponseMessage;
import com.splunk.ResultsReaderXml;
import com.splunk.SSLSecurityProtocol;
import com.splunk.Service;
import com.splunk.ServiceArgs;
import com.splunk.commons.search.HostPort;
import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.SplunkSearchEndpoint;
import com.splunk.df.search.compute.sdk.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class FSHSplunkConnectionHandler implements ComputeEngineConstants {
    final static Logger logger = Logger.getLogger(FSHSplunkConnectionHandler.class);
    /**
     * Next numeric suffix for connection ids, starting at 1, so the first id is "Connection_1". It
     * is read and incremented only inside the map's lock in getNewConnection, so two callers never
     * receive the same id.
     */
    private static long conCounter = 1;
    /**
     * Shared by all callers, so lookups need no lock. getNewConnection and the close/remove step in
     * cleanupConnection also hold its lock, which serialises them against each other.
     */
    private static ConcurrentHashMap<String, SplunkConnectionHandler> connectionHandlerMap = new ConcurrentHashMap<String, SplunkConnectionHandler>();

    /**
     * One instance per connection id. Credentials and endpoint are copied from the SearchEndpoint
     * at construction, and every call made through this id shares the single service login held
     * here.
     */
    private static class SplunkConnectionHandler {
        private final String user;
        private final String password;
        private final String host;
        private final int port;
        /**
         * Starts as the endpoint's SPL and is overwritten by each non-partitioned trigger; the
         * partitioned trigger leaves it unchanged.
         */
        private String queryToFire;
        /**
         * Volatile so that a service assigned inside the locked connect() is seen by threads that
         * test it without the lock.
         */
        private volatile Service service;
        /**
         * Number of triggered queries not yet cleaned up. It starts at 0 and changes only under
         * this handler's lock.
         */
        private Integer numberOfConnections;

        SplunkConnectionHandler(SplunkSearchEndpoint sse) {
            this.user = sse.getUser();
            this.password = sse.getPassword();
            this.queryToFire = sse.getSPL();
            this.host = sse.getHost();
            this.port = sse.getPort();
            this.service = null;
            this.numberOfConnections = 0;
        }

        /**
         * Every connection uses TLS 1.2. The login happens here, once per handler, and the
         * resulting service is reused by all later calls. Callers test service without the lock;
         * the second test here keeps two first calls from both logging in.
         */
        private synchronized void connect() {
            if (service != null) {
                return;
            }
            ServiceArgs serviceArgs = new ServiceArgs();
            serviceArgs.setUsername(user);
            serviceArgs.setPassword(password);
            serviceArgs.setHost(host);
            serviceArgs.setPort(port);
            serviceArgs.setSSLSecurityProtocol(SSLSecurityProtocol.TLSv1_2);
            service = Service.connect(serviceArgs);
        }

        /**
         * Logs in on first use, then returns the version string the service holds after login.
         */
        public String getRemoteVersion() {
            if (service == null) {
                connect();
            }
            return service.version;
        }

        /**
         * Reads maxresultrows from the restapi stanza of the remote limits configuration and
         * parses it as an int, so a non-numeric value throws NumberFormatException.
         */
        public int getChunkSize() {
            ConfCollection confs = service.getConfs();
            Entity restApi = confs.get("limits").get("restapi");
            return Integer.parseInt((String) restApi.get("maxresultrows"));
        }

        private Pair<String, Job> triggerNonPartitionedQuery(String fshRemoteSid, String searchToExecute) {
            if (service == null) {
                connect();
            }
            // Counts this query as one more user of the shared service. A matching
            // cleanupConnection call must follow for every trigger, or the service is never logged
            // out. The count is updated under the handler's lock, as in close().
            synchronized (this) {
                this.numberOfConnections++;
            }
            JobCollection jobs = service.getJobs();
            JobArgs jobArgs = new JobArgs();
            // With a null id the server assigns the search id; otherwise the caller's id is
            // requested for the job.
            if (fshRemoteSid != null)
                jobArgs.setId(fshRemoteSid);
            jobArgs.setExecutionMode(JobArgs.ExecutionMode.NORMAL);
            // Lifts the cap on how many results the job keeps, and auto-cancel 0 stops the server
            // from cancelling the job while it sits idle between reads.
            jobArgs.setMaximumCount(Integer.MAX_VALUE);
            jobArgs.setAutoCancel(0);
            this.queryToFire = searchToExecute;
            Job job = jobs.create(queryToFire, jobArgs);
            String sid = job.getSid();
            logger.info(String.format("Triggering non-partitioned search on remote SH=%s port=%d user=%s password=***** search=%s sid=%s",
                                       host, port, user, queryToFire, sid));
            // The sid is returned with the Job so the caller can poll the job and read its
            // results.
            return new Pair<>(sid, job);
        }

        /**
         * Builds the same job as the non-partitioned trigger, counted in the same way, and adds
         * three extra job arguments: workers, partition_method and original_user.
         */
        private Pair<String, Job> triggerPartitionedQuery(String fshRemoteSid, String originalUser, String searchToExecute, List<HostPort> toIpList) {
            if (service == null) {
                connect();
            }
            synchronized (this) {
                this.numberOfConnections++;
            }
            JobCollection jobs = service.getJobs();
            JobArgs jobArgs = new JobArgs();
            if (fshRemoteSid != null)
                jobArgs.setId(fshRemoteSid);
            jobArgs.setExecutionMode(JobArgs.ExecutionMode.NORMAL);
            jobArgs.setMaximumCount(Integer.MAX_VALUE);
            // Disabled auto cancellation
            jobArgs.setAutoCancel(0);

            //This is the "workers" argument:
            //workers=submitter:23511,r1:9000
            StringBuilder sb = new StringBuilder();
            // Joins the HostPort strings with a comma between entries and none at the end, so one
            // entry gives just that entry and an empty list gives an empty string.
            for (int i = 0; i < toIpList.size(); i++) {
                sb.append(toIpList.get(i).toString());
                if (i != toIpList.size() - 1) {
                    sb.append(",");
                }
            }
            jobArgs.put("workers", sb.toString());
            jobArgs.put("partition_method", "vpc");
            // Passes the requesting user as its own argument, separate from the account this
            // service logged in with.
            jobArgs.put("original_user", originalUser);
            Job job = jobs.create(searchToExecute, jobArgs);
            String sid = job.getSid();
            logger.info(String.format("Triggering partitioned search on remote SH=%s port=%d user=%s password=***** search=%s sid=%s",
                                      host, port, user, searchToExecute, sid));
            return new Pair<>(sid, job);
        }

        /**
         * Sends the search and a fixed, ordered list of five action names as one JSON object,
         * {"spl": ..., "actions": [{"name": ...}, ...]}, to the search/ast endpoint, and returns
         * the response body as text.
         */
        public String getAST(String search) throws Exception {
           JSONObject param = new JSONObject();
           param.put("spl", search);
           JSONArray array = new JSONArray();
            array.put(new JSONObject().put("name", "inline_savedsearch"));
            array.put(new JSONObject().put("name", "inline_datamodel"));
            array.put(new JSONObject().put("name", "expand_search"));
            array.put(new JSONObject().put("name", "inline_from"));
            array.put(new JSONObject().put("name", "enable_dfs"));

            param.put("actions", array);

            RequestMessage request = new RequestMessage("POST");
            request.getHeader().put("Content-Type", "application/x-www-form-urlencoded");
            // The body is the JSON text as produced by toString, with no further encoding.
            request.setContent(param.toString());
            ResponseMessage msg = service.send("search/ast", request);
            // Lines are rejoined with "\n", so the returned text always ends in a newline when the
            // response is non-empty. The reader is closed with the response stream once read.
            return inputStreamToString(msg.getContent());
        }


        /**
         * Decodes the stream as UTF-8 one line at a time. readLine strips either line ending, so
         * CRLF responses come back with plain "\n" endings.
         */
        private String inputStreamToString(InputStream stream) throws IOException {
            StringBuilder b = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

            String line;
            while ((line = reader.readLine()) != null) {
                b.append(line + "\n");
            }
            reader.close();
            return b.toString();
        }

        /**
         * Runs a one-off job, waits for it to finish and sums its count fields. The job is not
         * added to numberOfConnections, so it needs no cleanupConnection call. This method blocks
         * the calling thread until the job is done.
         */
        public Long getEstimatedEventCount(String searchForEstimation) throws Exception {
            if (service == null) {
                connect();
            }
            JobCollection jobs = service.getJobs();
            JobArgs jobArgs = new JobArgs();
            jobArgs.setExecutionMode(JobArgs.ExecutionMode.NORMAL);
            jobArgs.setMaximumCount(Integer.MAX_VALUE);
            // Disabled auto cancellation
            jobArgs.setAutoCancel(0);

            // Boxed Long, so each addition below unboxes and reboxes the running total.
            Long estimatedEventCount = 0L;
            Job job = jobs.create(searchForEstimation, jobArgs);
            String sid = job.getSid();
            logger.info(String.format("Triggering estimation search on remote SH=%s port=%d user=%s password=***** search=%s sid=%s",
                    host, port, user, searchForEstimation, sid));
            // This waits without a time limit, polling every 500 ms. An interrupt ends the wait
            // and is rethrown with the thread's interrupt status kept.
            while (!job.isDone()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
            // Results are read only after isDone reports true, so the stream holds the finished
            // result set.
            InputStream resultsNormalSearch = job.getResults();
            ResultsReaderXml resultsReaderNormalSearch = new ResultsReaderXml(resultsNormalSearch);
            HashMap<String, String> event;
            // Every field named "count", compared ignoring case, in every result row is summed.
            // For example, rows with count=3 and count=4 give 7. With no rows the result is 0.
            // Each value is parsed as a long, so a non-integer throws.
            while ((event = resultsReaderNormalSearch.getNextEvent()) != null) {
                for(String key: event.keySet()) {
                    if (key.equalsIgnoreCase("count")) {
                        estimatedEventCount = estimatedEventCount + Long.parseLong(event.get(key));
                    }
                }
            }
            resultsReaderNormalSearch.close();
            return estimatedEventCount;
        }

        /**
         * Decrements first, then decides. It returns true only when the count reaches zero, after
         * logging out. For example, two triggers give a count of 2: the first close leaves 1 and
         * returns false, the second leaves 0, logs out and returns true, and a third leaves -1 and
         * throws. The count stays below zero after that, so every later call also throws.
         */
        public synchronized boolean close() {
            this.numberOfConnections--;
            if (this.numberOfConnections == 0) {
                this.service.logout();
                return true;
            } else if (this.numberOfConnections < 0){
                throw new IllegalStateException("Trying to close an already closed connection");
            } else {
                return false;
            }
        }
    }

    /**
     * Unknown ids throw IllegalArgumentException; otherwise the handler logs in if needed and
     * returns the remote version.
     */
    public static String getVersion(String conId) {
        SplunkConnectionHandler connectionHandler = connectionHandlerMap.get(conId);
        if (connectionHandler == null) {
            throw new IllegalArgumentException(String.format("Incorrect connection id=%s requested for Splunk FSH execution", conId));
        }
        return connectionHandler.getRemoteVersion();
    }

    /**
     * Only registers a handler; no login happens here. The first method that tests for a missing
     * service performs it. The counter read, handler construction and map insert all sit under the
     * map's lock, so each id is bound to exactly one handler.
     */
    public static String getNewConnection(SplunkSearchEndpoint sse) {
        String connectionId;
        synchronized (connectionHandlerMap) {
            connectionId = String.format("Connection_%d", conCounter);
            SplunkConnectionHandler connectionHandler = new SplunkConnectionHandler(sse);
            conCounter += 1;
           connectionHandlerMap.put(connectionId, connectionHandler);
        }
        return connectionId;
    }

    public static void cleanupConnection(String connectionId) {
        // The lookup happens outside the lock, so a concurrent cleanup may already have removed
        // this id from the map. close() and remove() are serialised against each other and
        // against getNewConnection; close() and the triggers' count updates share the handler's
        // lock.
        SplunkConnectionHandler connectionHandler = connectionHandlerMap.get(connectionId);
        if (connectionHandler == null) {
            logger.error("Connection id " + connectionId + " nonexistant i cleanup");
            throw new IllegalArgumentException(String.format("Incorrect connection id=%s requested for Splunk FSH execution", connectionId));
        }
        synchronized (connectionHandlerMap) {
            // The id is removed only when close() reports the count at zero. After that, every
            // call with this id throws IllegalArgumentException.
            if(connectionHandler.close()) {
                connectionHandlerMap.remove(connectionId);
                logger.info("All connections are done, so removing from the connection map");
            }
        }
    }

    /**
     * Logs entry, then rejects unknown ids before delegating. Each successful call must later be
     * matched by one cleanupConnection call with the same id.
     */
    public static Pair<String, Job> triggerPartitionedQuery(String fshRemoteSid, String originalUser, String conId, String searchToExecute, List<HostPort> toSendIP) {
        logger.info("Entering triggerPartitionedQuery");
        SplunkConnectionHandler connectionHandler = connectionHandlerMap.get(conId);
        if (connectionHandler == null) {
            logger.error("Connection id " + conId + " nonexistant i triggerPartitionedQuery");
            throw new IllegalArgumentException(String.format("Incorrect connection id=%s requested for Splunk FSH execution", conId));
        }
        return connectionHandler.triggerPartitionedQuery(fshRemoteSid, originalUser, searchToExecute, toSendIP);
    }

    /**
     * Rejects unknown ids and delegates. A successful call adds one to the handler's count, which
     * a matching cleanupConnection call must later remove.
     */
    public static Pair<String, Job> triggerNonPartitionedQuery(String fshRemoteSid, String conId, String searchToExecute) {
        SplunkConnectionHandler connectionHandler = connectionHandlerMap.get(conId);
        if (connectionHandler == null) {
            throw new IllegalArgumentException(String.format("Incorrect connection id=%s requested for Splunk FSH execution", conId));
        }
        return connectionHandler.triggerNonPartitionedQuery(fshRemoteSid, searchToExecute);
    }

    /**
     * Rejects unknown ids, logging an error first, then returns the remote maxresultrows value.
     */
    public static int getChunkSize(String connectionId) {
        SplunkConnectionHandler connectionHandler = connectionHandlerMap.get(connectionId);
        if (connectionHandler == null) {
            logger.error("Connection id " + connectionId + " nonexistant i getChunkSize");
            throw new IllegalArgumentException(String.format("Incorrect connection id=%s requested for Splunk FSH execution", connectionId));
        }
        return connectionHandler.getChunkSize();
    }

    /**
     * Rejects unknown ids and returns the raw text of the syntax-tree response for the given
     * search.
     */
    public static String getAST(String connectionId, String search) throws Exception {
        SplunkConnectionHandler connectionHandler = connectionHandlerMap.get(connectionId);
        if (connectionHandler == null) {
            throw new IllegalArgumentException(String.format("Incorrect connection id=%s requested for Splunk FSH execution", connectionId));
        }
        return connectionHandler.getAST(search);
    }

    /**
     * Rejects unknown ids, then blocks until the estimation job finishes and returns the summed
     * count. It does not change the handler's count.
     */
    public static Long getEstimatedEventCount(String connectionId, String searchForEstimation) throws Exception {
        SplunkConnectionHandler connectionHandler = connectionHandlerMap.get(connectionId);
        if (connectionHandler == null) {
            throw new IllegalArgumentException(String.format("Incorrect connection id=%s requested for Splunk FSH execution", connectionId));
        }
        return connectionHandler.getEstimatedEventCount(searchForEstimation);
    }

}
