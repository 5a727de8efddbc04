/*
 * Turns one search result row into the partial value that a stats aggregate needs, using a
 * per-function extractor from a table filled once in the singleton's constructor. Callers get the
 * shared instance, look up an extractor by AggregateFunction, and call extract with an
 * ExtractionHint that picks one of three sources. Pre-staged rows keep their partials in fields
 * named with a psrsvd_ prefix plus the field name. Already computed rows are read by the
 * aggregate's as-name. Raw events are read field by field, and a companion __mv_ field marks a
 * field as multi-valued. The returned shapes vary by function: Long counts, nested Pair sums,
 * value sets, value-count maps, HyperLogLog bytes and serialized TDigest buffers, with shared
 * static helpers parsing the packed pre-staged formats.
 */
package com.splunk.df.search.compute.transformers;

import com.clearspring.analytics.stream.cardinality.HyperLogLog;
import com.splunk.commons.Row;
import com.splunk.commons.ast.nodes.expressions.AggregateFunction;
import com.splunk.commons.ast.nodes.expressions.AggregateNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.visitors.ExpressionEvaluator;
import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResult.FieldMeta;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.sdk.Pair;
import com.splunk.df.search.compute.transformers.aggregatevalues.EdcErrorInfo;
import com.splunk.df.util.MultiValueFieldParser;
import com.tdunning.math.stats.TDigest;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Factory class providing extractors for different pre-stats and raw data elements for each stats
 * calculation supported.
 *
 */
public class FieldExtractorFactory implements ComputeEngineConstants {

  static final Logger logger = Logger.getLogger(FieldExtractorFactory.class);

  /**
   * Built eagerly when the class loads, so getInstance never returns null and every caller shares
   * one extractor table.
   */
  private static FieldExtractorFactory singleton = new FieldExtractorFactory();

  /**
   * Maps each supported function to its extractor. It is written only in the constructor and only
   * read afterwards. A function with no entry makes getFieldExtractor throw.
   */
  private HashMap<AggregateFunction, FieldExtractor> extractorTable;

  private FieldExtractorFactory() {
    extractorTable = new HashMap<AggregateFunction, FieldExtractor>();

    // map the extractors here
    extractorTable.put(AggregateFunction.AVG, new CountAndSumExtractor());
    // Several functions share an extractor class because they need the same partial. AVG, MEAN and
    // SUM all take a (count, sum) pair, and DC, DISTINCT_COUNT and VALUES all take a value set.
    extractorTable.put(AggregateFunction.C, new CountFieldExtractor());
    extractorTable.put(AggregateFunction.COUNT, new CountFieldExtractor());
    extractorTable.put(AggregateFunction.DC, new ValuesSetExtractor());
    extractorTable.put(AggregateFunction.DISTINCT_COUNT, new ValuesSetExtractor());
    extractorTable.put(AggregateFunction.EARLIEST, new EarliestValueExtractor());
    // EXACTPERC_X, ESTDC, MODE and ESTDC_ERROR share ValuesAndCountsExtractor. Inside extract it
    // checks the node's function and returns a value-count map, HyperLogLog bytes or an
    // EdcErrorInfo.
    extractorTable.put(AggregateFunction.EXACTPERC_X, new ValuesAndCountsExtractor());
    // PERC_X, UPPERPERC_X and MEDIAN get a TDigest, so their partial is a sketch. EXACTPERC_X
    // instead keeps exact value counts.
    extractorTable.put(AggregateFunction.PERC_X, new PercValueExtractor());
    extractorTable.put(AggregateFunction.UPPERPERC_X, new PercValueExtractor());
    extractorTable.put(AggregateFunction.ESTDC, new ValuesAndCountsExtractor());
    // The prefix given here names the pre-staged field to read. It also tells the raw path whether
    // to keep the first or the last element of a multi-valued field.
    extractorTable.put(AggregateFunction.FIRST, new OrderedValuesExtractor("psrsvd_fi_"));
    extractorTable.put(AggregateFunction.LATEST, new LatestValueExtractor());
    extractorTable.put(AggregateFunction.LAST, new OrderedValuesExtractor("psrsvd_la_"));
    extractorTable.put(AggregateFunction.LIST, new ValuesListExtractor());
    extractorTable.put(AggregateFunction.MAX, new MaxValueExtractor());
    extractorTable.put(AggregateFunction.MEAN, new CountAndSumExtractor());
    extractorTable.put(AggregateFunction.MEDIAN, new PercValueExtractor());
    extractorTable.put(AggregateFunction.MIN, new MinValueExtractor());
    extractorTable.put(AggregateFunction.MODE, new ValuesAndCountsExtractor());
    extractorTable.put(AggregateFunction.RANGE, new RangeExtractor());
    extractorTable.put(AggregateFunction.SPARKLINE, new SparklineValuesExtractor());
    // STDEV, STDEVP, VAR and VARP all receive count, sum and sum of squares from the same
    // extractor class.
    extractorTable.put(AggregateFunction.STDEV, new CountSumAndSumSquareExtractor());
    extractorTable.put(AggregateFunction.STDEVP, new CountSumAndSumSquareExtractor());
    extractorTable.put(AggregateFunction.SUM, new CountAndSumExtractor());
    // SUMSQ gets count and sum of squares only, without the plain sum.
    extractorTable.put(AggregateFunction.SUMSQ, new CountAndSumSquareExtractor());
    extractorTable.put(AggregateFunction.VALUES, new ValuesSetExtractor());
    extractorTable.put(AggregateFunction.VAR, new CountSumAndSumSquareExtractor());
    extractorTable.put(AggregateFunction.VARP, new CountSumAndSumSquareExtractor());
    extractorTable.put(AggregateFunction.ESTDC_ERROR, new ValuesAndCountsExtractor());
  }

  public static FieldExtractorFactory getInstance() {
    return singleton;
  }

  /**
   * @param func Aggregate function for which the field extractor is requested
   * @return A field extractor
   */
  public FieldExtractor getFieldExtractor(AggregateFunction func) {
    // A null lookup means the function has no entry in the table. It is logged and turned into an
    // unchecked exception, so callers never receive a null extractor.
    FieldExtractor fieldExtractor = extractorTable.get(func);
    if (fieldExtractor == null) {
      logger.debug("Extraction not supported for aggregation function: " + func);
      throw new RuntimeException("Extraction not supported for aggregation function: " + func);
    }
    return fieldExtractor;
  }

  /**
   * @param aggregateNode
   * @param field
   * @return the name of the appropriate FieldMeta to use to extract data from a SearchResult based
   *         on the aggregate node and field.
   */
  public static FieldMeta getPrecomputedResultsFieldName(
      final AggregateNode aggregateNode, final FieldMeta field) {
    // With no eval expression the field comes back unchanged and may be null. With one, the
    // expression's string form becomes the field name, so pre-staged partials for an eval
    // expression are found under that text plus the psrsvd_ prefix that callers add.
    if (aggregateNode.getEvalFunc() == null) {
      return field;
    } else {
      FieldMeta ret;
      if (field == null) {
        // A null field is replaced by a new FieldMeta. Otherwise reset is called on the given one
        // and its return value is used.
        ret = FieldMeta.newFieldMeta(aggregateNode.getEvalFunc().toString());
      } else {
        ret = field.reset(aggregateNode.getEvalFunc().toString());
      }
      return ret;
    }
  }

