package com.splunk;

import java.util.HashMap;

/**
 * Stand-in for the Splunk SDK's com.splunk.JobArgs (the SDK is not served), for tests and tries.
 */
public class JobArgs extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public enum ExecutionMode { BLOCKING }

	public void setExecutionMode(ExecutionMode mode) {
		put("exec_mode", mode);
	}
}
