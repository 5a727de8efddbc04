package com.splunk.df.search.compute;

/**
 * Picks partition counts per operation kind from an estimated input size and the current partition
 * count.
 */
public interface ExecutionHints {

  /**
   * Returns the partition count to use for a group-by reduce.
   */
  int reducePartitionCount(long estimatedInputSize, int numPartitions);

  /**
   * Returns the partition count to use for a sort.
   */
  int sortPartitionCount(long estimatedInputData, int numPartitions);

  /**
   * Returns the partition count for a join judged light; joinPartitionCount covers the general
   * case.
   */
  int lightJoinPartitionCount(long estimatedInputData, int numPartitions);

  /**
   * Returns the partition count for a general join.
   */
  int joinPartitionCount(long estimatedInputData, int numPartitions);

  /**
   * Fallback partition count, driven by estimated memory rather than input size.
   */
  int defaultPartitionCount(long estimatedMemoryNeeded, int numPartitions);
}
