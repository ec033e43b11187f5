package com.splunk;

import java.util.HashMap;

/**
 * Stand-in for the Splunk SDK's com.splunk.ServiceArgs (the SDK is not served), for tests and tries.
 */
public class ServiceArgs extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public void setUsername(String username) {
		put("username", username);
	}

	public void setPassword(String password) {
		put("password", password);
	}

	public void setHost(String host) {
		put("host", host);
	}

	public void setPort(int port) {
		put("port", port);
	}
}
