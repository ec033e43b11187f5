package com.splunk;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Stand-in for the Splunk SDK's com.splunk.SearchResults (the SDK is not served), for tests and
 * tries: one result set of an export stream, read as it goes.
 */
public class SearchResults implements Iterable<Event> {

	private final MultiResultsReaderJson reader;
	private final boolean preview;
	private boolean first = true;

	SearchResults(MultiResultsReaderJson reader) {
		this.reader = reader;
		preview = reader.next.optBoolean("preview");
	}

	public boolean isPreview() {
		return preview;
	}

	public Iterator<Event> iterator() {
		return new Iterator<Event>() {
			public boolean hasNext() {
				return reader.next != null && (first || reader.next.optInt("offset") > 0);
			}

			public Event next() {
				Event e = new Event();
				JSONObject r = reader.next.getJSONObject("result");
				for (String k : r.keySet())
					e.put(k, r.get(k).toString());
				first = false;
				reader.read();
				return e;
			}
		};
	}
}
