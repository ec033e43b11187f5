/*
 * Checks connection options of the unity driver, each test building its own TestSources databases
 * in a fresh folder under its own prefix. Options arrive either as Properties built by props() or
 * in the URL query string. The tests cover a query cache driven by pattern and time rules, table
 * mappings from properties or an XSPEC file, connections without a sources file, encrypted source
 * files, and debug, log and buffer-size settings. The cache and DEBUG are static driver state and
 * are reset in finally blocks so they do not carry over to other tests.
 */
package unity.jdbc;

import static org.junit.jupiter.api.Assertions.*;
import static unity.jdbc.StatementTest.rows;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unity.TestSources;
import unity.util.EncryptDecrypt;

/** Query cache, mapping rules, virtual and new sources, encrypted files, URL options. */
public class SourcesOptionsTest {

	@TempDir
	Path dir;

	/**
	 * Supplier 1 has nation key 1, so the join yields ARGENTINA|Supplier#1.
	 */
	static final String CROSS = "SELECT N.n_name, S.s_name FROM Nation N, Supplier S WHERE N.n_nationkey = S.s_nationkey AND S.s_suppkey = 1";

	/**
	 * Takes name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
	 */
	static Properties props(String... kv) {
		Properties p = new Properties();
		for (int i = 0; i < kv.length; i += 2)
			p.setProperty(kv[i], kv[i + 1]);
		return p;
	}

	@Test
	public void cacheRulesServeRepeatedQueries() throws Exception {
		Path sources = TestSources.make(dir, "j8");
		String q = "SELECT n_name FROM Nation WHERE n_nationkey = 0";
		// The rule covers queries whose text matches the case-insensitive regex "from nation";
		// with a time of 500, the test requires cached entries to have expired by the time 600 ms
		// have passed.
		try (Connection con = DriverManager.getConnection("jdbc:unity://" + sources, props("cache", "[{\"pattern\":\"(?i)from nation\",\"time\":500}]"))) {
			UnityStatement st = (UnityStatement) con.createStatement();
			assertEquals(List.of("ALGERIA"), rows(st.executeQuery(q)));
			assertFalse(st.cacheHit());
			// This change goes straight to HSQLDB and bypasses the driver, so an unchanged answer
			// on the next run proves it came from the cache.
			TestSources.run("jdbc:hsqldb:mem:j8order", "UPDATE Nation SET n_name = 'CHANGED' WHERE n_nationkey = 0");
			assertEquals(List.of("ALGERIA"), rows(st.executeQuery(q)));
			assertTrue(st.cacheHit());
			// The Part query matches no rule, so even its repeat is a miss.
			st.executeQuery("SELECT p_name FROM Part");
			st.executeQuery("SELECT p_name FROM Part");
			assertFalse(st.cacheHit());
			// Waiting past the rule's time makes the entry stale, so the next run reads CHANGED
			// from the source.
			Thread.sleep(600);
			assertEquals(List.of("CHANGED"), rows(st.executeQuery(q)));
			assertFalse(st.cacheHit());
			st.executeQuery(q);
			assertTrue(st.cacheHit());
			// An update through the driver must not leave the old rows cached: the next query sees
			// AGAIN.
			st.executeUpdate("UPDATE Nation SET n_name = 'AGAIN' WHERE n_nationkey = 0");
			assertEquals(List.of("AGAIN"), rows(st.executeQuery(q)));
			UnityDriver.clearCache();
			st.executeQuery(q);
			assertFalse(st.cacheHit());
		} finally {
			// Closed even when an assertion fails, because the cache belongs to the driver rather
			// than to this connection.
			UnityDriver.closeCache();
		}
	}

