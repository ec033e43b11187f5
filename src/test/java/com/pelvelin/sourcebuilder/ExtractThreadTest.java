package com.pelvelin.sourcebuilder;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import unity.TestSources;
import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.SourceTable;

class ExtractThreadTest {

	static ExtractStatus extract(String url, ExtractThread[] thread) throws Exception {
		ExtractStatus status = new ExtractStatus();
		thread[0] = new ExtractThread(status, "org.hsqldb.jdbc.JDBCDriver", url, "SA", "", "Src", "PUBLIC", "", ".*\\$.*", null, 2);
		thread[0].start();
		thread[0].join(30000);
		assertTrue(status.isComplete());
		return status;
	}

	@Test
	void extractsTablesKeysAndStatistics() throws Exception {
		TestSources.run("jdbc:hsqldb:mem:extract", "CREATE TABLE A (id INT PRIMARY KEY, v VARCHAR(5))",
				"CREATE TABLE B (id INT PRIMARY KEY, a_id INT REFERENCES A)", "CREATE TABLE \"X$TMP\" (i INT)",
				"INSERT INTO A VALUES (1,'x'),(2,'x'),(3,'y')");
		ExtractThread[] t = new ExtractThread[1];
		ExtractStatus status = extract("jdbc:hsqldb:mem:extract", t);
		assertNull(status.getError());
		assertEquals(2, status.getTotalTables());
		assertEquals(2, status.getProcessedTables());
		AnnotatedSourceDatabase db = t[0].getDatabase();
		assertEquals("Src", db.getDatabaseName());
		SourceTable a = db.getTable("A");
		assertEquals(3, a.getNumTuples());
		assertEquals(2, a.getField("V").getNumDistinctValues());
		assertEquals("ID", a.getPrimaryKey().getFields().get(0).getColumnName());
		assertEquals("A", db.getTable("B").getForeignKeys().get(0).getToTableName());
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
