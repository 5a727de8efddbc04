/*
 * Starts the master process: log4j is configured from etc/log-dfs.cfg under SPLUNK_HOME, a request
 * listener runs on its own thread for the given port, and a monitor task runs every second on the
 * shared scheduled pool. start blocks until the listener thread ends, then shuts the pool down and
 * waits for it to terminate; a shutdown hook stops all search executors when the JVM exits.
 */
package com.splunk.df.search;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class DFSMaster {
    static Logger logger = null;
    private final ScheduledExecutorService dfsScheduledExecutorService;

    static {
        // SPLUNK_HOME must be set: a null value makes Paths.get throw, which fails class
        // initialization.
        Path logCfg = Paths.get(System.getenv("SPLUNK_HOME"), "etc", "log-dfs.cfg");
        // Copied into a system property, which log4j's property configurator can substitute inside
        // the config file.
        System.setProperty("SPLUNK_HOME", System.getenv("SPLUNK_HOME"));
        PropertyConfigurator.configure(logCfg.toString());
        logger = Logger.getLogger(DFSMaster.class);
    }
    {
        dfsScheduledExecutorService =  Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors() * 2);
    }

    public void start(int port) {
        logger.info("Data Fabric Search (DFS) Version: 1.0.0");
        logger.info("Master Starting up");
        final DFSearchRequestListerner dfSearchRequestListerner = new DFSearchRequestListerner(dfsScheduledExecutorService,port);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                logger.info("Shutdown hook started running!");
                dfSearchRequestListerner.shutdownDFSSearchExecutors(ShutdownType.ALL);
                logger.info("Shutdown hook finished running!");
            }
        });
        Thread listenerThread = new Thread(dfSearchRequestListerner, "SearchRequestListener");
        listenerThread.start();
        dfsScheduledExecutorService.scheduleAtFixedRate(new DFSMonitoringDFSearchExecutors(), 0, 1, TimeUnit.SECONDS);
        try {
            listenerThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        dfsScheduledExecutorService.shutdown();
        // Shutting the pool down cancels the periodic monitor under the executor's default policy,
        // so this loop ends once running tasks finish.
        while(!dfsScheduledExecutorService.isTerminated()) {
            try {
                Thread.sleep(10);
            } catch (Throwable e) {
                // pass
            }
        }
    }

    public void stop() {
        if(!dfsScheduledExecutorService.isShutdown()) {
            dfsScheduledExecutorService.shutdown();
        }
    }


    public static void main(String[] args) {
       if(args.length != 1) {
           logger.error("Usage: DFSMaster port");
           System.err.println("Usage: DFSMaster port");
           System.exit(1);
       }
       DFSMaster master = new DFSMaster();
       master.start(Integer.valueOf(args[0]));
       master.stop();
    }
}
