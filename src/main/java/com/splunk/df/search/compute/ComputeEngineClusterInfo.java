package com.splunk.df.search.compute;

/**
 * Basic information about the underlying compute engine.
 *
 */
public interface ComputeEngineClusterInfo {

  /**
   * Core and memory totals cover the whole cluster; per-worker minimums are separate.
   */
  int totalCores();

  int totalMemoryMbs();

  int usedMemoryMbs();

  String masterUrl();

  int coresUsed();

  int minWorkerMemMbs();

  int minWorkerCores();

  int numWorkers();

}
