/*
 * Holds one CSV file's header names and rows, each row a map from header name to cell value,
 * together with an entity name. Models are built only through the two create methods: one reads a
 * whole file, and the other gives an empty model with no headers and no rows.
 */
package com.talnoro.tools.datamodel.views;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.supercsv.io.ICsvMapReader;

/**
 * Simple model object to hold columns and rows from a CSV file.  Field should be immutable and accessor
 * methods should be defensive in order to prevent accidental modification.
 * 
 */
public class CSVModel {
	private final String entityName;
	private final String[] headers;
	private final List<Map<String,String>> rows;
	
	/**
	 * The first record is read as the header. Each later record becomes a map keyed by those
	 * headers, until read returns null at the end of input. The reader is left open for the caller
	 * to close.
	 */
	public static CSVModel create(ICsvMapReader inFile, String entityName) throws IOException {
		String[] headers = inFile.getHeader(true);
		List<Map<String,String>> rows = new ArrayList<Map<String,String>>();
		
		Map<String,String> row;
		while( (row = inFile.read(headers)) != null) {
			rows.add(row);
		}
		return new CSVModel(entityName, headers, rows);
	}
	
	public static CSVModel create(String entityName) {
		return new CSVModel(entityName, new String[0], Collections.<Map<String,String>>emptyList());
	}

	private CSVModel(String entityName, String[] headers, List<Map<String,String>> rows) {
		this.entityName = entityName;
		this.headers = headers;
		this.rows = rows;
	}

	public String[] getHeaders() {
		String[] copyOfHeaders = new String[headers.length];
		System.arraycopy(headers, 0, copyOfHeaders, 0, headers.length);
		return copyOfHeaders;
	}

	public List<Map<String,String>> getRows() {
		// Callers get a new list on each call, so changing it leaves this model's list as it was;
		// the row maps inside it are the same objects.
		return new ArrayList<Map<String,String>>(rows);
	}

	public boolean hasRows() {
		return !rows.isEmpty();
	}
	
	public String getEntityName() {
		return entityName;
	}
}
