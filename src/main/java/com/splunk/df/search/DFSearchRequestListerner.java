/*
 * Runs a TCP service bound to the loopback address. For each connection it reads one
 * comma-separated request line, picks a handler by the line's protocol prefix and answers on the
 * same socket. Each accepted connection gets its own thread. New searches, cancels and coordinator
 * updates are passed to the shared scheduled executor, which also runs the periodic monitor, while
 * security bootstrap, SSL config and shutdown are handled on the connection thread. All these
 * tasks share one DFSResourceManager, and shutdown requests stop the executor; the ALL type first
 * tells every registered coordinator port to shut down.
 */
package com.splunk.df.search;

import com.splunk.df.security.DFSSecurityUtils;
import com.splunk.df.security.SSLConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/*
 * This is the main service listening for DFS search requests
 */
public class DFSearchRequestListerner extends DFCRunnable {
  final static Logger logger = Logger
      .getLogger(DFSearchRequestListerner.class);
  private Boolean errorState = false;
  private final int dfsMasterPort;
  /**
   * One manager shared by every dispatcher, canceler and update task; the update task holds its
   * monitor while removing an entry.
   */
  private DFSResourceManager dfsResourceManager = new DFSResourceManager();
  /**
   * Runs the monitor, the request tasks and the update tasks, so stopping it in shutdown() stops
   * all of them.
   */
  private final ScheduledExecutorService scheduledExecutorService;

  public DFSearchRequestListerner(ScheduledExecutorService scheduledExecutorService,
      int port){
    this.dfsMasterPort = port;
    this.scheduledExecutorService = scheduledExecutorService;
    // The monitor starts at once and repeats every 30 seconds, so the executor must not be shut
    // down when this constructor runs.
    this.scheduledExecutorService
            .scheduleAtFixedRate(new DFSMonitoringDFSearchExecutors(), 0,
                    30, TimeUnit.SECONDS);
  }

  @Override
  protected void runInternal() throws Exception {
    logger.info("DFS master service port:" + this.dfsMasterPort);

    ServerSocket listener = null;
    Socket socket = null;
    // handed to the handlers, none of which sets it; a failed request gets the
    // exception info back whenever its writer is open, and its socket is closed.
    final boolean[] notifyBack = new boolean[1];
    try {
      // Backlog 0 makes ServerSocket use its default queue length, and a null host name resolves
      // to the loopback address, so only local processes can connect.
      listener = new ServerSocket(this.dfsMasterPort, 0, InetAddress.getByName(null));
      logger.info("Started DFS master on: " + listener.getLocalSocketAddress().toString());
      // accept() blocks and never returns null, so this loop ends only when accept throws; control
      // then passes to the outer catch and the finally block.
      while ((socket = listener.accept()) != null) {
        // A final copy is needed because the anonymous class cannot capture socket, which the loop
        // reassigns.
        final Socket temps = socket;
        new Thread(new DFCRunnable() {

          @Override
          protected void runInternal() {
            StringBuilder input = new StringBuilder();
            BufferedReader br = null;
            BufferedWriter bw = null;
            try {
              DFSearchRequestListerner.logger.info("Listening for new Request");

              br = new BufferedReader(new InputStreamReader(
                  temps.getInputStream()));
              bw = new BufferedWriter(
                  new OutputStreamWriter(temps.getOutputStream()));
              // For new and cancel requests the reader and writer are left open because the
              // scheduled task receives them and answers on them; the other branches close both,
              // which also closes the socket without a reply unless their handler wrote one.
              switch (checkRequest(br, input)) {
                case PROTO_DFS_NEWREQUEST:
                  handleNewRequest(input, notifyBack, br, bw);
                  break;
                case PROTO_DFS_SECURITY_BOOTSTRAP_REQ:
                  handleSecurityBootStrap(input, bw);
                  br.close();
                  bw.close();
                  break;
                case PROTO_DFS_SSL_CONFIG_REQ:
                  handleSSLConfigRequest(bw);
                  br.close();
                  bw.close();
                  break;
                case PROTO_DFS_SHUTDOWN:
                  handleShutdown(input);
                  br.close();
                  bw.close();
                  break;
                case PROTO_DFS_SEARCH_UPDATE:
                  br.close();
                  bw.close();
                  break;
                case PROTO_DFS_SEARCH_COORDINATOR_UPDATE:
                  handleUpdateDfc(input, notifyBack);
                  br.close();
                  bw.close();
                  break;
                case PROTO_DFS_REPORT_SYSTEM_STATUS:
                  br.close();
                  bw.close();
                  break;
                case PROTO_DFS_CANCEL_SEARCH:
                  handleCancelRequest(input, br, bw, dfsResourceManager);
                  break;
                default:
                  DFSearchRequestListerner.logger.warn("Search sent incorrect message to DFS master");
                  br.close();
                  bw.close();
                  break;
              }

            } catch (Throwable t) {
              // This also catches the NullPointerException thrown when the peer closes before
              // sending a full line, so such a peer still gets a FAILED line if it is listening.
              DFSearchRequestListerner.logger.error(String.format(
                      "Error processing request: %s", t.getMessage()), t);
              if (bw != null) {
                try {
                  bw.write(DFSProtocolConstants.PROTO_DFS_FAILED.toString()
                          + "," + t.toString() + "\n");
                  bw.flush();
                  temps.close();
                } catch (IOException ex) {
                  DFSearchRequestListerner.logger.error(ex.toString());
                }
              }
            }
          }
        }).start();
      }
    } catch (Throwable t) {
      logger.error(String.format("Error processing request: %s",
              t.getMessage()), t);
      t.printStackTrace();
    } finally {
      try {
        // Errors in this block are swallowed so that performCheckPoint still runs.
        if (listener != null) {
          listener.close();
        }
        // A forced shutdown uses shutdownNow, which interrupts running executor tasks and drops
        // queued ones.
        if (errorState) {
          shutdown(ShutdownType.FORCED);
        }
      } catch (Throwable t2) {
      }
      performCheckPoint();
    }

  }

