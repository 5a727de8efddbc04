package com.splunk.df.search;

import java.io.Serializable;

/**
 * One event as parallel arrays of field names and values.
 */
public class SplunkEvent implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * metadata[i] names data[i]. The arrays are stored as passed.
   */
  private final String[] metadata;
  private final String[] data;

  public SplunkEvent(String[] metadata, String[] data) {
    this.metadata = metadata;
    this.data = data;
  }
}
