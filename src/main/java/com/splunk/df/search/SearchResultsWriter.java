/*
 * Writes search results as CSV through Commons CSV. write prints a header from the field names,
 * and then writes one row per result in field order, with values looked up by getFieldValues.
 */
package com.splunk.df.search;

import com.splunk.df.search.compute.SearchResult;

import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.log4j.Logger;

public class SearchResultsWriter {
	static Logger logger = null;
	static {
		logger = Logger.getLogger(SearchResultsWriter.class);
	}
	
	/**
	 * Writes the search results as CSV, with a header row made of the given field names.
	 * 
	 * @param srs
	 * @param fields
	 * @param w
	 */
	public static void write(Iterator<SearchResult> srs, SearchResult.FieldMeta[] fields, Writer w){
		try {

			// The header comes from convert, so a null FieldMeta entry becomes a null header name
			// for that column.
			CSVPrinter csvp = CSVFormat.DEFAULT.withHeader(convert(fields)).print(w);
			
      while (srs.hasNext()) {
        SearchResult sr = srs.next();
				Object[] vals = getFieldValues(fields, sr);
        csvp.printRecord(vals);
      }        
      
      // Flushes but does not close, so the caller still owns the Writer and must close it.
      csvp.flush();
		
		} catch (Throwable t) {
      logger.error(String.format("Error writing search results: %s", t.getMessage()), t);
			throw new RuntimeException(String.format(
					"error serializing search results: %s", t.getMessage()), t);
		}
	}
	
	

	/**
	 * Maps each FieldMeta to its name at the same index; null entries stay null, so the array
	 * keeps the input length.
	 */
	public static String[] convert(SearchResult.FieldMeta[] fields) {
		String[] strFields = new String[fields.length];
		for(int i=0; i < strFields.length; i++) {
			if(fields[i] != null) {
				strFields[i] = fields[i].fieldName();	
			}
		}
		return strFields;
	}
	
	/**
	 * Looks each field up in the result's data map; a field the result lacks gives null, and the
	 * row keeps its column position.
	 */
	private static Object[] getFieldValues(SearchResult.FieldMeta[] fields, SearchResult sr) {
		HashMap<SearchResult.FieldMeta, Object> data = sr.getDataMap();
		int len = fields.length;
		Object[] values = new Object[len];
		for (int i=0; i < len; i++) {
			SearchResult.FieldMeta field = fields[i];
			Object val = data.get(field);
			values[i] = val;
		}
		return values;
	}
	


}