  private void handleNewRequest(StringBuilder input, boolean[] notifyback,
      BufferedReader br, BufferedWriter bw) {
    logger.info(String.format(
            "DFS master port:%d new search request: %s", this.dfsMasterPort,
            input));
    // A delay of 0 queues the dispatcher at once. The dispatcher takes the connection's reader and
    // writer, so the socket lives until the dispatcher closes it.
    scheduledExecutorService.schedule(new DFSearchDispatcher(input,
            this.dfsMasterPort, br, bw, this.dfsResourceManager), 0,
            TimeUnit.SECONDS);
  }

  private void handleCancelRequest(StringBuilder input, BufferedReader br,
      BufferedWriter bw, DFSResourceManager dfsResourceManager) {
    logger.info(String.format("DFS master cancel search request: %s", input));
    // Scheduled like a new request, handing over the open reader, the open writer and the shared
    // resource manager.
    scheduledExecutorService.schedule(new DFSeachCanceler(input, br, bw,
            dfsResourceManager), 0, TimeUnit.SECONDS);
  }

  private void handleSecurityBootStrap(StringBuilder input, BufferedWriter bw){
    logger.info("DFS master security bootstrap request");
    try {
      // Create SSL config
      // SSLConfig class is Singleton
      SSLConfig sslConfig = SSLConfig.getInstance(input.toString());
      // Default certificates are generated only when none of the three certificate sources is
      // configured. Any exception, including one from getInstance, sends a FAILED line instead of
      // ACK.
      if (!sslConfig.isOverrideDefaultCertificate()
              && !sslConfig.isUseSparkSecurityConfigs()
              && !sslConfig.isUseNodeSpecificCertificates()) {
        DFSSecurityUtils.generateDefaultCertificates();
      }
      String payload = String.format("%s\n", DFSProtocolConstants.PROTO_DFS_ACK.toString());
      bw.write(payload);
      bw.flush();
    } catch (Exception e) {
      logger.error("Security bootstrap fail",e);
      String payload = String.format("%s\n", DFSProtocolConstants.PROTO_DFS_FAILED.toString());
      try {
        bw.write(payload);
        bw.flush();
      } catch (IOException e1) {
        logger.error("Failed to send error message back to splunkd", e1);
      }
    }
  }

  private void handleSSLConfigRequest(BufferedWriter bw){
    logger.info("Start send SSLConfig to DFC");
    try {
      // The server config string is written as-is, with no newline added. An IOException is only
      // logged, and the caller then closes the connection.
      bw.write(SSLConfig.getInstance().getServerConf());
      bw.flush();
    } catch (IOException e) {
      logger.error("Unable to send SSLConfig to DFC",e);
    }
  }

