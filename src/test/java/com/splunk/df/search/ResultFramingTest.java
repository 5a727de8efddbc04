/*
 * Builds payloads with ChunkToDispatch, DFSChunkToDispatch and SearchResultsWriter and reads them
 * back with SplunkSearchResultsIterator and SearchResultsReader, so writer and reader are checked
 * against each other. A chunk is a header line giving byte lengths, then the SRI CSV, then the
 * rows CSV. The parser returns the SRI and an iterator over the rows. The last test captures what
 * SearchResultInfoUtils writes for errors: a text ACK_FAIL line, or a length-prefixed SRI frame
 * followed by a zero.
 */
package com.splunk.df.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.sdk.Pair;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

/** W1 (coordinator to search head) and W2 (peer to receiver) payloads, parsed as the program does. */
public class ResultFramingTest {
  /**
   * Field names the rows are written with and looked up by.
   */
  private static final SearchResult.FieldMeta F = SearchResult.FieldMeta.newFieldMeta("f");
  private static final SearchResult.FieldMeta G = SearchResult.FieldMeta.newFieldMeta("g");

  private static Pair<SearchResult, Iterator<SearchResult>> parse(String payload) throws Exception {
    return SplunkSearchResultsIterator.iterator(new BufferedReader(new StringReader(payload)));
  }

  /**
   * Drains the iterator into a list.
   */
  private static List<SearchResult> list(Iterator<SearchResult> it) {
    List<SearchResult> l = new ArrayList<>();
    it.forEachRemaining(l::add);
    return l;
  }

  @Test
  public void peerChunkSplitsSriFromRowsByByteLength() throws Exception {
    // quoted commas, an embedded CRLF and multi-byte text must not move the split point
    String rows = "f,g\r\n\"a,b\",\"x\r\ny\"\r\nü€,\r\n";
    // The split must count bytes, not characters: "ü€" is 2 characters but 5 bytes in UTF-8.
    ChunkToDispatch c = new ChunkToDispatch("_sid,_query_finished\r\nremote_sh1_prd.ph1_7,1\r\n", rows);
    // No separator is placed between the SRI and the rows; only the lengths in the header mark
    // where the SRI ends.
    Pair<SearchResult, Iterator<SearchResult>> p = parse(c.getHeader() + "\n" + c.getSri() + c.getSrSet());
    assertEquals("remote_sh1_prd.ph1_7", p.first().getFieldValue(DFSSearchConstants.SRI_SID_KEY));
    assertEquals("1", p.first().getFieldValue(DFSSearchConstants.REMOTE_SEARCH_QUERY_FINISHED));
    List<SearchResult> srs = list(p.second());
    // Two rows, not three: the CRLF inside quotes belongs to the cell x\r\ny.
    assertEquals(2, srs.size());
    assertEquals("a,b", srs.get(0).getFieldValue(F).toString());
    assertEquals("x\r\ny", srs.get(0).getFieldValue(G).toString());
    assertEquals("ü€", srs.get(1).getFieldValue(F).toString());
    assertFalse("an empty cell is a field the row does not have", srs.get(1).containsField(G));
  }

  @Test
  public void lastChunkOfFederatedShufflerIsAFinishedPeerChunk() throws Exception {
    // The last chunk carries the given sid, a finished flag of "1" and no rows.
    Pair<SearchResult, Iterator<SearchResult>> p = parse(DFSChunkToDispatch.getLastChunk("s1"));
    assertEquals("s1", p.first().getFieldValue(DFSSearchConstants.SRI_SID_KEY));
    assertEquals("1", p.first().getFieldValue(DFSSearchConstants.REMOTE_SEARCH_QUERY_FINISHED));
    assertFalse(p.second().hasNext());
    // Here the payload is only the header plus getSrSet(), yet the SRI still parses, and with
    // false its finished flag reads "0".
    DFSChunkToDispatch d = new DFSChunkToDispatch("s1", "f\r\nv\r\n", false);
    p = parse(d.getHeader() + "\n" + d.getSrSet());
    assertEquals("0", p.first().getFieldValue(DFSSearchConstants.REMOTE_SEARCH_QUERY_FINISHED));
    assertEquals("v", list(p.second()).get(0).getFieldValue(F).toString());
  }

