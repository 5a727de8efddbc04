package com.splunk.df.search.compute;

import com.splunk.df.search.compute.spark.SparkClusterManager;

/**
 * Factory for the cluster manager of the compute engine (a Spark standalone master, read through
 * its web UI).
 */
public class ComputeEngineClusterManagerFactory {
	/**
	 * Eager and stateless, so one instance serves every caller.
	 */
	private static ComputeEngineClusterManagerFactory singleton = new ComputeEngineClusterManagerFactory();

	public static ComputeEngineClusterManagerFactory getInstance() {
		return singleton;
	}

	/** Reads the cluster once, from webUrl/json; the timeout is in seconds. */
	public ComputeEngineClusterManager getClusterManager(String webUrl, int timeoutSecs) {
		// Makes a new manager on each call. Nothing is cached between calls.
		return new SparkClusterManager(webUrl, timeoutSecs);
	}

	/** Number of data fabric applications running on the cluster. */
	public int getActiveDataFabricApps(String webUrl, int timeoutSecs) {
		return SparkClusterManager.activeDFSApps(webUrl, timeoutSecs);
	}
}
