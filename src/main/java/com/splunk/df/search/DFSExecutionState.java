package com.splunk.df.search;

/**
 * Where the remote searches of a phase run. The ordinal goes to the search head as dfsExecutionMode.
 */
public enum DFSExecutionState {
  /**
   * Reordering these changes the numbers the search head receives.
   */
  UNKNOWN, LOCAL_ONLY, FEDERATED_ONLY, MIXED_MODE
}
