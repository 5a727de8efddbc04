/*
 * Reads the header line to get the two byte lengths, reads the rest of the stream into memory and
 * cuts it by bytes into the SRI CSV and the results CSV. The SRI becomes one SearchResult holding
 * String values. The results are turned into rows one CSV record per next() call, and the first
 * record supplies the field names for every later row.
 */
package com.splunk.df.search;

import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.sdk.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Parses one payload sent by a remote search (rdout) to a receiver: the ChunkToDispatch header
 * line, the SRI CSV (header and one row; carries _sid and _query_finished) and the results CSV.
 */
public class SplunkSearchResultsIterator implements Iterator<SearchResult> {
  private final Iterator<CSVRecord> records;
  private SearchResult.FieldMeta[] fields;

  SplunkSearchResultsIterator(Reader csv) {
    try {
      // I/O errors from opening the parser are rethrown unchecked, so the constructor declares
      // none.
      records = CSVFormat.DEFAULT.parse(csv).iterator();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    // The first record is the field-name row; an empty CSV leaves no fields and no rows.
    fields = records.hasNext() ? fieldMetas(records.next()) : new SearchResult.FieldMeta[0];
  }

  public static Pair<SearchResult, Iterator<SearchResult>> iterator(BufferedReader br) throws IOException {
    int[] lens = ChunkToDispatch.parseHeader(br.readLine());
    StringBuilder sb = new StringBuilder();
    char[] buf = new char[65536];
    int n;
    while ((n = br.read(buf)) > 0) {
      sb.append(buf, 0, n);
    }
    // The lengths are UTF-8 byte counts, so the text is re-encoded before it is cut: with
    // sri_len=30, bytes 0 to 29 are the SRI and the rest are results. readLine has already removed
    // the header's own line break, so that break is not counted.
    byte[] rest = sb.toString().getBytes(StandardCharsets.UTF_8);
    if (rest.length < lens[0]) {
      throw new IOException(String.format("chunk shorter than its sri length: %d < %d", rest.length, lens[0]));
    }
    String sriCsv = new String(rest, 0, lens[0], StandardCharsets.UTF_8);
    String srsCsv = new String(rest, lens[0], rest.length - lens[0], StandardCharsets.UTF_8);
    // A zero results length, as in a keep-alive, gives an empty iterator.
    Iterator<SearchResult> srs = srsCsv.isEmpty() ? Collections.emptyIterator()
        : new SplunkSearchResultsIterator(new StringReader(srsCsv));
    return new Pair<>(parseSri(sriCsv), srs);
  }

  /**
   * The SRI keeps every value as a String, as the SRI the search head sends with the request.
   */
  static SearchResult parseSri(String csv) throws IOException {
    Iterator<CSVRecord> recs = CSVFormat.DEFAULT.parse(new StringReader(csv)).iterator();
    SearchResult.SRHashMap<SearchResult.FieldMeta, Object> data = new SearchResult.SRHashMap<>();
    if (recs.hasNext()) {
      CSVRecord header = recs.next();
      // A header with no data row yields an SRI with no fields.
      CSVRecord row = recs.hasNext() ? recs.next() : null;
      // Cells past the shorter of the header and the row are dropped.
      for (int i = 0; row != null && i < header.size() && i < row.size(); i++) {
        data.put(SearchResult.FieldMeta.newFieldMeta(header.get(i)), row.get(i));
      }
    }
    SearchResult.FieldMeta[] names = data.keySet().toArray(new SearchResult.FieldMeta[0]);
    return SearchResultFactory.getInstance().createSearchResult(data, names, data.values().toArray());
  }

  static SearchResult.FieldMeta[] fieldMetas(CSVRecord header) {
    SearchResult.FieldMeta[] metas = new SearchResult.FieldMeta[header.size()];
    for (int i = 0; i < metas.length; i++) {
      // An empty column name becomes null, so that column's cells are skipped.
      metas[i] = header.get(i).isEmpty() ? null : SearchResult.FieldMeta.newFieldMeta(header.get(i));
    }
    return metas;
  }

  /**
   * Empty cells are fields the row does not have, so they are left out of the result.
   */
  static SearchResult toSearchResult(SearchResult.FieldMeta[] fields, CSVRecord rec) {
    ArrayList<SearchResult.FieldMeta> names = new ArrayList<>(fields.length);
    ArrayList<Object> values = new ArrayList<>(fields.length);
    for (int i = 0; i < fields.length && i < rec.size(); i++) {
      String v = rec.get(i);
      // With header "a,b" and row ",x", the result holds only b=x.
      if (fields[i] == null || v.isEmpty()) {
        continue;
      }
      names.add(fields[i]);
      // Fields typed as time keep their text in a TimeField so that they order numerically; all
      // other fields become StringField.
      values.add(fields[i].type() == SearchResult.FieldType.TIME_FIELD ? new SearchResultFactory.TimeField(v)
          : new SearchResultFactory.StringField(v));
    }
    return SearchResultFactory.getInstance().createSearchResult(names.toArray(new SearchResult.FieldMeta[0]),
        values.toArray());
  }

  @Override
  public boolean hasNext() {
    return records.hasNext();
  }

  @Override
  public SearchResult next() {
    if (!records.hasNext()) {
      throw new NoSuchElementException();
    }
    return toSearchResult(fields, records.next());
  }
}