	@Test
	public void mappingRulesResolveASharedTableName() throws Exception {
		Path sources = TestSources.make(dir, "j9");
		// Gives PartDB its own Nation table and, just below, its description in PartDB.xml, so
		// both sources now hold one.
		TestSources.run("jdbc:hsqldb:mem:j9part", "CREATE TABLE Nation (n_nationkey INTEGER PRIMARY KEY, n_name VARCHAR(25), n_regionkey INTEGER)",
				"INSERT INTO Nation VALUES (7, 'PARTNATION', 0)");
		Path x = dir.resolve("PartDB.xml");
		String f = "<FIELD><fieldName>%s</fieldName><dataType>%d</dataType><ordinalPosition>%d</ordinalPosition></FIELD>";
		String plain = Files.readString(x).replace("</XSPEC>", "<TABLE><tableName>NATION</tableName><schemaName>PUBLIC</schemaName>"
				+ String.format(f, "N_NATIONKEY", 4, 1) + String.format(f, "N_NAME", 12, 2) + String.format(f, "N_REGIONKEY", 4, 3) + "</TABLE></XSPEC>");
		Files.writeString(x, plain);
		String url = "jdbc:unity://" + sources, q = "SELECT n_name FROM Nation WHERE n_nationkey IN (0, 7)";
		try (Connection con = DriverManager.getConnection(url)) {
			SQLException e = assertThrows(SQLException.class, () -> con.createStatement().executeQuery(q));
			assertTrue(e.getMessage().contains("Table name Nation is ambiguous"), e.getMessage());
		}
		// SELECTs on Nation go to PartDB and writes go to OrderDB; the lowercase "nation" must
		// match too.
		try (Connection con = DriverManager.getConnection(url, props("mappings", "[{\"tableName\":\"Nation\",\"databaseName\":\"PartDB\",\"op\":\"SELECT\"},"
				+ "{\"tableName\":\"nation\",\"databaseName\":\"OrderDB\",\"op\":\"WRITE\"}]"))) {
			// Key 7 exists only in PartDB and key 0 only in OrderDB, so only PARTNATION comes
			// back.
			assertEquals(List.of("PARTNATION"), rows(con.createStatement().executeQuery(q)));
			assertEquals(1, con.createStatement().executeUpdate("DELETE FROM Nation WHERE n_nationkey = 0"));
			// With ALGERIA deleted from OrderDB, its smallest name is ARGENTINA.
			assertEquals(List.of("ARGENTINA"), rows(con.createStatement().executeQuery("SELECT MIN(n_name) FROM OrderDB.Nation")));
		}
		// The same SELECT rule, written as a MAPPING element in the XSPEC file rebuilt from plain,
		// works without any property.
		Files.writeString(x, plain.replace("</XSPEC>", "<MAPPING><tableName>NATION</tableName><databaseName>PartDB</databaseName><op>SELECT</op></MAPPING></XSPEC>"));
		try (Connection con = DriverManager.getConnection(url)) {
			assertEquals(List.of("PARTNATION"), rows(con.createStatement().executeQuery(q)));
		}
	}

	@Test
	public void virtualAndNewSources() throws Exception {
		TestSources.make(dir, "j10");
		// virtual with no sources property gives an empty schema; below, the sources property
		// lists XSPEC paths separated by ";" and loads both.
		try (Connection con = DriverManager.getConnection("jdbc:unity://virtual")) {
			assertEquals(0, ((UnityConnection) con).getGlobalSchema().getAnnotatedDatabases().size());
		}
		try (Connection con = DriverManager.getConnection("jdbc:unity://virtual", props("sources", dir.resolve("OrderDB.xml") + ";" + dir.resolve("PartDB.xml")))) {
			assertEquals(List.of("ARGENTINA|Supplier#1"), rows(con.createStatement().executeQuery(CROSS)));
		}
		Path fresh = dir.resolve("group/new.xml");
		// new=true with a path inside a folder that does not exist yet must create both the folder
		// and a file holding an empty SOURCES element.
		try (Connection con = DriverManager.getConnection("jdbc:unity://" + fresh + "?new=true")) {
			assertEquals(0, ((UnityConnection) con).getGlobalSchema().getAnnotatedDatabases().size());
		}
		assertTrue(Files.readString(fresh).contains("<SOURCES></SOURCES>"));
	}

	@Test
	public void encryptedFilesOpenWithThePassword() throws Exception {
		Path sources = TestSources.make(dir, "j11");
		for (Path p : new Path[] { sources, dir.resolve("OrderDB.xml"), dir.resolve("PartDB.xml") }) {
			// The bytes are read before newOutputStream truncates the file, then written back
			// through the encrypting stream; all three files use the same password.
			byte[] plain = Files.readAllBytes(p);
			try (OutputStream os = new EncryptDecrypt("s3cret").getEncryptStream(Files.newOutputStream(p))) {
				os.write(plain);
			}
		}
		try (Connection con = DriverManager.getConnection("jdbc:unity://" + sources, props("password", "s3cret"))) {
			assertEquals(List.of("ARGENTINA|Supplier#1"), rows(con.createStatement().executeQuery(CROSS)));
		}
		// A wrong password in the URL must fail with the general connection message and also name
		// the wrong password.
		SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:unity://" + sources + "?password=wrong"));
		assertTrue(e.getMessage().startsWith("Unable to retrieve connection information") && e.getMessage().contains("Wrong password"), e.getMessage());
	}

	@Test
	public void urlOptionsReachWhereTheyAreRead() throws Exception {
		Path sources = TestSources.make(dir, "opt"), log = dir.resolve("unity.log");
		// Every option here travels in the URL query string; each assertion below checks that one
		// of them reached the code that reads it.
		try (Connection con = DriverManager.getConnection("jdbc:unity://" + sources + "?debug=true&log=" + log + "&sort_buffer_size=1500000&join_buffer_size=3000000")) {
			UnityStatement st = (UnityStatement) con.createStatement();
			assertTrue(UnityDriver.DEBUG);
			assertEquals(1500000, st.getSortBufferSize());
			String plan = String.join("\n", rows(st.executeQuery("EXPLAIN " + CROSS)));
			assertTrue(plan.contains("BufferSizeInBytes=3000000"), plan);
			st.executeQuery("SELECT n_name FROM Nation");
			assertTrue(Files.readString(log).contains("Executing query:\nSELECT n_name FROM Nation"));
		} finally {
			// DEBUG is static, so it is switched off again for the tests that follow.
			UnityDriver.DEBUG = false;
		}
	}
}
