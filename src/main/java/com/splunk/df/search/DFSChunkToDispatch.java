package com.splunk.df.search;

import java.nio.charset.StandardCharsets;

import org.apache.commons.csv.CSVFormat;

/**
 * One chunk a federated shuffler sends to a receiver (W2): the caller writes getHeader(), "\n",
 * then the results CSV. The header is the ChunkToDispatch length line and the SRI CSV
 * (_sid, _query_finished), whose last row is ended by that "\n", so the "\n" counts in sri_len.
 */
public class DFSChunkToDispatch {
  private final String header;
  private final String srSet;
  private final boolean lastChunk;

  public DFSChunkToDispatch(String sid, String csv, boolean last) {
    String sri = sri(sid, last);
    // The + 1 counts the "\n" the caller writes after the header, which ends the SRI's last row.
    // For example, an SRI of 40 bytes gives sri_len=41.
    this.header = ChunkToDispatch.header(sri.getBytes(StandardCharsets.UTF_8).length + 1,
        csv.getBytes(StandardCharsets.UTF_8).length) + "\n" + sri;
    this.srSet = csv;
    this.lastChunk = last;
  }

  private static String sri(String sid, boolean last) {
    // Each format call gives one record with no line ending, so "\r\n" goes only between the two
    // rows.
    return CSVFormat.DEFAULT.format("_sid", "_query_finished") + "\r\n" + CSVFormat.DEFAULT.format(sid, last ? "1" : "0");
  }

  /**
   * A whole payload with no results that marks the sender's last chunk for sid.
   */
  public static String getLastChunk(String sid) {
    // Empty results give srs_len=0. The trailing "\n" is the one already counted in sri_len.
    return new DFSChunkToDispatch(sid, "", true).getHeader() + "\n";
  }

  public String getHeader() {
    return header;
  }

  public String getSrSet() {
    return srSet;
  }

  public boolean isLastChunk() {
    return lastChunk;
  }
}
