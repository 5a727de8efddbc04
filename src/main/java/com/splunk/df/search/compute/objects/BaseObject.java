package com.splunk.df.search.compute.objects;

/**
 * Holds the wrapped value; subclasses add no fields (Kryo layout).
 */
public abstract class BaseObject implements SearchObject {
  private static final long serialVersionUID = 1L;

  protected Object value;

  @Override
  public Object getValue() {
    return value;
  }

  @Override
  public String toString() {
    // Prints "null" for a null value instead of throwing.
    return String.valueOf(value);
  }
}
