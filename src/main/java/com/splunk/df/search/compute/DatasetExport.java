package com.splunk.df.search.compute;

import com.splunk.df.search.SearchResultsWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * 
 * A dataset exporter
 * 
 *
 */
public class DatasetExport {
	// class logger
	final static Logger logger = Logger.getLogger(DatasetExport.class);
	
	// the search result iterator that needs to be exported
	private Iterator<SearchResult> srs;
	
	/**
	 * 
	 * @param srs the search results to export
	 */
	public DatasetExport(Iterator<SearchResult> srs) {
		this.srs = srs;
	}
	
	/**
	 * 
	 * @param fields the field names, possibly with duplicates
	 * @return the distinct field names
	 */
	private static SearchResult.FieldMeta[] getUniqueFields(SearchResult.FieldMeta[] fields) {
		// A HashSet drops duplicates but keeps no order, so header columns can come out in any
		// order.
		HashSet<SearchResult.FieldMeta> unique = new HashSet<SearchResult.FieldMeta>();
		int len = fields.length;
		for (int i=0; i<len; i++) {
			unique.add(fields[i]);
		}
		SearchResult.FieldMeta[] uniqueflds = new SearchResult.FieldMeta[unique.size()];
		unique.toArray(uniqueflds);
		return uniqueflds;
	}
	
	/**
	 * 
	 * @param file the target file; a suffix is appended while it already exists
	 */
	public void exportToFile(String file) {
		try {
			File ofile = null;
			// Adds "__nextgen" over and over until a free name turns up, so an existing file is
			// never overwritten, e.g. out, then out__nextgen, then out__nextgen__nextgen.
			while (true) {
				// create file and stream
				ofile = new File(file);
				if (!ofile.exists()) {
					break;
				} 
				file = String.format("%s__nextgen", file);
				logger.warn(String.format("file already exists, hence will attempt exporting to file: %s", file));
			}
			logger.info(String.format("file to be used for export: %s", file));
			// The writer is never closed or flushed here; SearchResultsWriter.write is the only
			// place that could flush it.
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
			// write to output
			boolean first = true;
			SearchResult.FieldMeta[] fields = new SearchResult.FieldMeta[0];
			ArrayList<SearchResult> results = new ArrayList<SearchResult>();
			while(srs.hasNext()) {
				SearchResult sr = srs.next();
				// The header comes from the first result's fields, de-duplicated.
				if (first) {
					// output the fields as a header
					fields = getUniqueFields(sr.getFieldNames());
					first = false;
				}
				// collect current search result
				results.add(sr);
			}
			// force an emit at the end of the run
			SearchResultsWriter.write(results.iterator(), fields, bw);
		} catch (Throwable t) {
			// Any failure, including I/O, is rethrown unchecked with the cause attached.
			throw new RuntimeException(String.format("error exporting to file: %s", t.getMessage()), t);
		} 
	}
}
