package com.splunk;

import au.com.bytecode.opencsv.CSVWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Splunk SDK's com.splunk.Job (the SDK is not served), for tests and tries: a
 * finished search job. The event count is the number of events the search command matched, before
 * any stats.
 */
public class Job {

	private final List<Map<String, String>> rows;
	private final int[] events = new int[1];

	Job(String search) throws IOException {
		rows = Search.run(search, events);
	}

	/** The "count" argument (0 or absent: all). */
	static int count(Map<String, Object> args, int size) {
		// If count is absent, all results are given here; the Splunk results endpoint defaults to
		// 100.
		int n = Integer.parseInt(String.valueOf(args.getOrDefault("count", 0)));
		return n > 0 ? Math.min(n, size) : size;
	}

	public int getEventCount() {
		return events[0];
	}

	/** The results as CSV: a header of every field, then one line per result. */
	public InputStream getResults(JobResultsArgs args) {
		LinkedHashSet<String> fields = new LinkedHashSet<String>();
		for (Map<String, String> r : rows)
			fields.addAll(r.keySet());
		StringWriter s = new StringWriter();
		CSVWriter w = new CSVWriter(s);
		w.writeNext(fields.toArray(new String[0]));
		for (int i = 0; i < count(args, rows.size()); i++)
			w.writeNext(fields.stream().map(rows.get(i)::get).toArray(String[]::new));
		return new ByteArrayInputStream(s.toString().getBytes(StandardCharsets.UTF_8));
	}
}
