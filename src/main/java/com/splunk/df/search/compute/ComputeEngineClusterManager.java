package com.splunk.df.search.compute;

/**
 * Reads the state of the compute cluster.
 */
public interface ComputeEngineClusterManager {
  ComputeEngineClusterInfo getClusterInfo();
}
