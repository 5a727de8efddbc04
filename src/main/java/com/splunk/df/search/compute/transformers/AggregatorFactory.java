/*
 * Maps each stats function to a fresh Aggregator and holds all the aggregator classes. Each
 * aggregator works in three steps: getSeed makes the per-group accumulator, aggregate folds
 * extracted values or merges partial accumulators through AggregateValue.accumulate, and finalize
 * turns the accumulator into the output. Settings reach an aggregator through addToComputeContext.
 * The list aggregator reads its cap in getSeed, so the context has to be filled before seeding.
 * number() turns the double results into tidy output values.
 */
package com.splunk.df.search.compute.transformers;

import com.clearspring.analytics.stream.cardinality.HyperLogLog;
import com.splunk.commons.ast.nodes.expressions.AggregateFunction;
import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.SearchResult.FieldMeta;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.objects.SearchObject;
import com.splunk.df.search.compute.sdk.Pair;
import com.splunk.df.search.compute.transformers.aggregatevalues.AggregateValue;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gives the aggregator of each stats function; every call returns a new aggregator, since each
 * keeps its own compute context.
 */
public class AggregatorFactory implements ComputeEngineConstants {

  /**
   * The factory keeps no state, so one shared instance serves all callers.
   */
  private static final AggregatorFactory singleton = new AggregatorFactory();

  public static AggregatorFactory getInstance() {
    return singleton;
  }

  /**
   * Several functions share one aggregator class, which then chooses its result in finalize by the
   * function it was given. Any function not listed here throws a RuntimeException.
   */
  public Aggregator getAggregator(AggregateFunction function) {
    switch (function) {
      case COUNT:
      case C:
        return new CountAggregator();
      case SUM:
      case AVG:
      case MEAN:
      case SUMSQ:
        return new CountAndSumAggregator(function);
      case STDEV:
      case STDEVP:
      case VAR:
      case VARP:
        return new CountSumAndSumSqAggregator(function);
      case DC:
      case DISTINCT_COUNT:
      case VALUES:
        return new DistinctValuesAggregator(function);
      case MODE:
      case EXACTPERC_X:
        return new ValuesAndCountsAggregator(function);
      case PERC_X:
      case UPPERPERC_X:
      case MEDIAN:
        return new EstimatedQuantileAggregator();
      case ESTDC:
        return new EstimatedDistinctCountAggregator();
      case ESTDC_ERROR:
        return new EstimatedDistinctCountErrorAggregator();
      case EARLIEST:
        return new EarliestAggregator();
      case LATEST:
        return new LatestAggregator();
      case FIRST:
      case LAST:
        return new OrderedValuesAggregator(function);
      case MIN:
        return new MinAggregator();
      case MAX:
        return new MaxAggregator();
      case RANGE:
        return new RangeAggregator();
      case LIST:
        return new ValuesListAggregator();
      case SPARKLINE:
        return new SparklineValuesAggregator();
      default:
        throw new RuntimeException("Aggregation not supported for function: " + function);
    }
  }

  /** An integral double as a Long (so 6.0 reads "6"), other doubles as they are, NaN as null. */
  static Object number(double d) {
    // Infinity also maps to null, not only NaN.
    if (Double.isNaN(d) || Double.isInfinite(d)) {
      return null;
    }
    // Only integral values below 1e15 in size become longs, so 6.0 gives 6L and 6.5 stays 6.5.
    // Larger integral values, such as 2e15, stay doubles.
    if (d == Math.rint(d) && Math.abs(d) < 1e15) {
      return (long) d;
    }
    return d;
  }

