package com.splunk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Stand-in for the Splunk SDK's com.splunk.MultiResultsReaderJson (the SDK is not served), for
 * tests and tries: reads an export stream (one {"preview":..,"offset":n,"result":{..}} per line)
 * as it goes; a result set ends where the offset starts again at 0.
 */
public class MultiResultsReaderJson implements Iterable<SearchResults> {

	private final BufferedReader in;
	JSONObject next;

	public MultiResultsReaderJson(InputStream stream) throws IOException {
		in = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
		read();
	}

	void read() {
		try {
			String line = in.readLine();
			next = line == null ? null : new JSONObject(line);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public Iterator<SearchResults> iterator() {
		return new Iterator<SearchResults>() {
			public boolean hasNext() {
				return next != null;
			}

			public SearchResults next() {
				return new SearchResults(MultiResultsReaderJson.this);
			}
		};
	}

	public void close() throws IOException {
		in.close();
	}
}
