package com.splunk.df.search;

import static org.junit.Assert.assertEquals;

import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class DFSSearchExecutorTest {
  /** A keep-alive takes the SRI header early; metrics or a warning added later belong in the next header. */
  @Test
  public void sriHeaderFollowsKeysAddedLater() {
    // getSriKeys must reflect keys put after an earlier call. The second call sees the added key,
    // so the keys cannot be fixed when the first header is taken.
    SearchResult.SRHashMap<SearchResult.FieldMeta, Object> m = new SearchResult.SRHashMap<>();
    m.put(DFSSearchConstants.SRI_SID_KEY, "7");
    SearchResult sri = SearchResultFactory.getInstance().createSearchResult(m, new SearchResult.FieldMeta[0], new Object[0]);
    assertEquals(1, DFSSearchExecutor.getSriKeys(sri).length);
    sri.getDataMap().put(DFSSearchConstants.REMOTE_SEARCH_QUERY_FINISHED, true);
    assertEquals(sri.getDataMap().keySet(), new HashSet<>(Arrays.asList(DFSSearchExecutor.getSriKeys(sri))));
  }
}
