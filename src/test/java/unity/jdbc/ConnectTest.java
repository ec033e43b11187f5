package unity.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unity.TestSources;
import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.GlobalSchema;
import unity.annotation.SourceDatabase;
import unity.annotation.SourceTable;

/** J1: connecting through DriverManager to a sources file over two databases. */
public class ConnectTest {

	@TempDir
	Path dir;

	@Test
	public void connectsToEverySource() throws Exception {
		Path sources = TestSources.make(dir, "j1");
		try (Connection con = DriverManager.getConnection("jdbc:unity://" + sources)) {
			UnityConnection uc = (UnityConnection) con;
			GlobalSchema gs = uc.getGlobalSchema();
			assertEquals(2, gs.getAnnotatedDatabases().size());
			assertNotNull(gs.getDB("OrderDB").getTable("Nation"));
			assertNotNull(gs.getDB("partdb").getTable("SUPPLIER").getField("s_name"));
			try (ResultSet rs = uc.getConnection("PartDB").createStatement().executeQuery("SELECT COUNT(*) FROM Part")) {
				assertTrue(rs.next());
				assertEquals(3, rs.getInt(1));
			}
		}
		assertTrue(UnityDriver.getVersion().contains("Trial"));
		assertEquals("No license", new UnityDriver().getLicense());
		DriverPropertyInfo[] info = DriverManager.getDriver("jdbc:unity://x").getPropertyInfo("jdbc:unity://x", new Properties());
		assertEquals("join_buffer_size", info[6].name);
	}

	@Test
	public void wrongSourcesPathGivesDriverMessage() {
		SQLException e = assertThrows(SQLException.class,
				() -> DriverManager.getConnection("jdbc:unity://" + dir.resolve("missing.xml")));
		assertTrue(e.getMessage().startsWith("Unable to retrieve connection information"), e.getMessage());
	}

	@Test
	public void schemaFileExportsAndReadsBack() throws Exception {
		Path sources = TestSources.make(dir, "xml");
		try (Connection con = DriverManager.getConnection("jdbc:unity://" + sources)) {
			AnnotatedSourceDatabase db = ((UnityConnection) con).getGlobalSchema().getDB("OrderDB");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			db.exportXML(out, "UTF-8");
			SourceDatabase back = new GlobalSchema().importSchema(new ByteArrayInputStream(out.toByteArray()));
			assertEquals("OrderDB", back.getDatabaseName());
			assertEquals(db.getURL(), ((AnnotatedSourceDatabase) back).getURL());
			SourceTable orders = back.getTable("Orders");
			assertEquals(4, orders.getNumFields());
			assertEquals(91, orders.getField("o_orderdate").getDataType());
			assertEquals("O_ORDERKEY", orders.getPrimaryKey().getFields().get(0).getColumnName());
		}
	}
}