  @Test
  public void keepAliveHasNoRowsAndBadHeaderIsRejected() throws Exception {
    // A keep-alive is an SRI with an empty row part, so its row length is 0.
    ChunkToDispatch k = new ChunkToDispatch("_sid\r\n9\r\n", "");
    assertEquals(0, k.getSRSetSize());
    assertFalse(parse(k.getHeader() + "\n" + k.getSri()).second().hasNext());
    // Both payloads must be refused. The first is CSV with no length header. The second has a
    // header announcing an sri_len of 50 while only the 5 bytes of "short" follow. Either
    // exception type counts.
    for (String bad : Arrays.asList("f,g\r\n1,2\r\n", "sri_len=50,srs_len=0\nshort")) {
      try {
        parse(bad);
        // AssertionError is not among the caught types, so a payload that parses fails the test.
        throw new AssertionError("accepted: " + bad);
      } catch (IllegalArgumentException | java.io.IOException expected) {
        // expected
      }
    }
  }

  @Test
  public void readerReadsWhatWriterWrote() {
    // Row a has f=1 and a null g. Row b has only g, whose value contains a double quote.
    SearchResult a = SearchResultFactory.getInstance().createSearchResult(new SearchResult.FieldMeta[] {F, G},
        new Object[] {"1", null});
    SearchResult b = SearchResultFactory.getInstance().createSearchResult(new SearchResult.FieldMeta[] {G}, new Object[] {"q\"z"});
    StringWriter w = new StringWriter();
    // Both rows are written under the column list f, g.
    SearchResultsWriter.write(Arrays.asList(a, b).iterator(), new SearchResult.FieldMeta[] {F, G}, w);
    List<SearchResult> back = list(new SearchResultsReader(new StringReader(w.toString())));
    assertEquals(2, back.size());
    assertEquals("1", back.get(0).getFieldValue(F).toString());
    // A null value comes back as an absent field, just like the f that b never had.
    assertFalse(back.get(0).containsField(G));
    assertNull(back.get(1).getFieldValue(F));
    // The embedded double quote survives CSV quoting.
    assertEquals("q\"z", back.get(1).getFieldValue(G).toString());
  }

  @Test
  public void errorsReachTheSearchHeadOnce() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    SearchResult.SRHashMap<SearchResult.FieldMeta, Object> m = new SearchResult.SRHashMap<>();
    m.put(DFSSearchConstants.SRI_SID_KEY, "7");
    SearchResultInfoUtils sri = new SearchResultInfoUtils(out,
        SearchResultFactory.getInstance().createSearchResult(m, new SearchResult.FieldMeta[0], new Object[0]));
    // The ACK failure is one text line; the newline inside the message comes out as a space.
    SearchResultInfoUtils.sendAckError(Thread.currentThread(), out, new RuntimeException("bad\ncommand"));
    assertEquals("ACK_FAIL,bad command\n", out.toString("UTF-8"));
    out.reset();
    sri.sendEndofSearchErrorSRI(Thread.currentThread(), new RuntimeException("boom"));
    // The second error writes nothing; the single frame checked below shows that only "boom" was
    // sent.
    sri.sendEndofSearchErrorSRI(Thread.currentThread(), new RuntimeException("again"));
    // Frame layout: a 4-byte little-endian length, the SRI payload, then a 4-byte zero. out.size()
    // = 4 + len + 4 shows nothing else was written.
    ByteBuffer bb = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
    int len = bb.getInt();
    assertEquals(out.size(), 4 + len + 4);
    byte[] payload = new byte[len];
    bb.get(payload);
    assertEquals(0, bb.getInt());
    // The error SRI parses like a peer chunk. Its finished flag reads "true" here, not "1", and
    // the sid comes from the SRI given to the constructor.
    SearchResult got = parse(new String(payload, StandardCharsets.UTF_8)).first();
    assertEquals("boom", got.getFieldValue(SearchResultInfoUtils.SRI_ERROR));
    assertEquals("true", got.getFieldValue(DFSSearchConstants.REMOTE_SEARCH_QUERY_FINISHED));
    assertTrue(got.containsField(DFSSearchConstants.SRI_SID_KEY));
  }
}
