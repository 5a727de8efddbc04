package com.splunk.df.search;

import static org.junit.Assert.assertEquals;

import com.splunk.df.search.compute.SearchResult;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.junit.Test;

/** A search run over the REST API is read back a page at a time, up to the number of rows asked for. */
public class SplunkRestUtilsTest {

  @Test
  public void readsNoMoreThanTheRowsAskedFor() throws Exception {
    try (FakeSearchHead sh = new FakeSearchHead("7.2.0")) {
      // Three counts against a limit of 2: reading has to stop at the limit, not at the end of the
      // data.
      sh.counts = new int[] {1, 2, 3};
      // maxresultrows comes back as a JSON string. 50000 is far above the limit, so it is not what
      // caps the read here.
      sh.server.createContext("/services/configs/", ex -> {
        byte[] b = "{\"restapi\":{\"maxresultrows\":\"50000\"}}".getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
      });
      Iterator<SearchResult> rows = SplunkRestUtils.getSplunkSearchResultIterator("127.0.0.1", sh.port(), "svc", "pw", "search x", 2).second();
      int n = 0;
      for (; rows.hasNext(); n++) {
        // Rows must arrive in order, so the nth row read carries count n+1 as a string.
        assertEquals(String.valueOf(n + 1), rows.next().getFieldValue(SearchResult.FieldMeta.newFieldMeta("count")));
      }
      assertEquals(2, n);
    }
  }
}
