package com.splunk.df.search.compute;

import com.splunk.commons.ast.nodes.expressions.FieldType;
import com.splunk.df.search.compute.SearchResult.FieldMeta;
import com.splunk.df.search.compute.SearchResult.SRHashMap;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds search results and defines the value types they carry and the order among values.
 * Order: missing values (null, NullField) first, then numbers (Number, TimeField), then text;
 * numbers compare numerically, IP addresses by address, text by string order.
 */
public class SearchResultFactory implements ComputeEngineConstants {

  /**
   * Stateless, so one shared instance serves all callers.
   */
  private static final SearchResultFactory singleton = new SearchResultFactory();

  public static SearchResultFactory getInstance() {
    return singleton;
  }

  /** A missing value; the flag is true where a join made it, false in sort and dedup keys. */
  public static class NullField implements Serializable {
    private static final long serialVersionUID = 1L;
    private final boolean flag;

    public NullField(boolean flag) {
      this.flag = flag;
    }

    @Override
    public boolean equals(Object o) {
      // Equal only with the same flag, so a join's null and a sort-key null differ in hashed sets
      // and maps. compareTo still treats them as equal.
      return o instanceof NullField && ((NullField) o).flag == flag;
    }

    @Override
    public int hashCode() {
      return flag ? 1 : 0;
    }

    @Override
    public String toString() {
      // Prints as empty text, so a missing value writes an empty CSV cell.
      return "";
    }
  }

  /** A value held as its text; values of the same kind with the same text are equal. */
  private abstract static class TextValue implements Serializable {
    private static final long serialVersionUID = 1L;
    protected final String value;

    TextValue(String value) {
      this.value = value;
    }

    @Override
    public boolean equals(Object o) {
      // The class must match: StringField "5" and TimeField "5" are not equal. Two null values are
      // equal.
      return o != null && o.getClass() == getClass() && String.valueOf(value).equals(String.valueOf(((TextValue) o).value));
    }

    @Override
    public int hashCode() {
      return value == null ? 0 : value.hashCode();
    }

    @Override
    public String toString() {
      return value;
    }
  }

  /** A text value as read from results. */
  public static class StringField extends TextValue {
    private static final long serialVersionUID = 1L;

    public StringField(String value) {
      super(value);
    }
  }

  /** A time value (epoch seconds as text); orders numerically. */
  public static class TimeField extends TextValue {
    private static final long serialVersionUID = 1L;

    public TimeField(String value) {
      super(value);
    }

    public Double time() {
      // Null when the text is not a number.
      return parseDouble(value);
    }
  }

  /** An IP address value (sort as ip); orders by address bytes. */
  public static class IPAddress extends TextValue {
    private static final long serialVersionUID = 1L;
    private final byte[] address;

    public IPAddress(String value) {
      super(value);
      byte[] addr = null;
      try {
        // literal IPv4 or IPv6 addresses only, so that no name is ever looked up
        if (value != null && (value.matches("\\d{1,3}(\\.\\d{1,3}){3}") || value.matches("[0-9a-fA-F.]*:[0-9a-fA-F:.]*"))) {
          addr = InetAddress.getByName(value).getAddress();
        }
      } catch (Exception e) {
        // Any failure leaves the address null. Such values then order as text after all parsed
        // addresses.
        addr = null;
      }
      this.address = addr;
    }

    int compareAddress(IPAddress o) {
      if (address == null || o.address == null) {
        // Parsed addresses sort before unparsed ones. Two unparsed values compare as text.
        return address != null ? -1 : o.address != null ? 1 : String.valueOf(value).compareTo(String.valueOf(o.value));
      }
      if (address.length != o.address.length) {
        // Length decides first, so a 4-byte IPv4 address sorts before a 16-byte IPv6 one.
        return address.length - o.address.length;
      }
      for (int i = 0; i < address.length; i++) {
        // Masking to 0..255 makes 200 sort after 10. As a signed byte, 200 would be -56.
        int d = (address[i] & 0xff) - (o.address[i] & 0xff);
        if (d != 0) {
          return d;
        }
      }
      return 0;
    }
  }

