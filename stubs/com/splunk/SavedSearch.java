package com.splunk;

/**
 * Stand-in for the Splunk SDK's com.splunk.SavedSearch (the SDK is not served), for tests and tries.
 */
public class SavedSearch {

	private final String name, search;

	SavedSearch(String name, String search) {
		this.name = name;
		this.search = search;
	}

	public String getName() {
		return name;
	}

	public String getSearch() {
		return search;
	}
}
