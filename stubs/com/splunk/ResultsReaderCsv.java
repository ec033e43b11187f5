package com.splunk;

import au.com.bytecode.opencsv.CSVReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;

/**
 * Stand-in for the Splunk SDK's com.splunk.ResultsReaderCsv (the SDK is not served), for tests and
 * tries: reads CSV results; an empty cell is an absent field.
 */
public class ResultsReaderCsv {

	private final CSVReader in;
	private final String[] fields;

	public ResultsReaderCsv(InputStream stream) throws IOException {
		in = new CSVReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
		fields = in.readNext();
	}

	public Collection<String> getFields() {
		return Arrays.asList(fields);
	}

	/** The next result, or null at the end. */
	public Event getNextEvent() throws IOException {
		String[] row = in.readNext();
		if (row == null)
			return null;
		Event e = new Event();
		for (int i = 0; i < row.length; i++)
			if (!row[i].isEmpty())
				e.put(fields[i], row[i]);
		return e;
	}
}
