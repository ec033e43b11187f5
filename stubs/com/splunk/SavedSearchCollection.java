package com.splunk;

import java.util.TreeMap;

/**
 * Stand-in for the Splunk SDK's com.splunk.SavedSearchCollection (the SDK is not served), for tests
 * and tries: the saved searches by name (get gives null for an unknown name).
 */
public class SavedSearchCollection extends TreeMap<String, SavedSearch> {

	private static final long serialVersionUID = 1L;
}