  private void handleUpdateDfc(StringBuilder input, boolean[] notifyback) {

    class UpdateExecutor extends DFCRunnable {
      private StringBuilder input = null;

      UpdateExecutor(StringBuilder input, boolean[] notifyback) {
        this.input = input;
      }

      @Override
      protected void runInternal() {
        // The fields are id, state, an unread third field and port: "dfc7,2,x,41000" gives id
        // dfc7, state 2 and port 41000. Fewer than four fields or a non-numeric state or port
        // throws inside this scheduled task, after the connection has already been closed.
        String[] tokens = this.input.toString().split(",");
        String dfcId = tokens[0]; // searchExecutorId
        DFSearchRequestListerner.logger
                .info(String
                        .format("DFC id received in handle update to dfc callback: %s",
                                dfcId));
        int state = Integer.valueOf(tokens[1]);
        int dfcPort = Integer.parseInt(tokens[3]);

        DFSSearchCoordinatorState stateobj =
                DFSSearchCoordinatorState.getSearchExecutorState(state);
        final DFExecutionType executionType = DFExecutionType.BATCH;
        // Only BATCH entries are looked up; an update for an id with no entry is dropped without a
        // log line.
        DFSResourceManager.DFSResourceInfo dri = dfsResourceManager.getResourceInfo(dfcId, executionType);
        if (dri != null) {
          dri.setCoordinatorPort(dfcPort);
          dri.setCoordinatorState(stateobj);
          DFSearchRequestListerner.logger.info(String.format(
                  "Received dfc state update: dfc id: %s, state: %s, dfc port: %d",
                  dfcId, stateobj.toString(), dfcPort));
          // A coordinator that reports SHUTDOWN has its port and state set and is then removed
          // from the manager.
          if (stateobj.equals(DFSSearchCoordinatorState.SHUTDOWN)) {
            synchronized (dfsResourceManager) {
              dfsResourceManager.removeResourceInfo(dfcId, executionType);
            }
          }
        }
      }
    }
    scheduledExecutorService.schedule(new UpdateExecutor(input, notifyback), 0, TimeUnit.SECONDS);
  }

  private void handleShutdown(StringBuilder input) throws InterruptedException {
    String[] tokens = input.toString().split(",");
    // Only the first field is read. A non-numeric value throws NumberFormatException on the
    // connection thread, which replies with a FAILED line.
    int shutdownState = Integer.valueOf(tokens[0]);
    shutdown(ShutdownType.getShutDownType(shutdownState));
  }

  private void shutdown(ShutdownType shutdownState) throws InterruptedException{
    // A type matching none of the three branches leaves the executor running.
    if (shutdownState==ShutdownType.FORCED){
      scheduledExecutorService.shutdownNow();
    } else if (shutdownState==ShutdownType.REGULAR){
      scheduledExecutorService.shutdown();
      // Waits at most 600 seconds and ignores the result, so it returns after the timeout even
      // when tasks are still running.
      scheduledExecutorService.awaitTermination(600,TimeUnit.SECONDS);

    } else if (shutdownState==ShutdownType.ALL){
      // Coordinators are told to shut down before the executor stops accepting tasks.
      shutdownDFSSearchExecutors(shutdownState);
      scheduledExecutorService.shutdown();
      scheduledExecutorService.awaitTermination(600,TimeUnit.SECONDS);
    }
  }

  private void performCheckPoint() {
  }

  public void shutdownDFSSearchExecutors(ShutdownType shutdownState) {
    logger.info("Invoked with shutdown state: " + shutdownState);
    HashMap<String, Integer> allCoordinator =
            new HashMap<String, Integer>();

    // The map is filled with coordinator ids mapped to their ports, which are then contacted one
    // by one.
    dfsResourceManager.ShutAndGetAllCoordinatorInfo(allCoordinator);

    Iterator<Map.Entry<String, Integer>> it = allCoordinator.entrySet().iterator();
    while (it.hasNext()) {
      try {
        int port = it.next().getValue();
        // Each coordinator listens on the local host, so only its port is taken from the map.
        Socket socket = new Socket("127.0.0.1", port);
        try {
          OutputStream os = socket.getOutputStream();
          BufferedWriter bw =
                  new BufferedWriter(new OutputStreamWriter(os));
          // The message is the shutdown token, a comma and the shutdown type's string form, ending
          // with a newline; no reply is read.
          bw.write(DFSProtocolConstants.PROTO_DFS_SHUTDOWN.toString() + ","
                  + shutdownState + "\n");
          bw.flush();
          bw.close();
        } finally {
          socket.close();
        }
      } catch (IOException | IllegalArgumentException e) { // port -1: registered, not started yet
        // A failure for one coordinator is logged and the loop moves on to the next.
        logger.warn(e.getMessage());
      }
    }
  }


