package com.splunk;

/**
 * Stand-in for the Splunk SDK's com.splunk.Index (the SDK is not served), for tests and tries.
 */
public class Index {

	private final String name;

	Index(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
