/*
 * Connects through DriverManager to a sources file over the two TestSources databases and checks
 * the resulting global schema, direct use of one source's connection, the driver's version,
 * license and property info, and the error message for a missing sources file.
 */
package unity.jdbc;

import static org.junit.jupiter.api.Assertions.*;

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
import unity.annotation.GlobalSchema;

/** Connecting through DriverManager to a sources file over two databases. */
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
			// Database, table and field lookups must ignore case: partdb, SUPPLIER and s_name all
			// resolve.
			assertNotNull(gs.getDB("partdb").getTable("SUPPLIER").getField("s_name"));
			// getConnection("PartDB") returns that source's own connection, so this count runs on
			// the PartDB data directly and must see its 3 parts.
			try (ResultSet rs = uc.getConnection("PartDB").createStatement().executeQuery("SELECT COUNT(*) FROM Part")) {
				assertTrue(rs.next());
				assertEquals(3, rs.getInt(1));
			}
		}
		assertTrue(UnityDriver.getVersion().contains("Trial"));
		assertEquals("No license", new UnityDriver().getLicense());
		DriverPropertyInfo[] info = DriverManager.getDriver("jdbc:unity://x").getPropertyInfo("jdbc:unity://x", new Properties());
		// The seventh property the driver describes must be join_buffer_size.
		assertEquals("join_buffer_size", info[6].name);
	}

	@Test
	public void wrongSourcesPathGivesDriverMessage() {
		SQLException e = assertThrows(SQLException.class,
				() -> DriverManager.getConnection("jdbc:unity://" + dir.resolve("missing.xml")));
		assertTrue(e.getMessage().startsWith("Unable to retrieve connection information"), e.getMessage());
	}

}
