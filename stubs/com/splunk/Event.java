package com.splunk;

import java.util.HashMap;

/**
 * Stand-in for the Splunk SDK's com.splunk.Event (the SDK is not served), for tests and tries: one
 * result, field name to value.
 */
public class Event extends HashMap<String, String> {

	private static final long serialVersionUID = 1L;
}
