/*
 * Turns executor and driver memory and core counts into partition counts for reduce, sort, join
 * and default stages. reducePartitionCount scales a maximum partition size by a memory/cores
 * factor and a per-field factor, then divides the record count by it. Each public count is at
 * least the core count and is checked against a ceiling that grows with driver memory. Sort and
 * join counts are derived from the reduce count.
 */
package com.splunk.df.search.compute.spark;

import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.ExecutionHints;

import org.apache.log4j.Logger;

public class SparkExecutionHints implements ExecutionHints, ComputeEngineConstants {

	static final Logger logger = Logger.getLogger(SparkExecutionHints.class);

	private final double dfcExecutorMemMbs;
	private final double dfcDriverMemMbs;
	private final int dfcNumCores;
	private final double dfcCoresPerExecutor;
	private final double factor;
	private final long maxReducePartitionSize;

	
	

	public SparkExecutionHints(double dfcExecutorMemMbs, double dfcDriverMemMbs, int dfcNumCores, double dfcCoresPerExecutor,
			long maxReducePartitionSize) {
		super();
		this.dfcExecutorMemMbs = dfcExecutorMemMbs;
		this.dfcDriverMemMbs = dfcDriverMemMbs;
		this.dfcNumCores = dfcNumCores;
		this.dfcCoresPerExecutor = dfcCoresPerExecutor;
		// Example: executor memory twice DEFAULT_EXECUTOR_MEMORY_MBS with
		// DEFAULT_CORES_PER_EXECUTOR cores gives 2.0; doubling the cores as well brings it back to
		// 1.0.
		this.factor = ((dfcExecutorMemMbs/DEFAULT_EXECUTOR_MEMORY_MBS)*(DEFAULT_CORES_PER_EXECUTOR/dfcCoresPerExecutor));
		this.maxReducePartitionSize = maxReducePartitionSize;
	}

	
	/**
	 * Overriding this changes where getMaxReducePartitionSize reads its override;
	 * getSortParRatioToReduce calls System.getenv directly.
	 */
	protected String getEnv(String name) {
		return System.getenv(name);
	}

	/**
	 * A non-blank MAX_REDUCE_PARTITION_SIZE environment variable replaces the constructor value on
	 * every call; a non-numeric value throws NumberFormatException.
	 */
	public long getMaxReducePartitionSize() {
		long parSize = maxReducePartitionSize;
		String parSizeStr = getEnv("MAX_REDUCE_PARTITION_SIZE");
		if (parSizeStr != null && !parSizeStr.trim().isEmpty()) {
			parSize = Long.valueOf(parSizeStr);
			logger.info(String.format("Getting maximum reduce partition size from env variables: MAX_REDUCE_PARTITION_SIZE=%d",
					parSize));
		}
		logger.info(String.format("Max overall reduce partition size capped at: %d", parSize));
		return parSize;
	}

	@Override
	public int reducePartitionCount(long recsCount, int numfields) {
		// Zero would divide DEFAULT_NUM_FIELDS by zero, so it counts as one field.
		if (numfields == 0) {
			numfields = 1;
			logger.warn(String.format("Num fields value was 0 defaulting to 1"));
		}
		double reduceParSizeDbl = getMaxReducePartitionSize();
		double numFieldsDbl = numfields;
		double fieldFactor = (DEFAULT_NUM_FIELDS/numFieldsDbl); 
		// scale the partition size by executor memory/cores and by the number of fields
		long reduceParSize = (int) ((reduceParSizeDbl * factor) * fieldFactor );
		// Capping keeps a factor above 1 from growing partitions past the maximum. Example:
		// maximum 100000, factor 2, fieldFactor 1 gives 200000, capped to 100000; 1000000 records
		// then give 10 partitions, raised to 16 with 16 cores.
		reduceParSize = Math.min(reduceParSize, getMaxReducePartitionSize());
		int numPars = (int) (recsCount / reduceParSize);
		numPars = Math.max(dfcNumCores, numPars);	
		checkAllowedPartitions(numPars);
		logger.info(String.format(
				"Record count: %d, reduce partition count: %d, reduce par size: %d, cores per exec: %.2f, executor memory in mbs: %.2f, num fields: %d",
				recsCount, numPars, reduceParSize, dfcCoresPerExecutor, dfcExecutorMemMbs, numfields));
		return numPars;
	}

	private void checkAllowedPartitions(int numPars) {
		// Twice DEFAULT_DRIVER_MEMORY_MBS doubles MAX_PARTITIONS_POSSIBLE_ON_4G_DRIVER; the
		// ceiling is never below the core count.
		int maxPars = (int) (MAX_PARTITIONS_POSSIBLE_ON_4G_DRIVER * (dfcDriverMemMbs / DEFAULT_DRIVER_MEMORY_MBS));
		maxPars = Math.max(dfcNumCores, maxPars);
		if (numPars > maxPars)
			throw new RuntimeException(
					String.format("maximum tasks which can be executed by this driver with mem: %.2f mbs is: %d, while the requested partitions: %d, pls increase driver memory", 
					dfcDriverMemMbs, 
					maxPars, 
					numPars));
	}

	

	private static double getSortParRatioToReduce() {
		// check if overriden
		double ratio = DEFAULT_SORT_PARTITION_RATIO_TO_REDUCE;
		String ratioStr = System.getenv("SORT_PARTITION_TO_REDUCE_RATIO");
		// An unparsable value is logged and the default kept, unlike the partition-size override,
		// which throws.
		if (ratioStr != null) {
			try {
				ratio = Double.valueOf(ratioStr);
				logger.info(String.format("sort partition ratio to reduce overridden by envvar: %.2f", ratio));
			} catch (Throwable t) {
				logger.warn(
						String.format("could not parse sort partition ratio to reduce: %s as double", ratioStr));
			}
		}
		logger.info(String.format("sort partition to reduce partition to be used: %.2f", ratio));
		return ratio;
	}

	@Override
	public int sortPartitionCount(long recsCount, int numfields) {
		// Truncated, floored at the core count and checked again, since a ratio above 1 can exceed
		// the ceiling the reduce count passed.
		int numPars = (int) (reducePartitionCount(recsCount, numfields) * getSortParRatioToReduce());
		numPars = Math.max(dfcNumCores, numPars);
		checkAllowedPartitions(numPars);
		
		logger.info(String.format("sort partition count set to: %d", numPars));
		return numPars;
	}

	@Override
	public int lightJoinPartitionCount(long recsCount, int numfields) {
		// Fifty times the reduce count; the ceiling check runs on that product before the
		// core-count floor.
		int numPars = reducePartitionCount(recsCount, numfields) * 50;
		checkAllowedPartitions(numPars);
		numPars = Math.max(dfcNumCores, numPars);
		return numPars;
	}

	@Override
	public int joinPartitionCount(long recsCount, int numfields) {
		int numPars = reducePartitionCount(recsCount, numfields) * 50;
		checkAllowedPartitions(numPars);
		numPars = Math.max(dfcNumCores, numPars);
		return numPars;
	}

	@Override
	public int defaultPartitionCount(long recsCount, int numFields) {
		return reducePartitionCount(recsCount, numFields);
	}

}
