/*
 * Reads the JSON status page of a Spark standalone master over HTTP and turns it into cluster
 * figures for the compute engine. getJson builds the "<web url>/json" address, falling back to the
 * SPARK_MASTER_WEB_URL environment variable, and parses the response. activeDFSApps uses getJson
 * to count running applications whose names start with a fixed prefix. The constructor calls
 * getJson once, stores the master's totals plus minimums over alive workers, and getClusterInfo
 * exposes those stored values. Nothing is refreshed after construction, so seeing cluster changes
 * needs a new instance.
 */
package com.splunk.df.search.compute.spark;

import com.splunk.df.search.compute.ComputeEngineClusterInfo;
import com.splunk.df.search.compute.ComputeEngineClusterManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class SparkClusterManager implements SparkComputeEngineConstants, ComputeEngineClusterManager {
    final static Logger logger = Logger.getLogger(SparkClusterManager.class);
    /**
     * Seconds, kept from the constructor argument and passed unchanged to getJson.
     */
    private int sparkMasterConnectTimeout;

    /**
     * Holds one alive worker's entry from the master's "workers" array; only cores and memory are
     * read back, and the other fields only feed toString.
     */
    private static class WorkerInfo {
        private String host;  // host of the worker
        private int cores;    // total available cores in the worker
        private int coresUsed; // used cores
        private int memoryMbs;  // total available memory MBs
        private int memoryUsedMbs;  // used memory MBs

        /**
         * getInt and getString throw JSONException when a key is missing or has the wrong type,
         * and the constructor's catch turns that into a RuntimeException.
         */
        WorkerInfo(JSONObject json) {
            host = json.getString("host");
            cores = json.getInt("cores");
            coresUsed = json.getInt("coresused");
            memoryMbs = json.getInt("memory");
            memoryUsedMbs = json.getInt("memoryused");
        }

        int cores() {
            return cores;
        }

        int memoryMbs() {
            return memoryMbs;
        }

        @Override
        public String toString() {
            return String.format("Spark worker: host: %s, cores: %d, cores used: %d, memory: %d mb, memory used: %d mb",
                    host, cores, coresUsed, memoryMbs, memoryUsedMbs);
        }
    }

    /**
     * Filled from the top-level fields of the master JSON, not summed from the workers.
     */
    private String masterUrl;  // spark cluster master url
    private int totalCores;    // total available cores in the cluster
    private int coresUsed;     // used cores in the cluster

    private int totalMemoryMbs;  // total available memory in the cluster
    private int totalMemoryUsedMbs;  // used memory in the cluster

    /**
     * Counts only workers in state ALIVE. Both minimums stay -1 when the array has entries but
     * none of them is alive.
     */
    private int numWorkers;
    private int minWorkerMemMbs;
    private int minWorkerCores;

    private ArrayList<WorkerInfo> workers = new ArrayList<>();

    /**
     * Every failure is rethrown as RuntimeException; the declared Exception comes from closing the
     * stream in the finally block. An explicit argument takes precedence over the environment
     * variable.
     */
    public static JSONObject getJson(String masterWebUrl, int sparkMasterConnectTimeout) throws Exception{
      if (masterWebUrl == null) {
          masterWebUrl = System.getenv("SPARK_MASTER_WEB_URL");
      }

      if (masterWebUrl == null) {
          throw new RuntimeException(String.format(
          	"%s environment variable not set, the value should be like: http://spark-master-ip:web-ui-port - PLS DO NOT PUT A SLASH 'AKA' '/' AT THE END!!!!!", "SPARK_MASTER_WEB_URL"));
      }
      
      while(!masterWebUrl.isEmpty() && masterWebUrl.charAt(masterWebUrl.length()-1) == '/') masterWebUrl = masterWebUrl.substring(0, masterWebUrl.length() - 1);
    	  
      final String masterJsonUrl = String.format("%s/json", masterWebUrl);
      
      logger.info(String.format("Spark master json url to be used: %s", masterJsonUrl));
      
      InputStream inStream = null;
      try {
        URL masterUrl = new URL(masterJsonUrl);
        URLConnection masterConn = masterUrl.openConnection();
        // URLConnection takes milliseconds, so an argument of 30 becomes 30000, and zero means no
        // connect timeout; no read timeout is set here.
        masterConn.setConnectTimeout(sparkMasterConnectTimeout * 1000);    // milliseconds
        masterConn.connect();

        inStream = masterConn.getInputStream();

        // The body is decoded as UTF-8 whatever charset the server declares. A body that is not a
        // JSON object makes the constructor throw, which lands in the Throwable branch.
        final String jsonStr = IOUtils.toString(inStream, Charset.forName("UTF-8"));
        return new JSONObject(jsonStr);
      } catch (SocketTimeoutException e) {
    	  String message = String.format("Connection to Compute Engine Master failed due to Socket Timeout (%s s)", Integer.toString(sparkMasterConnectTimeout) );
    	  logger.error(message);
    	  throw new RuntimeException(message, e);
      } catch (IOException e) {
    	  logger.error(String.format("IO Error when connecting to Compute Engine Master: %s", e.getMessage()));
    	  throw new RuntimeException(String.format("IO Error when connecting to Compute Engine Master:  %s", e.getMessage()), e);
    	  
      } catch (Throwable t) {
        logger.error(String.format("Error communicating with spark master: %s", t.getMessage()));
        throw new RuntimeException(String.format("Error communicating with spark master: %s", t.getMessage()), t);
      } finally {
        if (inStream != null) {
            inStream.close();
        }
      }
    }
    
    /**
     * Counts entries in "activeapps" whose state is RUNNING, ignoring case, and whose name starts
     * with "DATA_FABRIC_1.0.0". For example, a RUNNING app named "DATA_FABRIC_1.0.0-q1" counts,
     * while a WAITING app or one named "DATA_FABRIC_2" does not.
     */
    public static int activeDFSApps(
        final String masterWebUrl, 
        int sparkMasterConnectTimeout) {
      try {
        
        JSONObject json = getJson(masterWebUrl, sparkMasterConnectTimeout);
        
        int activeDFSAppCount = 0;
        
        final JSONArray activeAppArray = json.getJSONArray("activeapps");
        if (activeAppArray != null) {
          for (int i = 0; i < activeAppArray.length(); i++) {
                final JSONObject activeApp = activeAppArray.getJSONObject(i);
                String state = activeApp.getString("state");
                String appName = activeApp.getString("name");
                if (state.equalsIgnoreCase("RUNNING") && appName.startsWith("DATA_FABRIC_1.0.0")) {
                  activeDFSAppCount++;
                }
          }
        }
        
        return activeDFSAppCount;
      } catch (Throwable t) {
        logger.error(String.format("Error fetching spark cluster configuration json: %s", t.getMessage()), t);
        throw new RuntimeException(String.format("error fetching spark cluster configuration: %s", t.getMessage()), t);
      } 
    } 

    /**
     * Throws RuntimeException if the master cannot be read, if an expected key is missing, or if
     * the "workers" array is empty.
     */
    public SparkClusterManager(final String masterWebUrl, int sparkMasterConnectTimeout) {
        try {
            this.sparkMasterConnectTimeout = sparkMasterConnectTimeout;
            JSONObject json = getJson(masterWebUrl, this.sparkMasterConnectTimeout);

            masterUrl = json.getString("url");

            this.totalCores = json.getInt("cores");
            this.coresUsed = json.getInt("coresused");

            this.totalMemoryMbs = json.getInt("memory");
            this.totalMemoryUsedMbs = json.getInt("memoryused");

            final JSONArray workerArray = json.getJSONArray("workers");
            if (workerArray != null && workerArray.length() != 0) {
                // -1 means no alive worker has been seen yet, so the first alive worker sets each
                // minimum and later ones can only lower it; workers with 4096 and 2048 MB give
                // 2048.
                int minWorkerMemMbs = -1, minWorkerCores = -1;
                for (int i = 0; i < workerArray.length(); i++) {
                    final JSONObject workerJson = workerArray.getJSONObject(i);
                    final String state = workerJson.getString("state");
                    // Workers in any other state are skipped entirely and count toward neither
                    // numWorkers nor the minimums.
                    if (state.equalsIgnoreCase("ALIVE")) {
                        final WorkerInfo workerInfo = new WorkerInfo(workerJson);
                        workers.add(workerInfo);

                        if (minWorkerMemMbs < 0) {
                            minWorkerMemMbs = workerInfo.memoryMbs();
                        } else {
                            minWorkerMemMbs = Math.min(minWorkerMemMbs, workerInfo.memoryMbs());
                        }

                        if (minWorkerCores < 0) {
                            minWorkerCores = workerInfo.cores();
                        } else {
                            minWorkerCores = Math.min(minWorkerCores, workerInfo.cores());
                        }
                    }
                }

                this.minWorkerMemMbs = minWorkerMemMbs;
                this.minWorkerCores = minWorkerCores;
            } else {
                // Thrown inside the try, so the catch below wraps it again with the "Error
                // fetching" prefix.
                throw new RuntimeException(String.format("spark cluster (%s) does not have any workers registered with the master, pls add workers before starting to use dfs", masterWebUrl));
            }

            this.numWorkers = workers.size();

        } catch (Throwable t) {
            logger.error(String.format("Error fetching spark cluster configuration json: %s", t.getMessage()), t);
            throw new RuntimeException(String.format("Error fetching spark cluster configuration: %s", t.getMessage()), t);
        }
    }

    /**
     * Each call returns a new view whose methods read this manager's fields at call time; only the
     * constructor writes those fields, so every view reports the same snapshot.
     */
    @Override
    public ComputeEngineClusterInfo getClusterInfo() {
        return new ComputeEngineClusterInfo() {
            @Override
            public int totalCores() {
                return totalCores;
            }

            @Override
            public int totalMemoryMbs() {
                return totalMemoryMbs;
            }

            @Override
            public int usedMemoryMbs() { return totalMemoryUsedMbs; }

            @Override
            public String masterUrl() {
                return masterUrl;
            }

            @Override
            public String toString() {
                return String.format("Spark cluster: master url: %s, total cores: %d, cores used: %d, total memory: %d mb, memory used: %d mb, number of workers: %d, min worker memory: %d mb, min worker cores: %d",
                        masterUrl, totalCores, coresUsed, totalMemoryMbs, totalMemoryUsedMbs, numWorkers, minWorkerMemMbs, minWorkerCores);
            }

            @Override
            public int coresUsed() {
                return coresUsed;
            }

            @Override
            public int minWorkerMemMbs() {
                return minWorkerMemMbs;
            }

            @Override
            public int minWorkerCores() {
                return minWorkerCores;
            }

            @Override
            public int numWorkers() {
                return numWorkers;
            }
        };
    }
}
