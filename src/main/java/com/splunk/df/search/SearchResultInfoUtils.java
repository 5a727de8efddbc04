/*
 * Keeps one search's SRI row, to which warnings are appended and an error is written, and sends
 * failures straight to the search head stream. Before the ACK a failure is a single text line;
 * after it, a failure is a length-prefixed frame with no results, built from the SRI as CSV. Both
 * paths lock on the output stream, so their bytes do not interleave with other writers that lock
 * on the same stream.
 */
package com.splunk.df.search;

import com.splunk.df.search.compute.SearchResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.log4j.Logger;

/**
 * Holds the search results info (SRI) of one search and owns the raw stream to the search head:
 * the ack error line before the ACK, and the end-of-search error frame after it.
 */
public class SearchResultInfoUtils implements DFSSearchConstants {
  static final Logger logger = Logger.getLogger(SearchResultInfoUtils.class);
  public static final SearchResult.FieldMeta SRI_ERROR = SearchResult.FieldMeta.newFieldMeta(MSG_ERROR);
  public static final SearchResult.FieldMeta SRI_WARN = SearchResult.FieldMeta.newFieldMeta(MSG_WARN);

  private final OutputStream out;
  private final SearchResult sri;
  /**
   * Guarded by the lock on out; once true, any later end-of-search error is dropped.
   */
  private boolean endSent = false;

  public SearchResultInfoUtils(OutputStream out, SearchResult sri) {
    this.out = out;
    this.sri = sri;
  }

  public SearchResult getSRI() {
    return sri;
  }

  public void addWarning(String message) {
    Object prev = sri.getFieldValue(SRI_WARN);
    // Warnings accumulate in one field: adding "a" and then "b" leaves "a; b".
    sri.getDataMap().put(SRI_WARN, prev == null ? message : prev + "; " + message);
  }

  private static String message(Throwable t) {
    String msg = t == null ? "unknown error" : (t.getMessage() != null ? t.getMessage() : t.toString());
    // Line breaks become one space because each reply is read as a single newline-ended line.
    return msg.replaceAll("[\r\n]+", " ");
  }

  /**
   * Writes "ACK_FAIL,<reason>\n", the answer to a new search request that failed before its ACK.
   */
  public static void sendAckError(Thread thread, OutputStream os, Throwable t) {
    logger.error(String.format("Sending ack error from thread %s: %s", thread.getName(), message(t)));
    try {
      synchronized (os) {
        os.write(String.format("%s,%s\n", DFSProtocolConstants.PROTO_DFS_FAILED, message(t))
            .getBytes(StandardCharsets.UTF_8));
        os.flush();
      }
    } catch (IOException e) {
      logger.error(String.format("Could not send ack error to search head: %s", e.getMessage()));
    }
  }

  public void sendAckError(Thread thread, Throwable t) {
    sendAckError(thread, out, t);
  }

  /**
   * Ends the results stream with one frame whose SRI carries the error and the finished flag,
   * followed by the zero-length end marker. Sent once per search.
   */
  public void sendEndofSearchErrorSRI(Thread thread, Throwable t) {
    logger.error(String.format("Sending end of search error from thread %s: %s", thread.getName(), message(t)));
    synchronized (out) {
      if (endSent) {
        return;
      }
      // Set before writing, so a write that fails is not retried by a later call.
      endSent = true;
      try {
        sri.getDataMap().put(SRI_ERROR, message(t));
        sri.getDataMap().put(REMOTE_SEARCH_QUERY_FINISHED, Boolean.TRUE);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        OutputStreamWriter w = new OutputStreamWriter(baos, StandardCharsets.UTF_8);
        CSVPrinter csv = new CSVPrinter(w, CSVFormat.DEFAULT);
        for (Map.Entry<SearchResult.FieldMeta, Object> e : sri.getDataMap().entrySet()) {
          csv.print(e.getKey().fieldName());
        }
        csv.println();
        // Values come from the same unmodified map as the names, so each value lines up under its
        // name.
        for (Object v : sri.getDataMap().values()) {
          csv.print(v);
        }
        csv.println();
        csv.flush();
        // Empty results make srs_len=0 in the header.
        ChunkToDispatch chunk = new ChunkToDispatch(new String(baos.toByteArray(), StandardCharsets.UTF_8), "");
        byte[] payload = String.format("%s\n%s", chunk.getHeader(), chunk.getSri()).getBytes(StandardCharsets.UTF_8);
        // Frame layout: a 4-byte little-endian payload length, then the header line and SRI CSV,
        // then a zero length (four zero bytes) that ends the stream.
        out.write(ByteBuffer.allocate(Integer.BYTES).order(ByteOrder.LITTLE_ENDIAN).putInt(payload.length).array());
        out.write(payload);
        out.write(new byte[Integer.BYTES]);
        out.flush();
      } catch (Throwable e) {
        logger.error(String.format("Could not send end of search error to search head: %s", e.getMessage()));
      }
    }
  }
}
