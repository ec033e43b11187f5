/*
 * Drives MyDataModel over sources made by TestSources: an update, a join across two sources, two
 * sorts on one column, then a failing query, checking the message box and row count after each.
 */
package com.pelvelin.sourcebuilder;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.nio.file.Path;

import javax.swing.JTextPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unity.TestSources;

class MyDataModelTest {

	@Test
	void queryUpdateSortAndError(@TempDir Path dir) throws Exception {
		MyDataModel m = new MyDataModel();
		m.makeDBConnection("jdbc:unity://" + TestSources.make(dir, "dm13"));
		JTextPane msg = new JTextPane();
		m.doExecuteUpdate("UPDATE OrderDB.Nation SET n_regionkey = 2 WHERE n_nationkey = 4", 0, msg);
		// messages reach the box on the event thread
		EventQueue.invokeAndWait(() -> { });
		assertTrue(msg.getText().contains("Rows changed: 1"), msg.getText());
		m.doQuery("SELECT N.n_name, S.s_name FROM OrderDB.Nation N, PartDB.Supplier S WHERE N.n_nationkey = S.s_nationkey", 0, msg, null);
		assertEquals(3, m.getRowCount());
		m.sortColumn(1);
		assertEquals("Supplier#1", m.getValueAt(0, 1));
		// Sorting the same column again reverses it: the first sort puts Supplier#1 on top, the
		// second puts Supplier#3 there.
		m.sortColumn(1);
		assertEquals("Supplier#3", m.getValueAt(0, 1));
		m.doQuery("SELECT x FROM OrderDB.Nowhere", 0, msg, null);
		EventQueue.invokeAndWait(() -> { });
		assertTrue(msg.getText().contains("Error: "), msg.getText());
		// A failed query leaves the model empty rather than keeping the three earlier rows.
		assertEquals(0, m.getRowCount());
		m.close();
	}

}