  public static Object createStringField(String value) {
    return new StringField(value);
  }

  /**
   * Null for null, blank or non-numeric text. The first-char check keeps "NaN" and "Infinity" as
   * text, though "-Infinity" passes. Double.valueOf also takes type suffixes, so "12f" gives 12.0.
   */
  static Double parseDouble(String s) {
    if (s == null) {
      return null;
    }
    // Surrounding spaces are ignored, so " 5 " gives 5.0.
    s = s.trim();
    if (s.isEmpty()) {
      return null;
    }
    char c = s.charAt(0);
    if (!(Character.isDigit(c) || c == '-' || c == '+' || c == '.')) {
      return null;
    }
    try {
      return Double.valueOf(s);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  public SearchResult createSearchResult(FieldMeta[] fieldNames, Object[] fieldValues) {
    return new SearchResultImpl(fieldNames, fieldValues);
  }

  public SearchResult createSearchResult(SRHashMap<FieldMeta, Object> data, FieldMeta[] fieldNames, Object[] fieldValues) {
    return new SearchResultImpl(data, fieldNames, fieldValues);
  }

  public SearchResult createSearchResult(FieldMeta fieldName, Object fieldValue) {
    return new SearchResultImpl(new FieldMeta[]{fieldName}, new Object[]{fieldValue});
  }

  public SearchResult emptyResult() {
    return new SearchResultImpl(new FieldMeta[0], new Object[0]);
  }

  /** Copy of the row with its sid and seed. */
  public SearchResult cloneSearchResult(SearchResult sr) {
    // Sid and seed are set explicitly. A null seed is left unset.
    SearchResult ret = new SearchResultImpl(sr);
    ret.setSid(sr.sid());
    if (sr.seed() != null) {
      ret.setSeed(sr.seed());
    }
    return ret;
  }

  /**
   * The first row followed by the fields of the second; a field both hold takes the second's
   * value in the first's position. The sid of the first is kept.
   */
  public SearchResult merge(SearchResult sr1, SearchResult sr2) {
    // For example, sr1 (a=1, b=2) merged with sr2 (b=3, c=4) gives a=1, b=3, c=4 in that order.
    FieldMeta[] f1 = sr1.getFieldNames();
    Object[] v1 = sr1.getFieldValues();
    FieldMeta[] f2 = sr2.getFieldNames();
    Object[] v2 = sr2.getFieldValues();
    SRHashMap<FieldMeta, Object> data = new SRHashMap<FieldMeta, Object>(2 * (f1.length + f2.length));
    FieldMeta[] fields = new FieldMeta[f1.length + f2.length];
    Object[] vals = new Object[f1.length + f2.length];
    HashMap<FieldMeta, Integer> pos = new HashMap<FieldMeta, Integer>();
    int n = 0;
    for (int k = 0; k < 2; k++) {
      FieldMeta[] f = k == 0 ? f1 : f2;
      Object[] v = k == 0 ? v1 : v2;
      for (int i = 0; i < f.length; i++) {
        // Null field names are dropped from the merged row.
        if (f[i] == null) {
          continue;
        }
        Integer p = pos.get(f[i]);
        if (p == null) {
          p = n++;
          pos.put(f[i], p);
          fields[p] = f[i];
        }
        vals[p] = v[i];
        data.put(f[i], v[i]);
      }
    }
    // Shrinks the arrays when names overlapped. In the example above, 4 slots become 3.
    if (n < fields.length) {
      FieldMeta[] fs = new FieldMeta[n];
      Object[] vs = new Object[n];
      System.arraycopy(fields, 0, fs, 0, n);
      System.arraycopy(vals, 0, vs, 0, n);
      fields = fs;
      vals = vs;
    }
    SearchResult ret = new SearchResultImpl(data, fields, vals);
    // Only the sid is set, and it comes from sr1.
    ret.setSid(sr1.sid());
    return ret;
  }

  private static Double number(Object o) {
    if (o instanceof Number) {
      // Any Number compares as a double. Longs beyond 2^53 can lose precision.
      return ((Number) o).doubleValue();
    }
    if (o instanceof TimeField) {
      return ((TimeField) o).time();
    }
    return null;
  }

  private static boolean missing(Object o) {
    return o == null || o instanceof NullField;
  }

  /** Total order over values, see the class comment. */
  public int compareTo(Object lhs, Object rhs) {
    // Same reference, including both null.
    if (lhs == rhs) {
      return 0;
    }
    boolean lm = missing(lhs);
    boolean rm = missing(rhs);
    if (lm || rm) {
      // Missing values sort first and equal each other, whatever their flag.
      return lm && rm ? 0 : lm ? -1 : 1;
    }
    Double ld = number(lhs);
    Double rd = number(rhs);
    if (ld != null && rd != null) {
      // Double.compare puts NaN after every number and -0.0 before 0.0.
      return Double.compare(ld, rd);
    }
    if (ld != null || rd != null) {
      // Numbers come before text. A TimeField whose text is not numeric is treated as text.
      return ld != null ? -1 : 1;
    }
    if (lhs instanceof IPAddress && rhs instanceof IPAddress) {
      return ((IPAddress) lhs).compareAddress((IPAddress) rhs);
    }
    // Case-sensitive string order: "B" < "a", and "10" < "9".
    return lhs.toString().compareTo(rhs.toString());
  }

  /**
   * Types a value for ordering: numbers sort numerically, text by string order, ip as address;
   * automatic typing (or no type) makes numeric text a number. Missing values stay as they are.
   */
  public Object convertValue(Object val, FieldType fieldType) {
    if (missing(val)) {
      return val;
    }
    if (val instanceof Number) {
      // Under STR a number becomes its text, so 10 sorts before 9.
      return fieldType == FieldType.STR ? new StringField(val.toString()) : val;
    }
    String s = val.toString();
    if (fieldType == FieldType.STR) {
      return val instanceof StringField ? val : new StringField(s);
    }
    if (fieldType == FieldType.IP) {
      // Text that is not an address literal gets a null address and sorts after real addresses.
      return new IPAddress(s);
    }
    // For example, "3.5" becomes 3.5 and " 42 " becomes 42.0.
    Double d = val instanceof TimeField ? ((TimeField) val).time() : parseDouble(s);
    if (d != null) {
      return d;
    }
    // num() leaves text that is not a number as text, after all numbers
    return val instanceof StringField ? val : new StringField(s);
  }

  /** Field values by name, unwrapped to plain values (text as String, missing values left out). */
  public static Map<String, Object> convert(SRHashMap<FieldMeta, Object> data) {
    HashMap<String, Object> ret = new HashMap<String, Object>(2 * data.size() + 1);
    for (Map.Entry<FieldMeta, Object> e : data.entrySet()) {
      if (e.getKey() == null) {
        continue;
      }
      Object v = e.getValue();
      // Missing values are left out of the map, not stored as null.
      if (v instanceof NullField || v == null) {
        continue;
      }
      if (v instanceof StringField || v instanceof TimeField || v instanceof IPAddress) {
        // Text, time and IP values become String. Numbers keep their own type.
        v = v.toString();
      }
      ret.put(e.getKey().fieldName(), v);
    }
    return ret;
  }

  /** The data map of a row with the given fields, taking their values by name from the map. */
  public static SRHashMap<FieldMeta, Object> convert(Map<String, Object> data, FieldMeta[] fields) {
    SRHashMap<FieldMeta, Object> ret = new SRHashMap<FieldMeta, Object>(2 * fields.length + 1);
    for (FieldMeta f : fields) {
      if (f != null) {
        // Fields absent from the map get null values. Null field names are skipped.
        ret.put(f, data.get(f.fieldName()));
      }
    }
    return ret;
  }
}
