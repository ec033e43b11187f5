package com.splunk;

import java.io.IOException;

/**
 * Stand-in for the Splunk SDK's com.splunk.JobCollection (the SDK is not served), for tests and
 * tries: every job runs to its end when created (blocking).
 */
public class JobCollection {

	/**
	 * args is ignored, so the job has always finished on return. In the SDK, only a blocking
	 * exec_mode waits.
	 */
	public Job create(String search, JobArgs args) throws IOException {
		return new Job(search);
	}
}
