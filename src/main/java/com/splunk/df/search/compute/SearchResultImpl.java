/*
 * Holds one search result row as a hash map from field to value, plus parallel name and value
 * arrays that mirror it. The constructors fill these from arrays, from a copy of another result,
 * from a ready-made map and arrays, or from a CSV record whose text columns become time or string
 * field objects according to each field's type. updateField and renameField change the map,
 * rebuild both arrays from it and mark the cached hash stale; setSeed also marks it stale. equals,
 * hashCode and compareTo work on the value arrays by position, so they depend on field order.
 * filterMVs returns a new result that folds "__mv_" companion fields into their base fields.
 */
package com.splunk.df.search.compute;

import com.splunk.df.util.MultiValueFieldParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.csv.CSVRecord;
import org.apache.log4j.Logger;

/**
 * Defines APIs to interact with a search result for distributed framework. These APIs should be implemented in a
 * distributed framework dependent way.
 **/

public class SearchResultImpl implements SearchResult {
  static final Logger logger = Logger.getLogger(SearchResultImpl.class);
  private static final long serialVersionUID = 1L;
  private int cachedHashCode;
  /**
   * Starts true with hashCodeCalculated false, so the first hashCode call always computes; every
   * mutator sets it back to true.
   */
  private boolean dirty = true;
  private boolean hashCodeCalculated = false;
  private String sid;
  /**
   * the seed value for the result
   */
  private Long seed;

  // -------------------------------------------------------- Members
  final private SRHashMap<FieldMeta, Object> data;
  /**
   * Field names and values cached as arrays for easy access; rebuilt whenever data is updated.
   */
  private FieldMeta[] fieldNames;
  private Object[] fieldValues;
  /**
   * The number of field slots; updateField and renameField reset it when they rebuild the arrays.
   */
  private int size;

  // -------------------------------------------------------- Constructors
  SearchResultImpl(FieldMeta[] fieldNames, Object[] fieldValues) {
    // A capacity of twice the field count keeps the map under HashMap's default 0.75 load factor,
    // so filling it never triggers a resize.
    final SRHashMap<FieldMeta, Object> localData = new SRHashMap<FieldMeta, Object>(2 * fieldNames.length);
    this.fieldNames = fieldNames;
    this.fieldValues = fieldValues;
    int len = fieldNames.length;
    size = len;
    for (int i = 0; i < len; i++) {
      localData.put(fieldNames[i], fieldValues[i]);
    }
    this.data = localData;
  }

  /**
   * The map and both arrays are copied into new containers, so updateField or renameField on the
   * copy leaves src's map and arrays alone; the field and value objects themselves are shared.
   */
  SearchResultImpl(SearchResult src) {
    SRHashMap<FieldMeta, Object> data = new SRHashMap<FieldMeta, Object>(src.getDataMap());
    FieldMeta[] srcFlds = src.getFieldNames();
    Object[] srcVals = src.getFieldValues();
    FieldMeta[] fields = new FieldMeta[srcFlds.length];
    Object[] vals = new Object[srcVals.length];
    System.arraycopy(src.getFieldNames(), 0, fields, 0, srcFlds.length);
    System.arraycopy(srcVals, 0, vals, 0, srcVals.length);
    this.data = data;
    fieldNames = fields;
    fieldValues = vals;
    size = fieldNames.length;
  }

  /**
   * Map and arrays are kept as given, not copied, so the caller must pass a map whose entries
   * match the arrays pair for pair.
   */
  SearchResultImpl(SRHashMap<FieldMeta, Object> data, FieldMeta[] fieldNames, Object[] fieldValues) {
    this.data = data;
    this.fieldNames = fieldNames;
    this.fieldValues = fieldValues;
    size = this.fieldNames.length;
  }

  /**
   * Columns past fieldNames.length are ignored. Fields past the record's length stay null in the
   * array and are absent from the map. Example: three fields and two columns give size 3, two map
   * entries, and containsField false for the third.
   */
  SearchResultImpl(FieldMeta[] fieldNames, CSVRecord csvData) {
    final int metadataSize = fieldNames.length;
    final SRHashMap<FieldMeta, Object> localData = new SRHashMap<>(2 * metadataSize);
    this.data = localData;
    size = metadataSize;
    this.fieldNames = fieldNames;
    final Object[] localFieldValues = new Object[metadataSize];
    this.fieldValues = localFieldValues;
    final int dataSize = csvData.size();
    Object fieldValue;
    FieldMeta fieldName;
    for (int i = 0; i < metadataSize; i++) {
      fieldName = fieldNames[i];
      fieldValue = null;
      if (i < dataSize) {
        String fieldValueStr = csvData.get(i);
        final FieldType type = fieldName.type();
        fieldValue = getFieldValue(fieldName, type, fieldValueStr);
        localData.put(fieldName, fieldValue);
        localFieldValues[i] = fieldValue;
      }
    }
  }