  // Reads one request line, determines its protocol type and appends the
  // remaining arguments to the given builder.
  private DFSProtocolConstants checkRequest(BufferedReader br,
      StringBuilder arguments) throws IOException, TimeoutException {
    DFSProtocolConstants status = null;
    // readLine returns null at end of stream, and the startsWith call below then throws a
    // NullPointerException that the caller's catch handles.
    String input = br.readLine();
    
    // Bootstrap lines are not logged in full; only the prefix name is written.
    if(!(input.startsWith(DFSProtocolConstants.PROTO_DFS_SECURITY_BOOTSTRAP_REQ.toString()))){
      logger.info("Request:" + input + ";" + DFSProtocolConstants.PROTO_DFS_NEWREQUEST);
    } else {
      logger.info("---->" + DFSProtocolConstants.PROTO_DFS_SECURITY_BOOTSTRAP_REQ.toString());
    }
    // Prefixes are tested in order, so the first match wins. substring(length + 1) drops the
    // prefix and the one separator after it, so for a 10-character prefix, "<prefix>,a,b" leaves
    // "a,b".
    if (input.startsWith(DFSProtocolConstants.PROTO_DFS_NEWREQUEST.toString())) {
      status = DFSProtocolConstants.PROTO_DFS_NEWREQUEST;
      input = input.substring(DFSProtocolConstants.PROTO_DFS_NEWREQUEST.toString().length() + 1);
    } else if (input.startsWith(DFSProtocolConstants.PROTO_DFS_SECURITY_BOOTSTRAP_REQ.toString())) {
      status = DFSProtocolConstants.PROTO_DFS_SECURITY_BOOTSTRAP_REQ;
      input = input.substring(DFSProtocolConstants.PROTO_DFS_SECURITY_BOOTSTRAP_REQ.toString().length() + 1);
    } else if (input.startsWith(DFSProtocolConstants.PROTO_DFS_SSL_CONFIG_REQ.toString())) {
      // Unlike the other branches, the whole line is kept, because the SSL config handler reads no
      // arguments.
      status = DFSProtocolConstants.PROTO_DFS_SSL_CONFIG_REQ;
    } else if (input.startsWith(DFSProtocolConstants.PROTO_DFS_SEARCH_UPDATE.toString())) {
      status = DFSProtocolConstants.PROTO_DFS_SEARCH_UPDATE;
      input = input.substring(DFSProtocolConstants.PROTO_DFS_SEARCH_UPDATE.toString().length() + 1);
    } else if (input.startsWith(DFSProtocolConstants.PROTO_DFS_SEARCH_COORDINATOR_UPDATE.toString())) {
      status = DFSProtocolConstants.PROTO_DFS_SEARCH_COORDINATOR_UPDATE;
      input = input.substring(DFSProtocolConstants.PROTO_DFS_SEARCH_COORDINATOR_UPDATE.toString().length() + 1);
    } else if (input.startsWith(DFSProtocolConstants.PROTO_DFS_REPORT_SYSTEM_STATUS.toString())) {
      status = DFSProtocolConstants.PROTO_DFS_REPORT_SYSTEM_STATUS;
      input = input.substring(DFSProtocolConstants.PROTO_DFS_REPORT_SYSTEM_STATUS.toString().length() + 1);
    } else if (input.startsWith(DFSProtocolConstants.PROTO_DFS_SHUTDOWN.toString())) {
      status = DFSProtocolConstants.PROTO_DFS_SHUTDOWN;
      input = input.substring(DFSProtocolConstants.PROTO_DFS_SHUTDOWN.toString().length() + 1);
    } else if (input.startsWith(DFSProtocolConstants.PROTO_DFS_SEARCH_UPDATE.toString())) {
      status = DFSProtocolConstants.PROTO_DFS_SEARCH_UPDATE;
      input = input.substring(DFSProtocolConstants.PROTO_DFS_SEARCH_UPDATE.toString().length() + 1);
    } else if (input.startsWith(DFSProtocolConstants.PROTO_DFS_CANCEL_SEARCH.toString())) {
      status = DFSProtocolConstants.PROTO_DFS_CANCEL_SEARCH;
      input = input.substring(DFSProtocolConstants.PROTO_DFS_CANCEL_SEARCH.toString().length() + 1);
    }
    // An unmatched line keeps its full text and becomes INVALID_REQUEST, which the caller's
    // default branch logs before closing the connection.
    if (status == null) {
      status = DFSProtocolConstants.PROTO_DFS_INVALID_REQUEST;
    }
    // The builder is appended to, not cleared, so the caller passes a new, empty one for each
    // connection.
    arguments.append(input);
    return status;

  }

}
