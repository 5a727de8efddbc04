package com.splunk.df.search;

import java.io.Serializable;

/**
 * A chunk of events as received: compressed, Base64-encoded CSV text with its event count and
 * the lookup code of the receiver that took it.
 */
public class SplunkEventChunk implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * All fields are final, so a chunk does not change after construction.
   */
  private final String sparkLookupCode;
  private final int numEvents;
  private final String compressedData;

  public SplunkEventChunk(String sparkLookupCode, int numEvents, String compressedData) {
    this.sparkLookupCode = sparkLookupCode;
    this.numEvents = numEvents;
    this.compressedData = compressedData;
  }

  public String getSparkLookupCode() {
    return sparkLookupCode;
  }

  public int getNumEvents() {
    return numEvents;
  }

  public String getCompressedData() {
    return compressedData;
  }

  @Override
  public String toString() {
    // compressedData is left out, so the text stays short whatever the chunk size.
    return String.format("chunk(%s, %d events)", sparkLookupCode, numEvents);
  }
}
