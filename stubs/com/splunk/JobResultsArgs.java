package com.splunk;

import java.util.HashMap;

/**
 * Stand-in for the Splunk SDK's com.splunk.JobResultsArgs (the SDK is not served), for tests and
 * tries: results always come as CSV.
 */
public class JobResultsArgs extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public enum OutputMode { CSV }

	public void setOutputMode(OutputMode mode) {
		put("output_mode", mode);
	}
}
