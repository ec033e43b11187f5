package com.pelvelin.sourcebuilder;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unity.TestSources;
import unity.annotation.AnnotatedSourceForeignKey;
import unity.annotation.SourceTable;

class MyDataModelTest {

	static boolean encrypted(Path p) throws Exception {
		return new String(Files.readAllBytes(p), "ISO-8859-1").startsWith("UNITYENC");
	}

	@Test
	void queryUpdateSortAndError(@TempDir Path dir) throws Exception {
		MyDataModel m = new MyDataModel();
		m.makeDBConnection("jdbc:unity://" + TestSources.make(dir, "dm13"));
		JTextPane msg = new JTextPane();
		m.doExecuteUpdate("UPDATE OrderDB.Nation SET n_regionkey = 2 WHERE n_nationkey = 4", 0, msg);
		assertTrue(msg.getText().contains("Rows changed: 1"), msg.getText());
		m.doQuery("SELECT N.n_name, S.s_name FROM OrderDB.Nation N, PartDB.Supplier S WHERE N.n_nationkey = S.s_nationkey", 0, msg, null);
		assertEquals(3, m.getRowCount());
		m.sortColumn(1);
		assertEquals("Supplier#1", m.getValueAt(0, 1));
		m.sortColumn(1);
		assertEquals("Supplier#3", m.getValueAt(0, 1));
		m.doQuery("SELECT x FROM OrderDB.Nowhere", 0, msg, null);
		assertTrue(msg.getText().contains("Error: "), msg.getText());
		assertEquals(0, m.getRowCount());
		m.close();
	}

	@Test
	void sourceGroupEditsRewriteEncryptedFiles(@TempDir Path dir) throws Exception {
		Path sources = TestSources.make(dir, "dm14");
		MyDataModel m = new MyDataModel();
		m.makeDBConnection("jdbc:unity://" + sources + "?password=pw");
		// a foreign key on the field goes with it (a schema file naming a missing key field does not load)
		SourceTable orders = m.getSchema().getDB("OrderDB").getTable("PUBLIC.ORDERS");
		orders.addForeignKey(new AnnotatedSourceForeignKey(orders, new ArrayList<>(List.of(orders.getField("O_CUSTKEY"))), null, "FK", "NATION"));
		m.removeField("OrderDB", "PUBLIC.ORDERS", "O_CUSTKEY");
		m.removeTable("PartDB", "PUBLIC.PART");
		assertThrows(IOException.class, () -> m.removeTable("PartDB", "PUBLIC.PART"));
		m.removeDatabase("PartDB");
		m.close();
		assertTrue(encrypted(dir.resolve("OrderDB.xml")) && encrypted(dir.resolve("PartDB.xml")) && encrypted(sources));
		m.makeDBConnection("jdbc:unity://" + sources + "?password=pw");
		assertEquals(1, m.getDatabases().size());
		assertEquals(3, m.getSchema().getDB("OrderDB").getTable("ORDERS").getNumFields());
		m.close();
		String group = dir.resolve("group.xml").toString();
		m.createEmptySourceGroup(group, "pw");
		assertTrue(encrypted(Path.of(group)));
		m.makeDBConnection("jdbc:unity://" + group + "?password=pw");
		assertEquals(0, m.getDatabases().size());
	}
}
