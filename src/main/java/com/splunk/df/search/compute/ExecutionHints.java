package com.splunk.df.search.compute;

/**
 * Picks partition counts per operation kind from an estimated input size and the number of
 * fields.
 */
public interface ExecutionHints {

  /**
   * Returns the partition count to use for a group-by reduce.
   */
  int reducePartitionCount(long estimatedInputSize, int numFields);

  /**
   * Returns the partition count to use for a sort.
   */
  int sortPartitionCount(long estimatedInputData, int numFields);

  /**
   * Returns the partition count for a join judged light; joinPartitionCount covers the general
   * case.
   */
  int lightJoinPartitionCount(long estimatedInputData, int numFields);

  /**
   * Returns the partition count for a general join.
   */
  int joinPartitionCount(long estimatedInputData, int numFields);

  /**
   * Fallback partition count for any other operation, sized from the estimated input size.
   */
  int defaultPartitionCount(long estimatedInputSize, int numFields);
}
