/*
 * An immutable two-value holder whose equality and hash follow both components, null ones
 * included.
 */
package com.splunk.df.search.compute.sdk;

import java.io.Serializable;
import java.util.Objects;

/**
 * Immutable pair of two values; value-based equals and hashCode.
 */
public class Pair<A, B> implements Serializable {
  private static final long serialVersionUID = 1L;

  private final A first;
  private final B second;

  public Pair(A first, B second) {
    this.first = first;
    this.second = second;
  }

  public A first() {
    return first;
  }

  public B second() {
    return second;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Pair)) {
      return false;
    }
    Pair<?, ?> p = (Pair<?, ?>) o;
    // Objects.equals treats two null components as equal, so (null, x) equals (null, x).
    return Objects.equals(first, p.first) && Objects.equals(second, p.second);
  }

  @Override
  public int hashCode() {
    // Objects.hashCode gives 0 for null, so (null, null) hashes to 0 and equal pairs always hash
    // alike.
    return 31 * Objects.hashCode(first) + Objects.hashCode(second);
  }

  @Override
  public String toString() {
    return "(" + first + ", " + second + ")";
  }
}
