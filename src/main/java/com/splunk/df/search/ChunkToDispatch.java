package com.splunk.df.search;

import java.nio.charset.StandardCharsets;

/**
 * One results frame for the search head: a header line, then the SRI CSV, then the results CSV.
 * The header "sri_len=N,srs_len=M" gives the UTF-8 byte lengths of the two CSVs that follow it,
 * so the reader can split them; the remote senders use the same payload layout.
 */
public class ChunkToDispatch {
  public static final String SRI_LEN = "sri_len";
  public static final String SRS_LEN = "srs_len";

  private final String sri;
  private final String srSet;
  private final int srSetSize;
  private final String header;

  public ChunkToDispatch(String sri, String srSet) {
    this.sri = sri;
    this.srSet = srSet;
    // Byte length, not char length: the reader splits the frame on UTF-8 bytes, and "é" is one
    // char but two bytes.
    this.srSetSize = srSet.getBytes(StandardCharsets.UTF_8).length;
    this.header = header(sri.getBytes(StandardCharsets.UTF_8).length, srSetSize);
  }

  public static String header(int sriLen, int srsLen) {
    // For example, header(12, 0) gives "sri_len=12,srs_len=0".
    return String.format("%s=%d,%s=%d", SRI_LEN, sriLen, SRS_LEN, srsLen);
  }

  /**
   * Returns {sri length, results length} from a header line.
   */
  public static int[] parseHeader(String header) {
    // A null header gives no parts, so it fails the same way as a malformed one. The trim drops a
    // trailing "\r" or spaces.
    String[] parts = header == null ? new String[0] : header.trim().split(",");
    if (parts.length != 2 || !parts[0].startsWith(SRI_LEN + "=") || !parts[1].startsWith(SRS_LEN + "=")) {
      throw new IllegalArgumentException(String.format("invalid chunk header: %s", header));
    }
    // A length that is not a number throws NumberFormatException, which is also an
    // IllegalArgumentException.
    return new int[] {Integer.parseInt(parts[0].substring(SRI_LEN.length() + 1)),
        Integer.parseInt(parts[1].substring(SRS_LEN.length() + 1))};
  }

  public String getHeader() {
    return header;
  }

  public String getSri() {
    return sri;
  }

  public String getSrSet() {
    return srSet;
  }

  /**
   * Byte length of the results CSV; 0 for a keep-alive.
   */
  public int getSRSetSize() {
    return srSetSize;
  }
}
