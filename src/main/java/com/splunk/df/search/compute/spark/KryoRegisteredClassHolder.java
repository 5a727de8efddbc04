/*
 * Lists the classes to register with the Kryo serializer so that search results, field values,
 * aggregation states and AST nodes can be sent between Spark processes. The fixed CLASSES array is
 * built once, when the class loads. getClasses returns that array as is, or a copy extended with
 * class names taken from a comma-separated string. Any name that cannot be loaded goes through
 * getClassObject, which logs it and substitutes String.class instead of throwing, so building the
 * list never fails on a missing class.
 */
package com.splunk.df.search.compute.spark;

import com.clearspring.analytics.stream.cardinality.HyperLogLog;
import com.clearspring.analytics.stream.cardinality.RegisterSet;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandProperties;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.HeadCommand;
import com.splunk.commons.ast.nodes.expressions.AggregateFunction;
import com.splunk.commons.search.HostPort;
import com.splunk.commons.visitors.ExpressionEvaluator;
import com.splunk.df.search.FSHMetricsInfo;
import com.splunk.df.search.FederatedDataSetInfo;
import com.splunk.df.search.FederatedDeploymentInfo;
import com.splunk.df.search.SplunkFederatedMetaInfo;
import com.splunk.df.search.SplunkReleaseVersion;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.SearchResultImpl;
import com.splunk.df.search.compute.SplunkSearchEndpoint;
import com.splunk.df.search.compute.objects.SearchObject;
import com.splunk.df.search.compute.objects._Long;
import com.splunk.df.search.compute.objects._String;
import com.splunk.df.search.compute.sdk.Pair;
import com.splunk.df.search.compute.transformers.AggregatorFactory;
import com.splunk.df.search.compute.transformers.aggregatevalues.CountAggregateValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.CountAndSumAggregateValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.CountSumAndSumSqAggregateValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.EdcErrorAggregateValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.EdcErrorInfo;
import com.splunk.df.search.compute.transformers.aggregatevalues.EstimateQuantileValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.HyperLogLogAggregateValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.ListAggregateValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.OrderAggregateValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.RangeAggregateValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.SetAggregateValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.SparklineAggregateValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.ThresholdAggregateValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.TimeAndValAggregateValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.ValuesAndCountsAggregateValue;
import com.splunk.df.util.DFSException;
import com.splunk.df.util.HyperLogLogUtils;
import com.tdunning.math.stats.MergingDigest;
import com.tdunning.math.stats.TDigest;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.apache.spark.util.collection.CompactBuffer;

// NOTE:
// 1. THIS IS NOT A UTILITY CLASS
// 2. ONLY STATIC FIELD. DO NOT ADD ANY INSTANCE VIARABLE.
//
// Classes registered with the Kryo serializer for
// serialization/de-serialization over the wire.
public class KryoRegisteredClassHolder {

	/**
	 * Used only by getClassObject, to report names that could not be loaded.
	 */
	static Logger logger = Logger.getLogger(KryoRegisteredClassHolder.class);

