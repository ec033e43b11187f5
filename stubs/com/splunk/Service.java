package com.splunk;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Stand-in for the Splunk SDK's com.splunk.Service (the SDK is not served), for tests and tries:
 * no server is contacted; the data folder (system property splunk.data, default
 * stubs/com/splunk/data) holds the indexes (name.csv), savedsearches.properties and the users
 * (users.properties). Only the members the splunk connector calls.
 */
public class Service {

	static File dir() {
		return new File(System.getProperty("splunk.data", "stubs/com/splunk/data"));
	}

	static Properties load(String name) {
		Properties p = new Properties();
		try (FileReader r = new FileReader(new File(dir(), name))) {
			p.load(r);
		} catch (IOException e) {
			throw new RuntimeException("Splunk stand-in: cannot read " + name + ": " + e);
		}
		return p;
	}

	/** Logs in with the user and password of args. */
	public static Service connect(ServiceArgs args) {
		// Host and port in args are ignored here, unlike the SDK, which logs in to the server at
		// them.
		String pw = load("users.properties").getProperty(String.valueOf(args.get("username")));
		if (pw == null || !pw.equals(args.get("password")))
			throw new RuntimeException("Splunk stand-in: login failed for user " + args.get("username"));
		return new Service();
	}

	public SavedSearchCollection getSavedSearches() {
		SavedSearchCollection c = new SavedSearchCollection();
		load("savedsearches.properties").forEach((k, v) -> c.put((String) k, new SavedSearch((String) k, (String) v)));
		return c;
	}

	public IndexCollection getIndexes() {
		IndexCollection c = new IndexCollection();
		for (String f : dir().list((d, n) -> n.endsWith(".csv")))
			c.put(f.substring(0, f.length() - 4), new Index(f.substring(0, f.length() - 4)));
		return c;
	}

	public JobCollection getJobs() {
		return new JobCollection();
	}

	/** Runs the search and streams its final results as JSON lines. */
	public InputStream export(String search, JobExportArgs args) throws IOException {
		List<Map<String, String>> rows = Search.run(search, new int[1]);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < Job.count(args, rows.size()); i++)
			b.append(new JSONObject().put("preview", false).put("offset", i).put("result", rows.get(i))).append('\n');
		return new ByteArrayInputStream(b.toString().getBytes(StandardCharsets.UTF_8));
	}
}