  // ---------------------------------------------------------- Methods
  private int getHashCode(FieldMeta[] fieldNames, Object[] fieldValues) {
    // if data has changed then invalidate the cached hash code;
    if (!dirty && hashCodeCalculated) {
      return cachedHashCode;
    }

    // A 31-based polynomial over the values in array order; field names are not part of the hash.
    // Example: for values "a" and null it is 31*(31*1 + "a".hashCode()) + 0, and a set seed adds
    // one more step.
    final int prime = 31;
    int hashCode = 1;
    final int size = fieldValues.length;
    Object fieldValue;
    for (int i = 0; i < size; i++) {
      fieldValue = fieldValues[i];
      hashCode = (prime * hashCode) + (fieldValue != null ? fieldValue.hashCode() : 0);
    }

    if (seed != null) {
      hashCode = (prime * hashCode) + seed.hashCode();
    }
    cachedHashCode = hashCode;
    hashCodeCalculated = true;
    dirty = false;
    return cachedHashCode;
  }

  /**
   * Only TIME_FIELD gives a TimeField; STR_FIELD and UNKNOWN both give a StringField.
   */
  private static Object getFieldValue(FieldMeta fieldName, FieldType type, String fieldValueStr) {
    if (type.equals(FieldType.TIME_FIELD)) {
      return new SearchResultFactory.TimeField(fieldValueStr);
    }
    return new SearchResultFactory.StringField(fieldValueStr);
  }

  // -------------------------------------------------------- Interface
  // Methods
  @Override
  public Object getFieldValue(FieldMeta fieldName) {
    return data.get(fieldName);
  }

  @Override
  public FieldMeta[] getFieldNames() {
    return this.fieldNames;
  }

  @Override
  public int getSize() {
    return size;
  }

  @Override
  public boolean equals(Object rhs) {
    if (rhs == null) {
      return false;
    }
    if (rhs == this) {
      return true;
    }

    // rhs is assumed to be a SearchResult. Size and hash are compared first because they are cheap
    // and reject most mismatches before the per-value loop.
    SearchResult rhsSr = (SearchResult) rhs;
    if (rhsSr.getSize() != getSize()) {
      return false;
    }
    if (this.hashCode() != rhsSr.hashCode()) {
      return false;
    }

    // Values are paired by index, so two results holding the same fields in a different array
    // order count as unequal.
    int len = fieldNames.length;
    Object rhsVal;
    Object lhsVal;
    Object[] rhsVals = rhsSr.getFieldValues();
    Object[] lhsVals = fieldValues;
    for (int i = 0; i < len; i++) {
      rhsVal = rhsVals[i];
      lhsVal = lhsVals[i];
      if ((lhsVal == null) && (rhsVal == null)) {
        continue;
      }
      if (lhsVal == null && rhsVal != null) {
        return false;
      }
      if (lhsVal != null && rhsVal == null) {
        return false;
      }
      // The same object on both sides skips the hash and equals calls.
      if (lhsVal != rhsVal) {
        if (lhsVal.hashCode() != rhsVal.hashCode()) {
          return false;
        }
        if (!lhsVal.equals(rhsVal)) {
          return false;
        }
      }
    }
    return true;
  }

  @Override
  public boolean containsField(FieldMeta fieldName) {
    return this.data.containsKey(fieldName);
  }

  @Override
  public SRHashMap<FieldMeta, Object> getDataMap() {
    return data;
  }

  @Override
  public LinkedHashMap<FieldMeta, Object> getLinkedDataMap() {
    // Builds a new map on each call, ordered by fieldNames rather than by the hash map's iteration
    // order.
    LinkedHashMap<FieldMeta, Object> dataMap = new LinkedHashMap<FieldMeta, Object>();
    FieldMeta[] fieldNames = getFieldNames();
    for (FieldMeta fieldName : fieldNames) {
      dataMap.put(fieldName, data.get(fieldName));
    }
    return dataMap;
  }

  @Override
  public int hashCode() {
    return getHashCode(this.fieldNames, this.fieldValues);
  }

  @Override
  public Object[] getFieldValues() {
    return this.fieldValues;
  }

  @Override
  public String toString() {
    // Prints the hash map's entries in its iteration order, which can differ from fieldNames
    // order.
    return Arrays.toString(data.entrySet().toArray());
  }

  @Override
  public void updateField(FieldMeta fieldName, Object fieldValue) {
    data.put(fieldName, fieldValue);
    // The arrays are rebuilt from the map's keySet and values, which iterate in the same order, so
    // names and values stay paired; field order is then the map's order, not insertion order.
    fieldNames = data.keySet().toArray(new FieldMeta[data.size()]);
    fieldValues = data.values().toArray(new Object[data.size()]);
    size = fieldNames.length;
    dirty = true;
  }