  /**
   * @param aggregateNode
   * @param field
   * @param sr
   * @return the extracted value for the expression represented by the combination of input
   *         parameters.
   */
  public static Object extractValueFromSearchResult(
      final AggregateNode aggregateNode,
      final FieldMeta field,
      final SearchResult sr) {
    Object result = null;
    // Without an eval expression the field is read directly, so field must be non-null here, and a
    // blank or null name yields null without a lookup. With an eval expression the row's data map
    // is converted into a Row and the expression is evaluated against it, and the field argument
    // plays no part.
    if (aggregateNode.getEvalFunc() == null) {
      if (field.fieldName() != null && !field.fieldName().trim().equals("")) {
        result = sr.getFieldValue(field);
      }
    } else {
      ExpressionEvaluator expressionEvaluator = new ExpressionEvaluator();
      result = expressionEvaluator.evaluate(aggregateNode.getEvalFunc(), new Row(
          SearchResultFactory.convert(sr.getDataMap())));
    }
    return result;
  }

  /**
   * Field extractor for count statistics
   */
  private static class CountFieldExtractor implements FieldExtractor {

    /**
     * Returns a Long count for the row. Pre-staged rows read a stored count and already computed
     * rows read a finished count. Raw rows count 1, 0, or the number of values in a multi-valued
     * field.
     */
    @Override
    public Object extract(
        final SearchResult sr,
        final AggregateNode aggregateNode,
        final FieldMeta field,
        final ExtractionHint fieldExtractionHint) {
      Long count = Long.valueOf(0);

      // With no field name the aggregate is a plain row count, stored under psrsvd_gc. Otherwise
      // the per-field count is read from psrsvd_ct_ plus the name, so field bytes reads
      // psrsvd_ct_bytes. Missing or non-integer text counts as 0.
      if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_PRE_STAGED)) {
        FieldMeta newField = getPrecomputedResultsFieldName(aggregateNode, field);
        if (newField.fieldName() == null || newField.fieldName().trim().isEmpty()) {
          newField = newField.reset("psrsvd_gc");
        } else {
          newField = newField.prepend("psrsvd_ct_");
        }
        count = parseLongWithErrorHandling(sr.getFieldValue(newField));
      } else if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_NO_PRE_STAGING)) {
        FieldMeta newField = getPrecomputedResultsFieldName(aggregateNode, field);
        if (newField.fieldName() == null || newField.fieldName().trim().isEmpty()) {
          // A count with no field is read from the column named count, and a named field is read
          // as it is.
          newField = newField.reset("count");
        } // no global prefix logic necessary for non-prestats data

        count = parseLongWithErrorHandling(sr.getFieldValue(newField));
      } else {
        // regular raw event data
        FieldNode fieldNode = aggregateNode.getField();
        Object result = extractValueFromSearchResult(aggregateNode, field, sr);
        // A missing or empty value counts 0. The exception is a count with no eval and no field:
        // there every row counts 1, because there is no field that could be missing.
        if (result == null || result.toString().isEmpty()) {
          if (aggregateNode.getEvalFunc() == null) {
            if (fieldNode == null || fieldNode.getFieldName() == null || fieldNode.getFieldName().trim().equals("")) {
              // this is a call to get the total count.. so we'll just say that each field is 1
              count = Long.valueOf(1);
            }
          }
        } else {
          // For a multi-valued field the count is the number of entries parsed from its __mv_
          // companion, so a row whose field holds three values adds 3, not 1.
          if (isMultiValuedField(sr, fieldNode)) {
            result =
                sr.getFieldValue(FieldMeta
                    .newFieldMeta(String.format("%s%s", "__mv_",
                        fieldNode.getFieldName())));
            count = Long.valueOf(MultiValueFieldParser.parse(result.toString()).length);
          } else {
            count = Long.valueOf(1);
          }
        }
      }
      return count;
    }
  }

  /**
   * Field extractor for count and sum stats
   *
   */
  private static class CountAndSumExtractor implements FieldExtractor {

    /**
     * Returns a Pair of count and sum, the partial for AVG, MEAN and SUM. A value that is missing
     * or not a number gives (0, 0.0).
     */
    @Override
    public Object extract(
        final SearchResult sr,
        final AggregateNode aggregateNode,
        final FieldMeta field,
        final ExtractionHint fieldExtractionHint) {
      Object result;
      if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_PRE_STAGED)) {
        FieldMeta newField = getPrecomputedResultsFieldName(aggregateNode, field);
        // Reads the count from psrsvd_nc_ and the sum from psrsvd_sm_. If either is absent or does
        // not parse, both fall back to zero.
        result = getCountAndSumPairForField(sr, newField, "psrsvd_sm_");
      } else if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_NO_PRE_STAGING)) {
        // The computed value is read by the aggregate's as-name and counted once. BigDecimal
        // accepts text such as 1e3, and a missing or non-numeric value gives (0, 0.0).
        Object value = sr.getFieldValue(FieldMeta.newFieldMeta(aggregateNode.getAsName()));
        if (value != null) {
          try {
            result = new Pair<Long, Double>(1L, new BigDecimal(value.toString()).doubleValue());
          } catch (NumberFormatException e) {
            result = new Pair<Long, Double>(0L, 0.0);
          }
        } else {
          result = new Pair<Long, Double>(0L, 0.0);
        }
      } else {
        Object value = extractValueFromSearchResult(aggregateNode, field, sr);

        FieldNode fieldNode = aggregateNode.getField();
        // Multi-valued parts are split from the extracted value's text, not from the __mv_ field,
        // and parts that do not parse are skipped. For example, "[3, x, 4]" gives count 2 and sum
        // 7.0.
        if (isMultiValuedField(sr, fieldNode)) {
          String[] parts = getArrayFromMVString(value.toString());
          long count = 0;
          double sum = 0.0;
          for (String part : parts) {
            try {
              Double doubleVal = Double.parseDouble(part);
              sum += doubleVal;
              ++count;
            } catch (Exception e) {
              // parsing exception, ignore
            }
          }
          result = new Pair<Long, Double>(count, sum);
        } else {
          // A null value makes toString throw inside the try, so it also ends as (0, 0.0).
          try {
            result = new Pair<Long, Double>(1L, new BigDecimal(value.toString()).doubleValue());
          } catch (Exception e) {
            result = new Pair<Long, Double>(0L, 0.0);
          }
        }
      }
      return result;
    }
  }

  private static class CountAndSumSquareExtractor implements FieldExtractor {

    /**
     * Returns a Pair of count and sum of squares for SUMSQ. The pre-staged path returns at once,
     * and the other two paths build result.
     */
    @Override
    public Object extract(
        final SearchResult sr,
        final AggregateNode aggregateNode,
        final FieldMeta field,
        final ExtractionHint fieldExtractionHint) {
      FieldMeta newField = null;
      if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_PRE_STAGED)) {
        newField = getPrecomputedResultsFieldName(aggregateNode, field);
        // The count comes from psrsvd_nc_ and the squared sum from psrsvd_ss_, and the result is
        // (0, 0.0) when either is missing.
        return getCountAndSumPairForField(sr, newField, "psrsvd_ss_");
      } else {
        Object result;
        if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_NO_PRE_STAGING)) {
          Object value = sr.getFieldValue(FieldMeta.newFieldMeta(aggregateNode.getAsName()));
          if (value != null) {
            try {
              Double doubleVal = new BigDecimal(value.toString()).doubleValue();
              // A computed value of 3 gives (1, 9.0).
              result = new Pair<Long, Double>(1L, doubleVal * doubleVal);
            } catch (NumberFormatException e) {

              // ignore
              result = new Pair<Long, Double>(0L, 0.0);
            }
          } else {
            result = new Pair<Long, Double>(0L, 0.0);
          }
        } else {
          Object value = extractValueFromSearchResult(aggregateNode, field, sr);
          FieldNode fieldNode = aggregateNode.getField();

          if (isMultiValuedField(sr, fieldNode)) {
            // Each part is squared before it is summed, so "[3, 4]" gives (2, 25.0). Unparsable
            // parts are skipped and not counted.
            String[] parts = getArrayFromMVString(value.toString());
            long count = 0;
            double sumsq = 0.0;
            for (String part : parts) {
              try {
                Double doubleVal = Double.parseDouble(part);
                sumsq += doubleVal * doubleVal;
                ++count;
              } catch (Exception e) {
                // parsing exception, ignore
              }
            }
            result = new Pair<Long, Double>(count, sumsq);
          } else {
            try {
              Double doubleVal = new BigDecimal(value.toString()).doubleValue();
              result = new Pair<Long, Double>(1L, doubleVal * doubleVal);
            } catch (Exception e) {

              // ignore
              logger.debug(String.format(
                  "Error converting field value %s to long for field %s",
                  value,
                  newField));
              result = new Pair<Long, Double>(0L, 0.0);
            }
          }
        }
        return result;
      }
    }
  }

  private static class CountSumAndSumSquareExtractor implements FieldExtractor {

    /**
     * Returns the count paired with an inner pair of sum and sum of squares, the three partials
     * for STDEV, STDEVP, VAR and VARP. Already computed rows are refused with an exception.
     */
    @Override
    public Object extract(
        final SearchResult sr,
        final AggregateNode aggregateNode,
        final FieldMeta field,
        final ExtractionHint fieldExtractionHint) {
      FieldMeta newField = null;
      Object result;
      if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_PRE_STAGED)) {
        newField = getPrecomputedResultsFieldName(aggregateNode, field);
        // The helper returns null unless psrsvd_nc_, psrsvd_sm_ and psrsvd_ss_ all parse, and that
        // null becomes an all-zero triple.
        result = getCountSumAndSumSquareForField(sr, newField);

        if (result == null) {
          result =
              new Pair<Long, Pair<Double, Double>>(0L, new Pair<Double, Double>(0.0, 0.0));
        }

      } else if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_NO_PRE_STAGING)) {
        throw new UnsupportedOperationException("Stats function '" + aggregateNode.getFunction()
            + "' not supported for PRECOMPUTED_NO_PRE_STAGING data");
      } else {
        Object value = extractValueFromSearchResult(aggregateNode, field, sr);
        FieldNode fieldNode = aggregateNode.getField();

        if (isMultiValuedField(sr, fieldNode)) {
          // Values 2 and 3 give (2, (5.0, 13.0)): count 2, sum 2+3 and squares 4+9. An unparsable
          // part changes none of the three.
          String[] parts = getArrayFromMVString(value.toString());
          long count = 0;
          double sum = 0.0;
          double sumsq = 0.0;

          for (String part : parts) {
            try {
              Double doubleVal = Double.parseDouble(part);
              sum += doubleVal;
              sumsq += doubleVal * doubleVal;
              ++count;
            } catch (Exception e) {
              // parsing exception, ignore
            }
          }

          result = new Pair<Long, Pair<Double, Double>>(count, new Pair<Double, Double>(sum, sumsq));
        } else {
          // A missing single value returns zeros at once, before any parse is tried.
          if (value == null) {
            return new Pair<Long, Pair<Double, Double>>(0L, new Pair<Double, Double>(0.0, 0.0));
          }

          try {
            // A parse failure prints the stack trace and yields zeros. The error log line is
            // written only when debug logging is on.
            Double doubleVal = new BigDecimal(value.toString()).doubleValue();
            result =
                new Pair<Long, Pair<Double, Double>>(1L,
                    new Pair<Double, Double>(doubleVal, doubleVal * doubleVal));
          } catch (Exception e) {

            // ignore
            e.printStackTrace();

            if (logger.isDebugEnabled()) {
              logger.error(String.format(
                  "Error converting field value %s to long for field %s",
                  value,
                  newField));
            }

            result =
                new Pair<Long, Pair<Double, Double>>(0L, new Pair<Double, Double>(0.0, 0.0));
          }
        }
      }

      return result;
    }
  }

  /**
   * Field extractor for stats with value set(for dc statistic)
   *
   */
  private static class ValuesSetExtractor implements FieldExtractor {

    /**
     * Returns a Set of distinct values for DC, DISTINCT_COUNT and VALUES.
     */
    @Override
    public Object extract(
        final SearchResult sr,
        final AggregateNode aggregateNode,
        final FieldMeta field,
        final ExtractionHint fieldExtractionHint) {

      if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_PRE_STAGED)) {

        // This is pre-stats data
        FieldMeta newField = getPrecomputedResultsFieldName(aggregateNode, field);
        // Pre-staged distinct values are the keys of the psrsvd_vm_ value-count map and the counts
        // are dropped. A missing field gives an empty set.
        Map<Object, Long> valCounts = getValuesAndCountsForField(sr, newField);
        return valCounts.keySet();

      } else if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_NO_PRE_STAGING)) {
        Object result = sr.getFieldValue(FieldMeta.newFieldMeta(aggregateNode.getAsName()));
        if (result != null) {
          // An already computed value is split as a multi-value string, so "[a, b, a]" gives the
          // set {a, b} of trimmed strings.
          return new HashSet<Object>(Arrays.asList(getArrayFromMVString(result.toString())));
        } else {
          return new HashSet<Object>();
        }
      } else {

        Set<Object> valuesSet = new HashSet<Object>();

        Object result = extractValueFromSearchResult(aggregateNode, field, sr);

        // regular raw event data
        FieldNode fieldNode = aggregateNode.getField();
        if (result != null) {
          // A multi-valued field adds every value parsed from __mv_ as a String. A single value is
          // added as the object the result holds, so its equality follows that object's type, not
          // its text.
          if (isMultiValuedField(sr, fieldNode)) {
            // this is a multi-value field, so the values are parsed from its __mv_ field
            result =
                sr.getFieldValue(FieldMeta
                    .newFieldMeta(String.format("%s%s", "__mv_",
                        fieldNode.getFieldName())));
            valuesSet.addAll(Arrays.asList(MultiValueFieldParser.parse(result.toString())));
          } else {
            valuesSet.add(result);
          }
        }
        return valuesSet;
      }
    }
  }

  /**
   * Field extractor for stats that need values and counts (see estdc, mode and perc)
   *
   */
  private static class ValuesAndCountsExtractor implements FieldExtractor {

    /**
     * Checks the node's function to pick the result. ESTDC gets HyperLogLog bytes, ESTDC_ERROR
     * gets an EdcErrorInfo of the distinct values and those bytes, and MODE and EXACTPERC_X get a
     * map from value to occurrence count.
     */
    @Override
    public Object extract(
        final SearchResult sr,
        final AggregateNode aggregateNode,
        final FieldMeta field,
        final ExtractionHint fieldExtractionHint) {
      // result stays null when nothing is found, and the fallback after the branches replaces that
      // null.
      Object result = null;

      if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_PRE_STAGED)) {
        FieldMeta newField = getPrecomputedResultsFieldName(aggregateNode, field);

        if (aggregateNode.getFunction() == AggregateFunction.ESTDC) {
          // Pre-staged ESTDC feeds the psrsvd_vm_ value-count payload into a new sketch and keeps
          // the sketch's bytes.
          result = getHyperLogLogForValue(sr, newField);

          getValuesAndCountsForField(sr, newField);
        } else if (aggregateNode.getFunction() == AggregateFunction.ESTDC_ERROR) {
          // ESTDC_ERROR parses the same psrsvd_vm_ payload twice: once into a sketch and once into
          // a map whose keys become the exact value set.
          byte[] hllBytes = getHyperLogLogForValue(sr, newField);
          Map<Object, Long> values = getValuesAndCountsForField(sr, newField);
          return new EdcErrorInfo(values.keySet(), hllBytes);
        } else {
          // this is pre-stats data
          result = getValuesAndCountsForField(sr, newField);
        }
      } else if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_NO_PRE_STAGING)) {

        throw new UnsupportedOperationException("Stats function '" + aggregateNode.getFunction()
            + "' not supported for PRECOMPUTED_NO_PRE_STAGING data");
      } else {

        // regular raw event data
        Object value = extractValueFromSearchResult(aggregateNode, field, sr);

        FieldNode fieldNode = aggregateNode.getField();
        if (value != null) {
          if (aggregateNode.getFunction() == AggregateFunction.ESTDC) {
            try {
              if (isMultiValuedField(sr, fieldNode)) {
                // this is a multi-value field, so the values are parsed from its __mv_ field
                value =
                    sr.getFieldValue(FieldMeta.newFieldMeta(String.format("%s%s",
                        "__mv_", fieldNode.getFieldName())));

                String[] valParts = MultiValueFieldParser.parse(value.toString());
                // Joining with ";1;" and ending with ";1" turns the parsed values into a payload
                // that parseValuesAndCounts can read. For ["a","b"] this gives "a;1;b;1", so a=1
                // and b=1. Any ';' inside a value is not doubled here, so it splits that value.
                result =
                    computeHyperLogLog(StringUtils.join(valParts, ";1;") + ";1").getBytes();
              } else {
                // A single value becomes the payload value;1, so "x;1" is read as x with count 1.
                // Any failure while building the sketch is rethrown unchecked.
                result = computeHyperLogLog(value + ";1").getBytes();
              }
            } catch (Exception e) {
              throw new RuntimeException(e);
            }
          } else if (aggregateNode.getFunction() == AggregateFunction.ESTDC_ERROR) {
            try {
              if (isMultiValuedField(sr, fieldNode)) {
                // this is a multi-value field, so the values are parsed from its __mv_ field
                value =
                    sr.getFieldValue(FieldMeta.newFieldMeta(String.format("%s%s",
                        "__mv_", fieldNode.getFieldName())));
                String[] valParts = MultiValueFieldParser.parse(value.toString());
                HyperLogLog loglog =
                    computeHyperLogLog(StringUtils.join(valParts, ";1;") + ";1");
                // The exact set drops duplicates, so values a, b, a give {a, b} next to the sketch
                // of the same values.
                Set<Object> valuesSet = new HashSet<Object>(Arrays.asList(valParts));
                return new EdcErrorInfo(valuesSet, loglog.getBytes());

              } else {
                HyperLogLog loglog = computeHyperLogLog(value + ";1");
                Set<Object> valuesSet = new HashSet<Object>();
                valuesSet.add(value);

                return new EdcErrorInfo(valuesSet, loglog.getBytes());
              }
            } catch (Exception e) {
              throw new RuntimeException(e);
            }
          } else {
            Map<Object, Long> valCounts = new HashMap<Object, Long>();

            // Each parsed value's count goes up by one per occurrence, so a, b, a gives {a=2,
            // b=1}. A single value is stored under its own object with count 1.
            if (isMultiValuedField(sr, fieldNode)) {
              // this is a multi-value field, so the values are parsed from its __mv_ field
              value =
                  sr.getFieldValue(FieldMeta.newFieldMeta(String.format("%s%s",
                      "__mv_", fieldNode.getFieldName())));
              String[] parts = MultiValueFieldParser.parse(value.toString());

              for (String part : parts) {
                if (valCounts.containsKey(part)) {
                  valCounts.put(part, valCounts.get(part) + 1);
                } else {
                  valCounts.put(part, 1L);
                }
              }
            } else {
              valCounts.put(value, 1L);
            }
            result = valCounts;
          }
        }
      }
      // This branch runs when nothing was found, as with a null raw value. Only ESTDC gets an
      // empty HyperLogLog object here. Every other function, ESTDC_ERROR included, gets an empty
      // map.
      if (result == null) {
        if (AggregateFunction.ESTDC != aggregateNode.getFunction()) {
          result = new HashMap<Object, Long>();
        } else {
          result = new HyperLogLog(16);
        }
      }
      return result;
    }
  }

  private static class ValuesListExtractor implements FieldExtractor {

    /**
     * Returns an ordered List of value strings for LIST.
     */
    @Override
    public Object extract(
        final SearchResult sr,
        final AggregateNode aggregateNode,
        final FieldMeta field,
        final ExtractionHint fieldExtractionHint) {
      Object result = null;
      if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_PRE_STAGED)) {
        FieldMeta newField = getPrecomputedResultsFieldName(aggregateNode, field);
        // A pre-staged list is the psrsvd_li_ text split on ';'. An empty or missing field gives
        // an empty list.
        result = getValuesForField(sr, newField);
      } else {

        if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_NO_PRE_STAGING)) {

          throw new UnsupportedOperationException("Stats function '" + aggregateNode.getFunction()
              + "' not supported for PRECOMPUTED_NO_PRE_STAGING data");
        } else {
          List<String> valuesList = new ArrayList<String>();
          // regular raw event data
          FieldNode fieldNode = aggregateNode.getField();
          Object val = extractValueFromSearchResult(aggregateNode, field, sr);

          if (val != null) {
            // A multi-valued field adds all parsed values in the order the parser returns them. A
            // single value is added in string form, and a null value leaves the list empty.
            if (isMultiValuedField(sr, fieldNode)) {
              // this is a multi-value field, so the values are parsed from its __mv_ field
              val =
                  sr.getFieldValue(FieldMeta.newFieldMeta(String.format("%s%s", "__mv_",
                      fieldNode.getFieldName())));
              valuesList.addAll(Arrays.asList(MultiValueFieldParser.parse(val.toString())));

            } else {
              valuesList.add(val.toString());
            }
          }
          result = valuesList;
        }
      }
      return result;
    }
  }

  /**
   * Field extractor for perc-X stats
   */
  private static class PercValueExtractor implements FieldExtractor {

    /**
     * Returns a ByteBuffer holding a TDigest in its small byte form, built with the
     * QUANTILE_DIGEST_COMPRESSION constant. Pre-staged rows with no psrsvd_rd_ field return null.
     * Any other row with nothing usable still returns the serialized empty digest.
     */
    @Override
    public Object extract(
        final SearchResult sr,
        final AggregateNode aggregateNode,
        final FieldMeta field,
        final ExtractionHint fieldExtractionHint) {

      // The digest is created before the branches, so every path that neither returns early nor
      // throws serializes this same object.
      TDigest digest = TDigest.createMergingDigest(QUANTILE_DIGEST_COMPRESSION);

      // We will always use TDigest estimate for perc-X stats
      if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_PRE_STAGED)) {

        // This is pre-stats data: read the value:count pairs of the raw data field
        Object value = sr.getFieldValue(field.prepend("psrsvd_rd_"));
        // The psrsvd_rd_ name is built from field itself, so an eval expression on the node does
        // not change it. Its text holds value:count pairs separated by ';'.
        if (null == value) {
          return null;
        }

        String str = value.toString();

        String[] parts = str.split(";");

        for (String part : parts) {
          try {
            // Each part is split on ':' into value and count. A part with no count makes the index
            // lookup throw, and the catch below logs that part and skips it.
            Object rawValue = part.split(":")[0];
            long count = Long.parseLong(part.split(":")[1]);

            // If total count is > Integer.MAX_VAL, we should add it in multiple
            // iteration
            int remain = (int) (count % Integer.MAX_VALUE);
            // digest.add takes an int weight, so a long count is fed in chunks. A count of
            // 5000000000 gives 2 adds of Integer.MAX_VALUE and one add of the remainder 705032706.
            int multiples = (int) (count / Integer.MAX_VALUE);
            for (int i = 0; i < multiples; i++) {
              String val = rawValue.toString();
              // An empty value text is skipped, not parsed.
              if (val != null && !val.isEmpty()) {
                digest.add(Double.parseDouble(val), Integer.MAX_VALUE);
              }
            }

            // add the rest of the values
            if (remain > 0) {
              String val = rawValue.toString();
              if (val != null && !val.isEmpty()) {
                digest.add(Double.parseDouble(val), remain);
              }
            }
          } catch (Exception e) {
            // We should just ignore it if the format is wrong
            logger.debug(String.format(
                "Error parsing value %s as a value:count format tuple",
                part));
          }
        }
      } else if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_NO_PRE_STAGING)) {

        throw new UnsupportedOperationException("Stats function '" + aggregateNode.getFunction()
            + "' not supported for PRECOMPUTED_NO_PRE_STAGING data");
      } else {

        // regular raw event data
        Object result = extractValueFromSearchResult(aggregateNode, field, sr);
        FieldNode fieldNode = aggregateNode.getField();
        if (result != null) {

          String str = result.toString();
          if (str != null && !str.isEmpty()) {
            // Raw multi-valued parts come from the extracted value's text. Each part that parses
            // as a double is added with weight 1 and the rest are dropped.
            if (isMultiValuedField(sr, fieldNode)) {
              String[] parts = getArrayFromMVString(str);
              for (String part : parts) {
                try {
                  digest.add(Double.parseDouble(part));
                } catch (Exception e) {
                  // ignore
                }
              }
            } else {
              try {
                digest.add(Double.parseDouble(str));
              } catch (Exception e) {
                // ignore, as for the values of a multi-valued field
              }
            }
          }
        }
      }
      // The buffer is sized to exactly the digest's small encoding before the digest is written
      // into it.
      ByteBuffer output = ByteBuffer.allocate(digest.smallByteSize());
      digest.asSmallBytes(output);
      return output;
    }
  }

  private static class EarliestValueExtractor implements FieldExtractor {

    /**
     * Returns a Pair of timestamp and value for EARLIEST. When nothing is found it returns
     * (Double.MAX_VALUE, ""), a time that compares later than any parsed timestamp.
     */
    @Override
    public Object extract(
        final SearchResult sr,
        final AggregateNode aggregateNode,
        final FieldMeta field,
        final ExtractionHint fieldExtractionHint) {
      if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_PRE_STAGED)) {
        // Pre-staged text is time;value under psrsvd_et_ plus the field name, so "1500.5;foo"
        // gives (1500.5, foo). The field name is used without eval-expression renaming.
        Object result = getTimeAndValueForField(sr, field, "psrsvd_et_");
        if (null == result) {
          return new Pair<Double, Object>(Double.MAX_VALUE, "");
        }
        return result;
      } else if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_NO_PRE_STAGING)) {

        throw new UnsupportedOperationException("Stats function '" + aggregateNode.getFunction()
            + "' not supported for PRECOMPUTED_NO_PRE_STAGING data");
      } else {

        // regular raw event data
        if (field.fieldName() == null || field.fieldName().trim().equals("")) {
          return new Pair<Double, Object>(Double.MAX_VALUE, "");
        }

        // Raw rows read the field directly, ignoring any eval expression, and pair it with _time
        // parsed as a double. An empty value, an empty time, or a _time that does not parse gives
        // the sentinel pair.
        Object val = sr.getFieldValue(field);
        Object _time = sr.getFieldValue(SearchResult._TIME_FIELD_META);
        if (val != null && _time != null && !val.toString().isEmpty()
            && !_time.toString().isEmpty()) {
          try {
            Double timestamp = Double.parseDouble(_time.toString());
            return new Pair<Double, Object>(timestamp, val);
          } catch (Exception e) {

            // ignore
            logger.debug(String.format(
                "Error converting field value %s to long for field %s",
                val,
                "_time"));
          }
        }

        return new Pair<Double, Object>(Double.MAX_VALUE, "");
      }
    }
  }

  /**
   * Serves FIRST and LAST. The table holds one instance for each, and they differ only in the
   * prefix given at construction.
   */
  private static class OrderedValuesExtractor implements FieldExtractor {

    /**
     * Holds psrsvd_fi_ or psrsvd_la_, the literals passed when the factory builds its table.
     */
    String fieldPrefix;

    OrderedValuesExtractor(final String fieldPrefix) {
      this.fieldPrefix = fieldPrefix;
    }

    @Override
    public Object extract(
        final SearchResult sr,
        final AggregateNode aggregateNode,
        final FieldMeta field,
        final ExtractionHint fieldExtractionHint) {
      if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_PRE_STAGED)) {
        // Pre-staged rows return the stored first or last value as it is, with a debug log when it
        // is missing.
        return getThresholdValueForField(sr, field, fieldPrefix, true);
      } else {
        if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_NO_PRE_STAGING)) {
          // Already computed rows return the value under the as-name, or null if it is absent.
          return sr.getFieldValue(FieldMeta.newFieldMeta(aggregateNode.getAsName()));
        } else {

          // regular raw event data
          if (field.fieldName() == null || field.fieldName().trim().equals("")) {
            return null;
          }

          Object value = sr.getFieldValue(field);
          FieldNode fieldNode = aggregateNode.getField();
          if (isMultiValuedField(sr, fieldNode)) {
            value =
                sr.getFieldValue(FieldMeta.newFieldMeta(String.format("%s%s", "__mv_",
                    fieldNode.getFieldName())));
            String[] parts = MultiValueFieldParser.parse(value.toString());
            // The prefix is compared by reference to the same literal used when the FIRST instance
            // was built. The first parsed value is kept for FIRST and the last for LAST, so a, b,
            // c gives a or c.
            if (fieldPrefix == "psrsvd_fi_") {
              return parts[0];
            } else {
              return parts[parts.length - 1];
            }
          } else {
            return value;
          }
        }
      }
    }
  }

  /**
   * Mirrors EarliestValueExtractor for LATEST. It reads psrsvd_lt_ and uses (Double.MIN_VALUE, "")
   * as the not-found pair.
   */
  private static class LatestValueExtractor implements FieldExtractor {

    @Override
    public Object extract(
        final SearchResult sr,
        final AggregateNode aggregateNode,
        final FieldMeta field,
        final ExtractionHint fieldExtractionHint) {
      if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_PRE_STAGED)) {
        Object result = getTimeAndValueForField(sr, field, "psrsvd_lt_");
        if (null == result) {
          return new Pair<Double, Object>(Double.MIN_VALUE, "");
        }
        return result;
      } else if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_NO_PRE_STAGING)) {

        throw new UnsupportedOperationException("Stats function '" + aggregateNode.getFunction()
            + "' not supported for PRECOMPUTED_NO_PRE_STAGING data");
      } else {

        // regular raw event data
        if (field.fieldName() == null || field.fieldName().trim().equals("")) {
          return new Pair<Double, Object>(Double.MIN_VALUE, "");
        }

        Object val = sr.getFieldValue(field);
        Object _time = sr.getFieldValue(SearchResult._TIME_FIELD_META);
        if (val != null && _time != null && !val.toString().isEmpty()
            && !_time.toString().isEmpty()) {
          try {
            Double timestamp = Double.parseDouble(_time.toString());
            return new Pair<Double, Object>(timestamp, val);
          } catch (Exception e) {

            // ignore
            if (logger.isDebugEnabled()) {
              // The parse error is logged at error level, but only when debug logging is enabled.
              logger.error(String.format(
                  "Error converting field value %s to long for field %s",
                  val,
                  "_time"));
            }
          }
        }
        return new Pair<Double, Object>(Double.MIN_VALUE, "");
      }
    }
  }

  /**
   * Field extractor for min stats
   */
  private static class MinValueExtractor implements FieldExtractor {

    /**
     * Returns the minimum for MIN. Pre-staged rows try the numeric psrsvd_nn_ field first and then
     * the string psrsvd_sn_ field. A debug log is written only when the second lookup also finds
     * nothing.
     */
    @Override
    public Object extract(
        final SearchResult sr,
        final AggregateNode aggregateNode,
        final FieldMeta field,
        final ExtractionHint fieldExtractionHint) {
      if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_PRE_STAGED)) {
        FieldMeta newField = getPrecomputedResultsFieldName(aggregateNode, field);
        Object minValue = getThresholdValueForField(sr, newField, "psrsvd_nn_", false);
        if (minValue == null) {
          // fall back to the string version of the min field
          minValue = getThresholdValueForField(sr, newField, "psrsvd_sn_", true);
        }
        return minValue;

      } else if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_NO_PRE_STAGING)) {
        // Already computed rows return the as-name value unchanged, or null if it is absent.
        return sr.getFieldValue(FieldMeta.newFieldMeta(aggregateNode.getAsName()));
      } else {

        // regular raw event data
        Object result = extractValueFromSearchResult(aggregateNode, field, sr);
        FieldNode fieldNode = aggregateNode.getField();
        if (result != null) {
          if (isMultiValuedField(sr, fieldNode)) {
            // The scan starts from Double.MAX_VALUE, so a multi-valued field with no parseable
            // part returns Double.MAX_VALUE. For example, "[7, 2, x]" gives 2.0.
            String[] parts = getArrayFromMVString(result.toString());
            Double minVal = Double.MAX_VALUE;
            for (String part : parts) {
              try {
                Double doubleVal = Double.parseDouble(part);
                minVal = (doubleVal < minVal) ? doubleVal : minVal;
              } catch (Exception e) {
                // parsing exception, ignore
              }
            }
            return minVal;
          } else {
            // A Number is converted through its text into a double, so an Integer 5 becomes 5.0.
            // Any other type, numeric text included, is returned as it is.
            if (result instanceof Number) {
              return new BigDecimal(result.toString()).doubleValue();
            } else {
              return result;
            }
          }
        }
        return null;
      }
    }
  }

  /**
   * Returns the maximum for MAX. It mirrors MinValueExtractor, using psrsvd_nx_ and then
   * psrsvd_sx_.
   */
  private static class MaxValueExtractor implements FieldExtractor {

    @Override
    public Object extract(
        final SearchResult sr,
        final AggregateNode aggregateNode,
        final FieldMeta field,
        final ExtractionHint fieldExtractionHint) {
      if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_PRE_STAGED)) {
        FieldMeta newField = getPrecomputedResultsFieldName(aggregateNode, field);
        Object maxValue = getThresholdValueForField(sr, newField, "psrsvd_nx_", false);
        if (maxValue == null) {
          // fall back to the string version of the max field
          maxValue = getThresholdValueForField(sr, newField, "psrsvd_sx_", true);
        }
        return maxValue;

      } else {
        if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_NO_PRE_STAGING)) {
          return sr.getFieldValue(FieldMeta.newFieldMeta(aggregateNode.getAsName()));
        } else {

          // regular raw event data
          Object result = extractValueFromSearchResult(aggregateNode, field, sr);
          FieldNode fieldNode = aggregateNode.getField();
          if (result != null) {
            if (isMultiValuedField(sr, fieldNode)) {
              String[] parts = getArrayFromMVString(result.toString());
              // -Double.MAX_VALUE is the most negative finite double, so any parsed part replaces
              // it. With no parseable part it is returned as it is.
              Double maxVal = -Double.MAX_VALUE;
              for (String part : parts) {
                try {
                  Double doubleVal = Double.parseDouble(part);
                  maxVal = (doubleVal > maxVal) ? doubleVal : maxVal;
                } catch (Exception e) {
                  // parsing exception, ignore
                }
              }
              return maxVal;
            } else {
              if (result instanceof Number) {
                return new BigDecimal(result.toString()).doubleValue();
              } else {
                return result;
              }
            }
          }
          return null;
        }
      }
    }
  }

  /**
   * Field extractor for range stats
   */
  private static class RangeExtractor implements FieldExtractor {

    /**
     * Returns a Pair of min and max for RANGE.
     */
    @Override
    public Object extract(
        final SearchResult sr,
        final AggregateNode aggregateNode,
        final FieldMeta field,
        final ExtractionHint fieldExtractionHint) {
      // using _nn_ and _nx_ fields, should be only present in pre-stats data
      if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_PRE_STAGED)) {
        FieldMeta newField = getPrecomputedResultsFieldName(aggregateNode, field);
        // Pre-staged rows need both psrsvd_nn_ and psrsvd_nx_ to parse. Otherwise null is
        // returned.
        return getMinMaxPairForField(sr, newField);
      } else {

        if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_NO_PRE_STAGING)) {

          throw new UnsupportedOperationException("Stats function '" + aggregateNode.getFunction()
              + "' not supported for PRECOMPUTED_NO_PRE_STAGING data");
        } else {

          // regular raw event data
          Object result = extractValueFromSearchResult(aggregateNode, field, sr);

          FieldNode fieldNode = aggregateNode.getField();
          if (result != null) {
            if (isMultiValuedField(sr, fieldNode)) {
              String[] parts = getArrayFromMVString(result.toString());
              // Both bounds are found in one pass, so "[4, 9, 1]" gives (1.0, 9.0). With no
              // parseable part the pair stays (Double.MAX_VALUE, -Double.MAX_VALUE).
              Double maxVal = -Double.MAX_VALUE;
              Double minVal = Double.MAX_VALUE;
              for (String part : parts) {
                try {
                  Double doubleVal = Double.parseDouble(part);
                  maxVal = (doubleVal > maxVal) ? doubleVal : maxVal;
                  minVal = (doubleVal < minVal) ? doubleVal : minVal;
                } catch (Exception e) {
                  // parsing exception, ignore
                }
              }
              return new Pair<Double, Double>(minVal, maxVal);
            } else {
              try {
                // A single value gives the pair (v, v), so 5 gives (5.0, 5.0). A value that does
                // not parse falls through to the pair below.
                Double dval = new BigDecimal(result.toString()).doubleValue();
                return new Pair<Double, Double>(dval, dval);
              } catch (Exception e) {
                logger.debug(
                    String.format("Exception caught parsing value %s into a double", result), e);
              }
            }
          }
          // Reached for a null value or an unparsable single value. Both bounds are null here, not
          // the sentinels used for multi-valued fields.
          return new Pair<Double, Double>(null, null);
        }
      }
    }
  }

  /**
   * Sparkline partials are read only from pre-staged rows, and both other hints throw.
   */
  private static class SparklineValuesExtractor implements FieldExtractor {

    @Override
    public Object extract(
        final SearchResult sr,
        final AggregateNode aggregateNode,
        final FieldMeta field,
        final ExtractionHint fieldExtractionHint) {
      if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_PRE_STAGED)) {
        FieldMeta newField = getPrecomputedResultsFieldName(aggregateNode, field);
        return getSparklineValueForField(sr, newField);
      } else {
        if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_NO_PRE_STAGING)) {

          throw new UnsupportedOperationException("Stats function '" + aggregateNode.getFunction()
              + "' not supported for PRECOMPUTED_NO_PRE_STAGING data");
        } else {

          // Sparkline on raw data is not supported
          throw new UnsupportedOperationException("Stats function '" + aggregateNode.getFunction()
              + "' not supported for RAW data");
        }
      }
    }
  }

  /**
   * Reads the psrsvd_vm_ value-count payload for a field into a map. Missing or empty text gives
   * an empty HashMap.
   */
  private static Map<Object, Long> getValuesAndCountsForField(
      final SearchResult sr,
      final FieldMeta field) {

    Map<Object, Long> valCounts = new HashMap<Object, Long>();

    Object value = sr.getFieldValue(field.prepend("psrsvd_vm_"));
    if (null != value && !value.toString().isEmpty()) {
      valCounts = parseValuesAndCounts(value.toString());
    }
    return valCounts;
  }

  /**
   * Builds a HyperLogLog from the psrsvd_vm_ payload and returns its bytes. A missing or blank
   * payload gives the bytes of an empty sketch built with the same constructor argument, 16. Any
   * Throwable, such as a count in the payload that is not a long, is rethrown wrapped with the
   * trimmed text.
   */
  private static byte[] getHyperLogLogForValue(SearchResult sr, final FieldMeta field) {
    // first extract the values and counts

    Object value = sr.getFieldValue(field.prepend("psrsvd_vm_"));
    String strVal = null;
    try {
      if (value != null) {
        strVal = value.toString().trim();
      }
      if (strVal != null && !strVal.isEmpty()) {
        // The trimmed text is used only for the blank check, and the untrimmed text is what gets
        // parsed.
        return computeHyperLogLog(value.toString()).getBytes();
      } else {
        return new HyperLogLog(16).getBytes();
      }
    } catch (Throwable t) {
      logger.debug(String.format("error computing hyper log values: %s", t.getMessage()), t);
      throw new RuntimeException(String.format("could not parse value: %s", strVal), t);
    }
  }

  /**
   * Offers each value to the sketch once for each unit of its count. Repeated offers of one value
   * leave a HyperLogLog unchanged, so only which values appear affects the estimate, and a value
   * with count 0 is never offered.
   */
  private static HyperLogLog computeHyperLogLog(final String valuesAndCountsString) {
    HyperLogLog hyperLogLog = new HyperLogLog(16);
    Map<Object, Long> valCounts = parseValuesAndCounts(valuesAndCountsString);
    for (Map.Entry<Object, Long> entry : valCounts.entrySet()) {
      final Object key = entry.getKey();
      final Long count = entry.getValue();

      // Adds the key to HLL count number of times
      for (long i = 0L; i < count; i++) {
        hyperLogLog.offer(key);
      }
    }

    return hyperLogLog;
  }

  /**
   * Parses time;value text stored under the prefix plus the field name. A missing or empty field
   * gives null. So does any text that splits into other than exactly two parts, including a value
   * that itself holds ';', and so does a time that does not parse.
   */
  private static Pair<Double, Object> getTimeAndValueForField(
      final SearchResult sr,
      final FieldMeta field,
      final String prefix) {
    final Object value = sr.getFieldValue(field.prepend(prefix));
    Double time = 0.0;
    if (null != value && !value.toString().isEmpty()) {
      final String[] parts = value.toString().split(";");

      if (parts.length == 2) {
        try {
          time = Double.parseDouble(parts[0]);
          final Object valAtTime = parts[1];
          return new Pair<Double, Object>(time, valAtTime);
        } catch (Exception e) {
          logger.error(String.format("Error parsing value %s as a time:value format tuple", value));
          return null;
        }
      } else {
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * Reads psrsvd_sl_ text as an interval followed by timestamp:stats parts, and the interval is
   * not put in the map. For example, "60;1000:5;1060:7" gives {1000=5, 1060=7}. A timestamp that
   * is not a long throws out of this method.
   */
  private static Map<Long, String> getSparklineValueForField(
      final SearchResult sr,
      final FieldMeta field) {
    final Object value = sr.getFieldValue(field.prepend("psrsvd_sl_"));
    Map<Long, String> valuesMap = new HashMap<Long, String>();
    // A missing field gives an empty map.
    if (value != null) {
      String[] parts = value.toString().split(";");
      String timeInterval = parts[0];

      for (int i = 1; i < parts.length; i++) {
        String[] tsAndStats = parts[i].split(":");
        Long timestamp = Long.parseLong(tsAndStats[0]);
        valuesMap.put(timestamp, tsAndStats[1]);
      }
    }
    return valuesMap;
  }

  /**
   * Returns the raw value of the prefixed field. logMessage lets callers log a missing value only
   * on their last attempt, as MIN and MAX do for the string fallback.
   */
  private static Object getThresholdValueForField(
      final SearchResult sr,
      final FieldMeta field,
      final String prefix,
      final boolean logMessage) {
    final Object value = sr.getFieldValue(field.prepend(prefix));
    if (logMessage) {
      if (null == value) {
        logger.debug(String.format("Null value found for %s%s", prefix, field.fieldName()));
      }
    }
    return value;
  }

  private static List<String> getValuesForField(
      final SearchResult sr,
      final FieldMeta field) {
    // Splitting on ';' gives a fixed-size list backed by the array, so it cannot grow. The empty
    // case returns a growable ArrayList.
    final Object value = sr.getFieldValue(field.prepend("psrsvd_li_"));
    List<String> valsList = null;
    if (null != value && !value.toString().isEmpty()) {
      valsList = Arrays.asList(value.toString().split(";"));
    } else {
      logger.debug(String.format("Null or Empty value found for %s%s", "psrsvd_li_",
          field.fieldName()));
      valsList = new ArrayList<String>();
    }
    return valsList;
  }

  private static Pair<Double, Double> getMinMaxPairForField(
      final SearchResult searchResult,
      final FieldMeta field) {
    // These starting values are always either overwritten or abandoned. A missing field makes
    // toString throw, which is caught here and turns the whole result into null.
    Double minValue = Double.MAX_VALUE;
    Double maxValue = Double.MIN_VALUE;
    final Object minFieldValue =
        getThresholdValueForField(searchResult, field, "psrsvd_nn_", false);
    final Object maxFieldValue =
        getThresholdValueForField(searchResult, field, "psrsvd_nx_", false);

    try {
      minValue = Double.parseDouble(minFieldValue.toString());
    } catch (Exception e) {
      logger.debug(String.format(
          "Exception caught parsing prestats min field value %s to Double ",
          minFieldValue));
      return null;
    }

    try {
      maxValue = Double.parseDouble(maxFieldValue.toString());
    } catch (Exception e) {
      logger.debug(String.format(
          "Exception caught parsing prestats max field value %s to Double ",
          maxFieldValue));
      return null;
    }

    return new Pair<Double, Double>(minValue, maxValue);
  }

  private static Pair<Long, Pair<Double, Double>> getCountSumAndSumSquareForField(
      final SearchResult sr,
      final FieldMeta field) {

    // All three partials share the psrsvd_nc_ count. Null from any helper means that partial is
    // absent or does not parse.
    final Long fieldCount = getCountForField(sr, field, "psrsvd_nc_");
    final Double fieldSum = getSumForField(sr, field, "psrsvd_sm_");
    final Double fieldSumSquares = getSumForField(sr, field, "psrsvd_ss_");
    if (fieldCount == null || fieldSum == null || fieldSumSquares == null) {
      return null;
    } else {
      return new Pair<Long, Pair<Double, Double>>(fieldCount, new Pair<Double, Double>(
          fieldSum, fieldSumSquares));
    }
  }

  private static Pair<Long, Double> getCountAndSumPairForField(
      final SearchResult sr,
      final FieldMeta field,
      final String sumPrefix) {
    // The count prefix is fixed at psrsvd_nc_ while the sum prefix is passed in. The same method
    // therefore serves both sum (psrsvd_sm_) and sum of squares (psrsvd_ss_).
    final Long fieldCount = getCountForField(sr, field, "psrsvd_nc_");
    final Double fieldSum = getSumForField(sr, field, sumPrefix);
    if (fieldCount == null || fieldSum == null) {

      // field doesn't exist or isn't in the event
      return new Pair<Long, Double>(Long.valueOf(0), 0.0);
    } else {

      // FIELD EXISTS IN EVENT!
      return new Pair<Long, Double>(fieldCount, fieldSum);
    }
  }

  /**
   * Parses the prefix plus the field as a double. A missing or unparsable value gives null, and
   * the parse failure is logged at debug level.
   */
  private static Double getSumForField(
      final SearchResult sr,
      final FieldMeta field,
      final String sumPrefix) {
    FieldMeta srSumField = field.prepend(sumPrefix);

    Double fieldSum = null;
    Object fieldSumObj = sr.getFieldValue(srSumField);
    if (fieldSumObj != null) {
      try {
        fieldSum = Double.parseDouble(fieldSumObj.toString());
      } catch (Throwable t) {
        if (logger.isDebugEnabled()) {
          logger.debug(String.format("sum field: %s has a value: %s which could not be parsed to double",
              srSumField.toString(), fieldSumObj));
        }
      }
    }
    return fieldSum;
  }

  /**
   * Parses the prefix plus the field as a long. Text such as 12.0 fails Long.parseLong and gives
   * null, the same as a missing field.
   */
  private static Long getCountForField(
      final SearchResult sr,
      final FieldMeta field,
      final String prefix) {
    final FieldMeta srCountField = field.prepend(prefix);

    Long fieldCount = null;
    final Object fieldCountObj = sr.getFieldValue(srCountField);
    if (fieldCountObj != null) {
      try {
        fieldCount = Long.parseLong(fieldCountObj.toString());
      } catch (Throwable t) {
        logger.debug(String.format("count field: %s has a value: %s which could not be parsed to long",
            srCountField, fieldCountObj));
      }
    }
    return fieldCount;
  }

  /**
   * Unlike getCountForField, this returns 0, not null, for missing or unparsable text. So "7"
   * gives 7, and "7.0" gives 0 with a warning.
   */
  private static Long parseLongWithErrorHandling(final Object countValue) {
    Long count = Long.valueOf(0);
    if (countValue != null) {
      try {
        count = Long.parseLong(countValue.toString());

      } catch (Exception e) {
        logger.warn(String.format("Error parsing count field value %s into long", countValue));
      }
    }
    return count;
  }

  /**
   * A field counts as multi-valued when the row holds a companion field named __mv_ plus its name,
   * whatever that field contains. A null node is never multi-valued.
   */
  private static boolean isMultiValuedField(
      final SearchResult sr,
      final FieldNode fieldNode) {
    if (fieldNode == null) {
      return false;
    }
    final FieldMeta field =
        FieldMeta.newFieldMeta(String.format("%s%s", "__mv_",
            fieldNode.getFieldName()));
    if (sr.containsField(field)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Strips one pair of surrounding brackets only when both are present, then splits on commas and
   * trims each part, so "[1, 2, x]" gives 1, 2 and x. An empty string gives one empty part, and
   * the callers' number parsing skips it.
   */
  private static String[] getArrayFromMVString(String mvString) {

    if (mvString.startsWith("[") && mvString.endsWith("]")) {
      mvString = mvString.substring(1, mvString.length() - 1);
    }

    String[] parts = mvString.split(",");
    for (int i = 0; i < parts.length; i++) {
      parts[i] = parts[i].trim();
    }
    return parts;
  }

  /**
   * Reads value;count pairs in one pass. A ';' ends a value unless another ';' follows, and that
   * pair stands for one literal ';'. The next ';' then ends the count. So "a;;b;2;c;3" gives
   * {a;b=2, c=3}. Keys are Strings, and a repeated value keeps its last count.
   */
  private static Map<Object, Long> parseValuesAndCounts(final String payload) {
    Map<Object, Long> valCounts = new HashMap<Object, Long>();

    int len = payload.length();

    StringBuilder valueSb = new StringBuilder();
    StringBuilder countSb = new StringBuilder();
    boolean valueMode = true;
    for (int i = 0; i < len; i++) {
      char c = payload.charAt(i);

      if (c == ';') {
        if (!valueMode) {

          String value = valueSb.toString();
          // A count that is not a long throws NumberFormatException to the caller.
          long count = Long.valueOf(countSb.toString());

          valCounts.put(value, count);
          valueSb.setLength(0);
          countSb.setLength(0);

          // start reading the next value
          valueMode = true;
        } else {
          // A ';' that is the very last character while a value is being read is dropped, so "c;"
          // ends with value c and no count.
          if (i < len - 1) {
            char nextC = payload.charAt(i + 1);
            // ';;' inside a value stands for a literal ';'
            if (nextC == ';') {
              valueSb.append(c);
              i++;
            } else {

              // done with the value, now to the count
              valueMode = false;
            }
          }
        }
      } else {
        if (valueMode) {
          valueSb.append(c);
        } else {
          countSb.append(c);
        }
      }
    }

    // A trailing value with no count is kept with count 0, while a trailing count with an empty
    // value is dropped.
    if (valueSb.length() > 0) {
      // add the last value
      String value = valueSb.toString();

      // tolerate bad data
      long count = 0;
      if (countSb.length() > 0) {
        count = Long.valueOf(countSb.toString());
      }

      valCounts.put(value, count);
    }

    return valCounts;
  }
}
