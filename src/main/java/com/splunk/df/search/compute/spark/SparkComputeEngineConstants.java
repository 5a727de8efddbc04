/*
 * Holds the context key for the JavaSparkContext, a master web URL key name, and the exact Spark
 * versions checkVersion accepts.
 */
package com.splunk.df.search.compute.spark;

import com.splunk.df.search.compute.ComputeEngineConstants;

public interface SparkComputeEngineConstants extends ComputeEngineConstants {
	public static final String SDE_JAVA_SPARK_CONTEXT = "java.spark.context";
	public static final String SPARK_MASTER_WEB_URL = "SPARK_MASTER_WEB_URL";
	public static final String[] supportedVersions = new String[]{"1.6.3", "2.3.0", "3.5.10"};
}
