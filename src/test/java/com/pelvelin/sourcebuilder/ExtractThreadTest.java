/*
 * Checks that an ExtractThread pointed at an HSQLDB server URL where nothing listens still ends
 * complete, reporting the connection exception as its last message and building no database.
 */
package com.pelvelin.sourcebuilder;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ExtractThreadTest {

	/**
	 * The one-element array hands the started thread back, so the caller can read its database
	 * after the join.
	 */
	static ExtractStatus extract(String url, ExtractThread[] thread) throws Exception {
		ExtractStatus status = new ExtractStatus();
		thread[0] = new ExtractThread(status, "org.hsqldb.jdbc.JDBCDriver", url, "SA", "", "Src", "PUBLIC", "", ".*\\$.*", null, 2);
		thread[0].start();
		thread[0].join(30000);
		assertTrue(status.isComplete());
		return status;
	}

	@Test
	void wrongUrlEndsWithItsError() throws Exception {
		ExtractThread[] t = new ExtractThread[1];
		ExtractStatus status = extract("jdbc:hsqldb:hsql://127.0.0.1:1/none", t);
		assertTrue(status.hasError());
		assertTrue(status.getLastMessage().contains("Extraction failed: java.sql.SQLTransientConnectionException"), status.getLastMessage());
		assertNull(t[0].getDatabase());
	}
}