	/**
	 * Kryo numbers registered classes in the order they are registered, so inserting, removing or
	 * reordering entries changes those numbers. Every process that reads or writes the same
	 * serialized data must build the same list. Scala runtime classes are looked up by name, so a
	 * Scala library that lacks one of them puts String.class in that slot instead of raising an
	 * error.
	 */
	public static final Class[] CLASSES = new Class[]{
			SearchResultImpl.class,
			Pair.class,
			SearchResultFactory.TimeField.class,
			SearchResultFactory.StringField.class,
			SearchResultFactory.IPAddress.class,
			SearchResultFactory.NullField.class,
			SearchObject.class,
			_Long.class,
			_String.class,
			Class.class,
			HashMap.class,
			Random.class,
			TreeMap.class,
			CommandProperties.class,
			Object[].class,
			String[].class,
			Long.class,
			Integer.class,
			Double.class,
			ArrayList.class,
			List.class,
			long[].class,
			Set.class,
			HashSet.class,
			HyperLogLog.class,
			RegisterSet.class,
			byte[].class,
			TDigest.class,
			ByteBuffer.class,
			MergingDigest.class,
			AtomicLong.class,
			double[].class,
			int[].class,
			CommandNode.class,
			CommandProperties.class,
			ExpressionEvaluator.class,
			HeadCommand.class,
			IWherePredicate.class,
			Node.class,
			HostPort.class,
			SplunkSearchEndpoint.class,
			SplunkFederatedMetaInfo.class,
			HostPort.class,
			getClassObject("scala.collection.mutable.WrappedArray$ofRef"),
			getClassObject("scala.reflect.ClassTag$GenericClassTag"),
			CompactBuffer[].class,
			AggregateFunction.class,
			AggregatorFactory.BaseAggregator.class,
			AggregatorFactory.CountAggregator.class,
			AggregatorFactory.CountAndSumAggregator.class,
			AggregatorFactory.DistinctValuesAggregator.class,
			AggregatorFactory.ValuesAndCountsAggregator.class,
			AggregatorFactory.EarliestAggregator.class,
			AggregatorFactory.LatestAggregator.class,
			AggregatorFactory.TimeValueAggregator.class,
			AggregatorFactory.TimeValueAggregator.COMPARE_FUNCTION.class,
			AggregatorFactory.ThresholdValueAggregator.class,
			AggregatorFactory.ThresholdValueAggregator.THRESHOLD_FUNCTION.class,
			AggregatorFactory.MaxAggregator.class,
			AggregatorFactory.MinAggregator.class,
			AggregatorFactory.RangeAggregator.class,
			AggregatorFactory.SparklineValuesAggregator.class,
			AggregatorFactory.CountSumAndSumSqAggregator.class,
			AggregatorFactory.OrderedValuesAggregator.class,
			AggregatorFactory.ValuesListAggregator.class,
			AggregatorFactory.EstimatedDistinctCountAggregator.class,
			AggregatorFactory.EstimatedQuantileAggregator.class,
			AggregatorFactory.EstimatedDistinctCountErrorAggregator.class,
			CountAggregateValue.class,
			CountAndSumAggregateValue.class,
			CountSumAndSumSqAggregateValue.class,
			HyperLogLogAggregateValue.class,
			HyperLogLogUtils.class,
			EstimateQuantileValue.class,
			OrderAggregateValue.class,
			OrderAggregateValue.COMPARE_FUNCTION.class,
			RangeAggregateValue.class,
			SetAggregateValue.class,
			SparklineAggregateValue.class,
			ThresholdAggregateValue.class,
			ThresholdAggregateValue.THRESHOLD_FUNCTION.class,
			TimeAndValAggregateValue.class,
			TimeAndValAggregateValue.COMPARE_FUNCTION.class,
			ValuesAndCountsAggregateValue.class,
			EdcErrorAggregateValue.class,
			EdcErrorInfo.class,
			ListAggregateValue.class,
			getClassObject("scala.reflect.ManifestFactory$ClassTypeManifest"),
			Object.class,
			FSHMetricsInfo.class,
			LinkedHashMap.class,
			BigDecimal.class,
			SearchResult.FieldMeta.class,
			SearchResult.FieldMeta[].class,
			SearchResult.FieldType.class,
			SearchResult.SRHashMap.class,
			SplunkReleaseVersion.class,
			FederatedDataSetInfo.class,
			FederatedDeploymentInfo.class
	};

	/**
	 * Takes a fully qualified binary name, with nested classes written using '$' as in
	 * "scala.reflect.ClassTag$GenericClassTag"; Class.forName also initializes the class it loads.
	 */
	private static Class getClassObject(String name) {
		try {
			// Catching Throwable covers ClassNotFoundException as well as linkage and initializer
			// errors, so building CLASSES during static initialization cannot fail here.
			return Class.forName(name);
		} catch (Throwable t) {
			// don't fail, fall back to a placeholder class
			logger.error(String.format("Could not load class: %s for registering into Kryo", name));
			// Returning String.class keeps exactly one entry per requested name, so the array's
			// length and positions do not depend on which names could be loaded.
			return String.class;
		}
	}

	/**
	 * Returns CLASSES followed by each extra name in the order given; for example " a.B , c.D "
	 * yields CLASSES plus a.B and c.D, because each name is trimmed before loading.
	 */
	public static final Class[] getClasses(final String extraClasses) {
		// Null, empty or whitespace-only input returns the shared CLASSES array itself, not a
		// copy, so a caller that writes into the result changes it for every later caller.
		if (extraClasses == null || extraClasses.trim().length() == 0)
			return CLASSES;

		// String.split drops trailing empty strings, so "a.B," gives one name. An inner empty
		// entry, as in "a.B,,c.D", is kept and trims to "", which cannot be loaded, so
		// String.class is placed between the two classes.
		final String[] classNames = extraClasses.split(",");
		// Copying into a new list leaves CLASSES unchanged, and appending after its entries keeps
		// the built-in classes in their leading positions.
		final List<Class> classList = new ArrayList<>(Arrays.asList(CLASSES));
		for (final String className : classNames) {
			try {
				classList.add(getClassObject(className.trim()));
			} catch (DFSException e) {
				// swallow the error and move on
			}
		}

		// Passing new Class[0] makes toArray allocate an array of exactly the list's size.
		return classList.toArray(new Class[0]);
	}
}
