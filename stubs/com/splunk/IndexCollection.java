package com.splunk;

import java.util.TreeMap;

/**
 * Stand-in for the Splunk SDK's com.splunk.IndexCollection (the SDK is not served), for tests and
 * tries: the indexes by name.
 */
public class IndexCollection extends TreeMap<String, Index> {

	private static final long serialVersionUID = 1L;
}
