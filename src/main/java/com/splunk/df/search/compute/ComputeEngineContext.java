package com.splunk.df.search.compute;

import java.util.HashMap;

/**
 * Named settings and shared objects of one search run (the Spark context, the transformer
 * registry, hints left by one transformer for the next). Not serializable: it stays on the driver.
 */
public class ComputeEngineContext {

  /**
   * A plain HashMap: not synchronized, and null keys and values are allowed. get cannot tell a
   * null value from an absent key, but hasContext can.
   */
  private final HashMap<String, Object> ctx = new HashMap<String, Object>();

  /** Null when the key is absent. */
  public Object get(String key) {
    return ctx.get(key);
  }

  public Object getOrDefault(String key, Object defaultValue) {
    return ctx.getOrDefault(key, defaultValue);
  }

  public void addContext(String key, Object value) {
    ctx.put(key, value);
  }

  public boolean hasContext(String key) {
    return ctx.containsKey(key);
  }

  public Object removeContext(String key) {
    return ctx.remove(key);
  }

  @Override
  public String toString() {
    // Lists keys only, so values never appear in logs.
    return ctx.keySet().toString();
  }
}
