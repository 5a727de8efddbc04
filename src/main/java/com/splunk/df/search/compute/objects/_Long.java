package com.splunk.df.search.compute.objects;

/**
 * Long type. Used as a compute context value.
 */
public class _Long extends BaseObject {

  /**
   * item may be null; getValue then returns null.
   */
  public _Long(Long item) {
    this.value = item;
  }
}