  /**
   * Parses the trimmed text form, so " 3 " gives 3.0 and "abc" gives null.
   */
  private static Double toDouble(Object o) {
    if (o == null) {
      return null;
    }
    try {
      return Double.valueOf(o.toString().trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /**
   * Both aggregate overloads return whatever accumulate returns, which may be the same mutated
   * seed. The compute context lives in each instance, which is why the factory never shares
   * aggregators.
   */
  public static abstract class BaseAggregator implements Aggregator {
    private static final long serialVersionUID = 1L;

    protected final HashMap<FieldMeta, SearchObject> computeContext = new HashMap<FieldMeta, SearchObject>();

    @Override
    public void addToComputeContext(FieldMeta key, SearchObject value) {
      computeContext.put(key, value);
    }

    /**
     * Gives null both for an absent key and for a stored object whose value is null.
     */
    protected Object contextValue(FieldMeta key) {
      SearchObject o = computeContext.get(key);
      return o == null ? null : o.getValue();
    }

    @Override
    public AggregateValue aggregate(AggregateValue seed, Object extractedValue) {
      return seed.accumulate(extractedValue);
    }

    @Override
    public AggregateValue aggregate(AggregateValue lhs, AggregateValue rhs) {
      return lhs.accumulate(rhs);
    }
  }

  public static class CountAggregator extends BaseAggregator {
    private static final long serialVersionUID = 1L;

    @Override
    public AggregateValue getSeed() {
      return new CountAggregateValue();
    }

    @Override
    public Object finalize(AggregateValue value) {
      // The accumulator's own value is the count.
      return value.getValue();
    }
  }

  /** sum, sumsq (the extractor already squares), avg and mean. */
  public static class CountAndSumAggregator extends BaseAggregator {
    private static final long serialVersionUID = 1L;
    private final AggregateFunction function;

    CountAndSumAggregator(AggregateFunction function) {
      this.function = function;
    }

    @Override
    public AggregateValue getSeed() {
      return new CountAndSumAggregateValue();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object finalize(AggregateValue value) {
      // The pair is (count, sum). A count of 0 gives null rather than 0 or a NaN average.
      Pair<Long, Double> cs = (Pair<Long, Double>) value.getValue();
      if (cs.first() == 0) {
        return null;
      }
      if (function == AggregateFunction.AVG || function == AggregateFunction.MEAN) {
        // For example, count 4 and sum 10 give 2.5, while sum 12 gives 3L.
        return number(cs.second() / cs.first());
      }
      return number(cs.second());
    }
  }

  /** stdev, var (sample) and stdevp, varp (population). */
  public static class CountSumAndSumSqAggregator extends BaseAggregator {
    private static final long serialVersionUID = 1L;
    private final AggregateFunction function;

    CountSumAndSumSqAggregator(AggregateFunction function) {
      this.function = function;
    }

    @Override
    public AggregateValue getSeed() {
      return new CountSumAndSumSqAggregateValue();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object finalize(AggregateValue value) {
      // The value is (n, (sum, sum of squares)).
      Pair<Long, Pair<Double, Double>> v = (Pair<Long, Pair<Double, Double>>) value.getValue();
      long n = v.first();
      boolean population = function == AggregateFunction.STDEVP || function == AggregateFunction.VARP;
      if (n == 0) {
        return null;
      }
      // A sample variance of one value would divide by n - 1 = 0, so it is reported as 0.
      if (n == 1 && !population) {
        return 0L;
      }
      double sum = v.second().first();
      // Variance is (sumsq - sum²/n) / (n, or n - 1 for a sample), clamped at 0 against rounding
      // below zero. For 2, 4 and 6: n = 3, sum = 12, sumsq = 56, and 56 - 48 = 8. The sample
      // variance is 8/2 = 4 (stdev 2), and the population variance is 8/3.
      double var = Math.max(0d, (v.second().second() - sum * sum / n) / (population ? n : n - 1));
      boolean stdev = function == AggregateFunction.STDEV || function == AggregateFunction.STDEVP;
      return number(stdev ? Math.sqrt(var) : var);
    }
  }

  /** dc and distinct_count (the set size), values (sorted text). */
  public static class DistinctValuesAggregator extends BaseAggregator {
    private static final long serialVersionUID = 1L;
    private final AggregateFunction function;

    DistinctValuesAggregator(AggregateFunction function) {
      this.function = function;
    }

    @Override
    public AggregateValue getSeed() {
      return new SetAggregateValue();
    }

    @Override
    public Object finalize(AggregateValue value) {
      Set<?> set = (Set<?>) value.getValue();
      if (function != AggregateFunction.VALUES) {
        // dc and distinct_count report the set size as a long.
        return (long) set.size();
      }
      String[] vals = new String[set.size()];
      int i = 0;
      for (Object o : set) {
        vals[i++] = String.valueOf(o);
      }
      // The sort is on text, so "10" comes before "9".
      Arrays.sort(vals);
      return vals;
    }
  }

  /** mode (the most frequent value) and exactperc (interpolated over the numeric values). */
  public static class ValuesAndCountsAggregator extends BaseAggregator {
    private static final long serialVersionUID = 1L;
    private final AggregateFunction function;

    ValuesAndCountsAggregator(AggregateFunction function) {
      this.function = function;
    }

    @Override
    public AggregateValue getSeed() {
      return new ValuesAndCountsAggregateValue();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object finalize(AggregateValue value) {
      // Maps each value to the number of times it was seen.
      Map<Object, Long> counts = (Map<Object, Long>) value.getValue();
      if (counts.isEmpty()) {
        return null;
      }
      if (function == AggregateFunction.MODE) {
        Object best = null;
        // Starting at -1 lets the first entry win outright.
        long bestCount = -1;
        for (Map.Entry<Object, Long> e : counts.entrySet()) {
          // ties go to the lowest value, so the result does not depend on map order
          if (e.getValue() > bestCount || (e.getValue() == bestCount
              && SearchResultFactory.getInstance().compareTo(e.getKey(), best) < 0)) {
            best = e.getKey();
            bestCount = e.getValue();
          }
        }
        return String.valueOf(best);
      }
      // exactperc drops keys that do not parse as numbers. Keys that parse to the same double,
      // such as "5" and "5.0", are merged, and n counts only numeric occurrences.
      TreeMap<Double, Long> nums = new TreeMap<Double, Long>();
      long n = 0;
      for (Map.Entry<Object, Long> e : counts.entrySet()) {
        Double d = toDouble(e.getKey());
        if (d != null) {
          nums.merge(d, e.getValue(), Long::sum);
          n += e.getValue();
        }
      }
      if (n == 0) {
        return null;
      }
      Object pct = contextValue(PERC_VALUE);
      // rank = p/100 × (n - 1), with p = 50 when no percentile is set. For 10, 20, 30, 40 and p =
      // 50: rank = 1.5, lo = 1, the value at index 1 is 20 and at index 2 is 30, so the result is
      // 20 + 10 × 0.5 = 25L.
      double rank = (pct == null ? 50d : Double.parseDouble(pct.toString())) / 100d * (n - 1);
      long lo = (long) Math.floor(rank);
      double loVal = 0;
      double hiVal = 0;
      long seen = 0;
      // Walks the sorted values by running count. A value whose run covers index lo gives loVal,
      // and one whose run covers lo + 1 gives hiVal.
      for (Map.Entry<Double, Long> e : nums.entrySet()) {
        if (seen <= lo && lo < seen + e.getValue()) {
          loVal = e.getKey();
        }
        if (seen <= lo + 1 && lo + 1 < seen + e.getValue()) {
          hiVal = e.getKey();
        }
        seen += e.getValue();
      }
      // When lo is already the last index (p = 100 gives rank = n - 1), there is no next value.
      // Using loVal keeps the result at the top value.
      if (lo + 1 >= n) {
        hiVal = loVal;
      }
      return number(loVal + (hiVal - loVal) * (rank - lo));
    }
  }

  /**
   * Translates its own EARLIEST/LATEST into the accumulator's enum. The accumulator holds a (time,
   * value) pair, and only the value is output.
   */
  public static class TimeValueAggregator extends BaseAggregator {
    private static final long serialVersionUID = 1L;

    public enum COMPARE_FUNCTION {
      EARLIEST, LATEST
    }

    private final COMPARE_FUNCTION function;

    TimeValueAggregator(COMPARE_FUNCTION function) {
      this.function = function;
    }

    @Override
    public AggregateValue getSeed() {
      return new TimeAndValAggregateValue(function == COMPARE_FUNCTION.EARLIEST
          ? TimeAndValAggregateValue.COMPARE_FUNCTION.EARLIEST : TimeAndValAggregateValue.COMPARE_FUNCTION.LATEST);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object finalize(AggregateValue value) {
      Pair<Double, Object> tv = (Pair<Double, Object>) value.getValue();
      // A null pair means no value was accumulated for the group.
      return tv == null ? null : tv.second();
    }
  }

  public static class EarliestAggregator extends TimeValueAggregator {
    private static final long serialVersionUID = 1L;

    EarliestAggregator() {
      super(COMPARE_FUNCTION.EARLIEST);
    }
  }

  public static class LatestAggregator extends TimeValueAggregator {
    private static final long serialVersionUID = 1L;

    LatestAggregator() {
      super(COMPARE_FUNCTION.LATEST);
    }
  }

  /**
   * Seeds come from ThresholdAggregateValue.getInstance for MIN or MAX.
   */
  public static class ThresholdValueAggregator extends BaseAggregator {
    private static final long serialVersionUID = 1L;

    public enum THRESHOLD_FUNCTION {
      MIN, MAX
    }

    private final THRESHOLD_FUNCTION function;

    ThresholdValueAggregator(THRESHOLD_FUNCTION function) {
      this.function = function;
    }

    @Override
    public AggregateValue getSeed() {
      return ThresholdAggregateValue.getInstance(function == THRESHOLD_FUNCTION.MIN
          ? ThresholdAggregateValue.THRESHOLD_FUNCTION.MIN : ThresholdAggregateValue.THRESHOLD_FUNCTION.MAX);
    }

    @Override
    public Object finalize(AggregateValue value) {
      Object v = value.getValue();
      // A Double result is tidied by number(). Any other result type is returned unchanged.
      return v instanceof Double ? number((Double) v) : v;
    }
  }

  public static class MinAggregator extends ThresholdValueAggregator {
    private static final long serialVersionUID = 1L;

    MinAggregator() {
      super(THRESHOLD_FUNCTION.MIN);
    }
  }

  public static class MaxAggregator extends ThresholdValueAggregator {
    private static final long serialVersionUID = 1L;

    MaxAggregator() {
      super(THRESHOLD_FUNCTION.MAX);
    }
  }

  public static class RangeAggregator extends BaseAggregator {
    private static final long serialVersionUID = 1L;

    @Override
    public AggregateValue getSeed() {
      return new RangeAggregateValue();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object finalize(AggregateValue value) {
      // The pair is (min, max); a null side means no value was seen. For example, min 3 and max
      // 10.5 give 7.5.
      Pair<Double, Double> mm = (Pair<Double, Double>) value.getValue();
      if (mm.first() == null || mm.second() == null) {
        return null;
      }
      return number(mm.second() - mm.first());
    }
  }

  /**
   * The sparkline: marker, function, then one value per span from the earliest to the latest
   * bucket seen across all groups ("0" for an empty bucket).
   */
  public static class SparklineValuesAggregator extends BaseAggregator {
    private static final long serialVersionUID = 1L;
    /**
     * Caps the number of spans the sparkline walks. Past this cap, the stored bucket values are
     * emitted without gap filling.
     */
    private static final int MAX_BUCKETS = 100000;

    @Override
    public AggregateValue getSeed() {
      // An absent function gives the text "null" through String.valueOf.
      return new SparklineAggregateValue(String.valueOf(contextValue(AGGREGATOR_FUNCTION)));
    }

    /**
     * Reads "<digits><unit>" and returns seconds. No unit or a unit starting with s means seconds,
     * m means minutes (but not mon), then h, d and w. Any other unit, or text that does not match,
     * gives -1. For example, "5m" gives 300, "2h" gives 7200 and "10" gives 10.
     */
    static long spanSeconds(Object span) {
      Matcher m = Pattern.compile("(\\d+)\\s*([a-zA-Z]*)").matcher(String.valueOf(span).trim());
      if (!m.matches()) {
        return -1;
      }
      long n = Long.parseLong(m.group(1));
      String u = m.group(2).toLowerCase();
      if (u.isEmpty() || u.startsWith("s")) {
        return n;
      }
      if (u.startsWith("m") && !u.startsWith("mon")) {
        return n * 60;
      }
      if (u.startsWith("h")) {
        return n * 3600;
      }
      if (u.startsWith("d")) {
        return n * 86400;
      }
      if (u.startsWith("w")) {
        return n * 604800;
      }
      return -1;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object finalize(AggregateValue value) {
      // Bucket times map to the text value for each bucket.
      TreeMap<Long, String> buckets = (TreeMap<Long, String>) value.getValue();
      if (buckets.isEmpty()) {
        return null;
      }
      Object earliest = contextValue(EARLIEST_TIME_SEEN);
      Object latest = contextValue(LATEST_TIME_SEEN);
      // The time range comes from the context, so every group's sparkline spans the same range.
      // When it is absent or not a Long, the group's own first and last keys are used.
      long from = earliest instanceof Long ? (Long) earliest : buckets.firstKey();
      long to = latest instanceof Long ? (Long) latest : buckets.lastKey();
      long step = spanSeconds(contextValue(SPARKLINE_INTERVAL));
      List<String> vals = new ArrayList<String>();
      // The spans are walked only when the span is known and their count is under the cap. For
      // example, from 0 to 600 with step 300 visits 0, 300 and 600, and a missing key gives "0".
      if (step > 0 && (to - from) / step < MAX_BUCKETS) {
        for (long t = from; t <= to; t += step) {
          vals.add(buckets.getOrDefault(t, "0"));
        }
      } else {
        vals.addAll(buckets.values());
      }
      // For example, marker, then "count", then "3,0,5", all joined by commas.
      return STATS_SPARKLINE_MARKER + "," + contextValue(AGGREGATOR_FUNCTION) + "," + String.join(",", vals);
    }
  }

  public static class OrderedValuesAggregator extends BaseAggregator {
    private static final long serialVersionUID = 1L;
    private final AggregateFunction function;

    OrderedValuesAggregator(AggregateFunction function) {
      this.function = function;
    }

    @Override
    public AggregateValue getSeed() {
      // Any function other than FIRST is treated as LAST.
      return new OrderAggregateValue(function == AggregateFunction.FIRST
          ? OrderAggregateValue.COMPARE_FUNCTION.FIRST : OrderAggregateValue.COMPARE_FUNCTION.LAST);
    }

    @Override
    public Object finalize(AggregateValue value) {
      return value.getValue();
    }
  }

  /** list: the values in order, at most list_maxsize of them. */
  public static class ValuesListAggregator extends BaseAggregator {
    private static final long serialVersionUID = 1L;

    @Override
    public AggregateValue getSeed() {
      // The cap is fixed when the seed is made, and is parsed from text so that either a number or
      // a string works. Text that is not an integer throws NumberFormatException.
      Object max = contextValue(LIST_MAX_SIZE);
      return new ListAggregateValue(max == null ? DEFAULT_LIST_SIZE : Integer.parseInt(max.toString().trim()));
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object finalize(AggregateValue value) {
      List<String> vals = (List<String>) value.getValue();
      // Returning a String[] marks the result as multi-valued.
      return vals.toArray(new String[0]);
    }
  }

  public static class EstimatedDistinctCountAggregator extends BaseAggregator {
    private static final long serialVersionUID = 1L;

    @Override
    public AggregateValue getSeed() {
      return new HyperLogLogAggregateValue();
    }

    @Override
    public Object finalize(AggregateValue value) {
      try {
        // Rebuilds the sketch from its bytes and returns its cardinality as a long; a failure to
        // rebuild is rethrown unchecked.
        return HyperLogLog.Builder.build((byte[]) value.getValue()).cardinality();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  /** perc, upperperc and median (50 unless a percentile is set) from the t-digest. */
  public static class EstimatedQuantileAggregator extends BaseAggregator {
    private static final long serialVersionUID = 1L;

    @Override
    public AggregateValue getSeed() {
      return new EstimateQuantileValue();
    }

    @Override
    public Object finalize(AggregateValue value) {
      Object pct = contextValue(PERC_VALUE);
      // For example, a percentile of 95 gives q = 0.95, and no percentile gives the median, 0.5.
      double q = (pct == null ? 50d : Double.parseDouble(pct.toString())) / 100d;
      return number(((EstimateQuantileValue) value).getQuantile(q));
    }
  }

  /** estdc_error: |estimate - exact| / exact. */
  public static class EstimatedDistinctCountErrorAggregator extends BaseAggregator {
    private static final long serialVersionUID = 1L;

    @Override
    public AggregateValue getSeed() {
      return new EdcErrorAggregateValue();
    }

    @Override
    public Object finalize(AggregateValue value) {
      EdcErrorInfo info = (EdcErrorInfo) value.getValue();
      // An exact count of 0 returns 0 directly, which keeps the division below from dividing by
      // zero.
      long exact = info.objectSet.size();
      if (exact == 0) {
        return 0L;
      }
      try {
        long estimate = HyperLogLog.Builder.build(info.hllBytes).cardinality();
        // For example, exact 1000 and estimate 1012 give 0.012.
        return number(Math.abs(estimate - exact) / (double) exact);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }
}
