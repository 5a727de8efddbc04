package com.splunk.df.search.compute;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Defines APIs to interact with a search result for distributed framework. These APIs should be implemented in a
 * distributed framework dependent way.
 **/
public interface SearchResult extends Serializable, ComputeEngineConstants, Comparable {

  /**
   * Field kinds; TIME_FIELD values load as time fields, all others as string fields.
   */
  enum FieldType {
    TIME_FIELD, STR_FIELD, UNKNOWN
  }

  /**
   * Field identity is the name alone: equals and hashCode ignore sequence and type, so two metas
   * with the same name but different types are the same map key.
   */
  class FieldMeta implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String fieldName;
    /**
     * Cached once from the immutable name; sequence and type may change later without affecting
     * the hash.
     */
    private final int hashCode;
    private int sequence;
    private FieldType type;

    /**
     * A null fieldName throws here, since the hash is taken at construction.
     */
    public FieldMeta(String fieldName, int sequence, FieldType type) {
        this.fieldName = fieldName;
        this.hashCode = fieldName.hashCode();
        this.sequence = sequence;
        this.type = type;
    }

    /**
     * Sequence -1 and UNKNOWN type mark a meta not yet placed or typed.
     */
    public static FieldMeta newFieldMeta(String name) {
      return new FieldMeta(name, -1, FieldType.UNKNOWN);
    }

    public String fieldName() {
      return fieldName;
    }

    @Override
    public int hashCode() {
      return hashCode;
    }

    public int sequence() {
      return sequence;
    }

    public void setSequence(int seq) {
      sequence = seq;
    }

    public FieldType type() {
      return type;
    }

    public void setType(FieldType type) {
      this.type = type;
    }

    public int length() {
      return fieldName.length();
    }

    public char charAt(int i) {
      return fieldName.charAt(i);
    }

    /**
     * The result loses sequence and type; "a" concat "b" gives "ab" with sequence -1.
     */
    public FieldMeta concat(FieldMeta other) {
      return new FieldMeta(String.format("%s%s", fieldName(), other.fieldName()), -1, FieldType.UNKNOWN);
    }

    @Override
    public boolean equals(Object other) {
      // Casts without a type check, so comparing with a non-FieldMeta throws ClassCastException.
      FieldMeta fmOther = (FieldMeta) other;
      return fieldName.equals(fmOther.fieldName());
    }

    /**
     * Keeps sequence and type; only the name changes, so the hash changes too.
     */
    public FieldMeta prepend(String prefix) {
      return new FieldMeta(String.format("%s%s", prefix, fieldName), sequence, type);
    }

    /**
     * New meta with the given name but this meta's sequence and type.
     */
    public FieldMeta reset(String newName) {
      return new FieldMeta(newName, sequence, type);
    }

    @Override
    public String toString() {
      return fieldName;
    }
  }

  /**
   * HashMap subclass whose overrides only delegate; it is the declared type of data maps across
   * SearchResult.
   */
  public static class SRHashMap<K, V> extends HashMap<K, V> {

    private static final long serialVersionUID = 1L;

    public SRHashMap(int i) {
      super(i);
    }

    public SRHashMap() {
      super();
    }

    public SRHashMap(int size, float ratio) {
      super(size, ratio);
    }

    public SRHashMap(Map<K, V> map) {
      super(map);
    }

    @Override
    public V get(Object key) {
      return super.get(key);
    }

    @Override
    public V put(K key, V value) {
      return super.put(key, value);
    }

    @Override
    public V remove(Object key) {
      return super.remove(key);
    }

    @Override
    public boolean remove(Object key, Object value) {
      return super.remove(key, value);
    }

    @Override
    public V replace(K key, V value) {
      return super.replace(key, value);
    }
  }

  /**
   * Shared meta for the "_time" field; as it is mutable, setSequence or setType on it changes it
   * for all users.
   */
  public final static FieldMeta _TIME_FIELD_META = new FieldMeta("_time", -1, FieldType.UNKNOWN);

  /**
   * Returns unquailified fields returned in this search result. Unqualified means field name
   * is stripped of application name and any group by prefix.
   *
   * @return array of unquailified fields
   */
  FieldMeta[] getFieldNames();

  /**
   * Returns the values returned in this search result.
   *
   * @return array of values
   */
  Object[] getFieldValues();

  /**
   * Returns map of field name -> value in this search result.
   *
   * @return
   */
  SRHashMap<FieldMeta, Object> getDataMap();

  /**
   * Field name to value map in field order, unlike getDataMap.
   */
  LinkedHashMap<FieldMeta, Object> getLinkedDataMap();

  /**
   * Returns a single field value in this result given field name.
   *
   * @param fieldName
   * @return
   */
  Object getFieldValue(FieldMeta fieldName);

  /**
   * Returns number of fields in this result.
   *
   * @return
   */
  int getSize();

  /**
   * Returns true if the queried field is part of this result.
   *
   * @param fieldName
   * @return
   */
  boolean containsField(FieldMeta fieldName);

  /**
   * Updates the value in this result.
   *
   * @param fieldName
   * @param fieldValue
   */
  void updateField(FieldMeta fieldName, Object fieldValue);

  /**
   * Returns true if this result is empty; otherwise false.
   *
   * @return
   */
  boolean isEmpty();

  // seeding related methods
  void setSeed(long seedVal);

  /**
   * Boxed so that null can mean no seed was set.
   */
  Long seed();

  /**
   * Renames a field in the search result from oldField name to newField name
   * @param oldField
   * @param newField
   */
  void renameField(FieldMeta oldField, FieldMeta newField);

  /**
   * Sets the search id from which this search result is generated
   * @param sid
   */
  void setSid(String sid);

  /**
   * Returns the search id from which this search result is generated
   * @return
   */
  String sid();

  /**
   * Removes '__mv_' from field names and delimits multi values with space
   * @return
   */
  SearchResult filterMVs();
}
