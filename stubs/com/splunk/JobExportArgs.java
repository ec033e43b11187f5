package com.splunk;

import java.util.HashMap;

/**
 * Stand-in for the Splunk SDK's com.splunk.JobExportArgs (the SDK is not served), for tests and
 * tries: the export always gives final results as JSON.
 */
public class JobExportArgs extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public enum SearchMode { NORMAL }

	public enum OutputMode { JSON }

	public void setSearchMode(SearchMode mode) {
		put("search_mode", mode);
	}

	public void setOutputMode(OutputMode mode) {
		put("output_mode", mode);
	}
}