  @Override
  public boolean isEmpty() {
    return data.isEmpty();
  }

  @Override
  public void renameField(FieldMeta oldField, FieldMeta newField) {
    // If oldField is absent, remove returns null and newField is added with a null value.
    data.put(newField, data.remove(oldField));
    fieldNames = data.keySet().toArray(new FieldMeta[data.size()]);
    fieldValues = data.values().toArray(new Object[data.size()]);
    size = fieldNames.length;
    dirty = true;
  }

  /**
   * Compares values position by position using the factory's comparison, up to this result's field
   * count, and returns the first nonzero result; rhs must have at least that many values.
   */
  @Override
  public int compareTo(Object rhs) {
    Object lhsVal;
    Object rhsVal;
    int ret;
    SearchResult rhsSr = (SearchResult) rhs;
    Object[] rhsVals = rhsSr.getFieldValues();
    FieldMeta[] lhsFields = getFieldNames();
    Object[] lhsVals = getFieldValues();
    int len = lhsFields.length;
    for (int i = 0; i < len; i++) {
      lhsVal = lhsVals[i];
      rhsVal = rhsVals[i];
      ret = SearchResultFactory.getInstance().compareTo(lhsVal, rhsVal);
      if (ret != 0) {
        return ret;
      }
    }
    return 0;
  }

  @Override
  public void setSid(String sid) {
    this.sid = sid;
  }

  @Override
  public String sid() {
    return sid;
  }

  @Override
  public SearchResult filterMVs() {
    SearchResult ret;
    ArrayList<FieldMeta> retFlds;
    ArrayList<Object> retVals;
    FieldMeta[] fields = this.fieldNames;
    Object[] vals = this.fieldValues;
    int len = fields.length;
    retFlds = new ArrayList<FieldMeta>(len);
    retVals = new ArrayList<Object>(len);
    SRHashMap<FieldMeta, Object> data;
    data = new SRHashMap<FieldMeta, Object>(len * 2);

    Object val;
    // search result prepends the MV fields with '__mv_' prefix
    String mvPrefix = "__mv_";
    FieldMeta field;
    HashMap<String, String> mvFields = new HashMap<String, String>();
    for (int i = 0; i < len; i++) {
      field = fields[i];
      // First pass: maps each "__mv_" field that has a non-empty value to its base name, so
      // "__mv_host" with value v records "host" -> v.
      if (field.length() >= mvPrefix.length() && field.fieldName().startsWith(mvPrefix)) {
        if (vals[i] == null || String.valueOf(vals[i]).length() == 0){
          continue;
        }
        mvFields.put(field.fieldName().substring(mvPrefix.length()), String.valueOf(vals[i]));
      }
    }

    for (int i = 0; i < len; i++) {
      field = fields[i];
      val = vals[i];
      // Second pass: a base field with a recorded companion gets the parsed values joined by
      // single spaces; any other field without the prefix is copied unchanged. Every "__mv_" field
      // is dropped, including one whose base field is not in this result.
      if (mvFields.containsKey(field.fieldName())){
        retFlds.add(field);
        String[] parsedValues = MultiValueFieldParser.parse(mvFields.get(field.fieldName()));
        StringBuilder sb = new StringBuilder();
        for (String parsedValue: parsedValues){
          sb.append(parsedValue);
          sb.append(" ");
        }
        // Removes the trailing space; the check guards the case where parsing yields no values.
        if (sb.length() > 0){
          sb.setLength(sb.length() - 1);
        }
        retVals.add(sb.toString());
        data.put(field, sb.toString());
      } else if (field.length() < mvPrefix.length() || !field.fieldName().startsWith(mvPrefix)) {
        retFlds.add(field);
        retVals.add(val);
        data.put(field, val);
      }
    }

    len = retFlds.size();
    FieldMeta[] retFldsArr = new FieldMeta[len];
    Object[] retValsArr = new Object[len];
    for (int i = 0; i < len; i++){
      retFldsArr[i] = retFlds.get(i);
      retValsArr[i] = retVals.get(i);
    }
    ret = SearchResultFactory.getInstance().createSearchResult(data, retFldsArr, retValsArr);
    // The sid carries over to the new result; the seed does not.
    if (this.sid != null){
      ret.setSid(this.sid);
    }
    return ret;
  }

  @Override
  public void setSeed(long seedVal) {
    // The seed is part of the hash, so the cached hash must be recomputed.
    this.seed = seedVal;
    dirty = true;
  }

  @Override
  public Long seed() {
    return seed;
  }
}
