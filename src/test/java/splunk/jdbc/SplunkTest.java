/*
 * Exercises the jdbc:splunk driver end to end through DriverManager. Each test opens connections
 * with connect(), sends SQL or metadata calls, and compares the outcome with a fixed expected
 * value, after rows() or tables() flattens it to one string. The expected values pin down both the
 * data behind the URL, such as errors holding 12 rows, and driver behaviour. That behaviour covers
 * WHERE, ORDER BY and LIMIT, grouping, a LIMIT above maxcsvrows, the DynamicSearch table, EXPLAIN,
 * prepared parameters and a comma join.
 */
package splunk.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SQL over Splunk through jdbc:splunk, answered by the SDK stand-in (stubs/com/splunk) over its data folder. */
public class SplunkTest {

	private static final String URL = "jdbc:splunk://127.0.0.1:8089";

	@TempDir
	Path dir;

	/**
	 * Takes extra properties as name, value pairs, e.g. connect("maxcsvrows", "5"); an odd count
	 * throws ArrayIndexOutOfBoundsException, and a pair named user or password overrides the
	 * defaults because it is set after them.
	 */
	private static Connection connect(String... props) throws SQLException {
		Properties p = new Properties();
		p.setProperty("user", "admin");
		p.setProperty("password", "changeme");
		for (int i = 0; i < props.length; i += 2)
			p.setProperty(props[i], props[i + 1]);
		return DriverManager.getConnection(URL, p);
	}

	/** The rows as "a,b;c,d". */
	private static String rows(ResultSet rs) throws SQLException {
		// The first column of each row is preceded by ";" unless nothing has been written yet, and
		// every later column by ","; a SQL NULL appears as "null", and an empty result gives "".
		StringBuilder b = new StringBuilder();
		while (rs.next())
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				b.append(i == 1 ? (b.length() == 0 ? "" : ";") : ",").append(rs.getString(i));
		rs.close();
		return b.toString();
	}

	private static String tables(Connection c) throws SQLException {
		// Matches every table in every catalog and schema; names are joined by "," in the order
		// the metadata returns them, which the tests compare verbatim.
		ResultSet rs = c.getMetaData().getTables(null, null, "%", null);
		StringBuilder b = new StringBuilder();
		while (rs.next())
			b.append(b.length() == 0 ? "" : ",").append(rs.getString("TABLE_NAME"));
		return b.toString();
	}

	@Test
	public void connectsAndListsIndexesAndSavedSearches() throws Exception {
		String all = "DynamicSearch,errors,idx__introspection,idx_main,web_posts";
		// The file does not exist in the fresh temporary folder, so the size check after the first
		// connection shows that connecting with a schema property writes it.
		Path schema = dir.resolve("splunk.xml");
		try (Connection c = connect("schema", schema.toString())) {
			assertEquals(all, tables(c));
		}
		assertTrue(Files.size(schema) > 0);
		// A second connection reading the same schema file and one with no schema property must
		// list the same tables.
		try (Connection c = connect("schema", schema.toString()); Connection c2 = connect()) {
			assertEquals(all, tables(c));
			assertEquals(all, tables(c2));
		}
		// Credentials in the URL query string are used here; a wrong password must fail the
		// connect with a "login failed" message.
		SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(URL + "?user=admin&password=x"));
		assertTrue(e.getMessage().contains("login failed"), e.getMessage());
	}

	@Test
	public void selectsWithWhereOrderByAndLimit() throws Exception {
		try (Connection c = connect(); Statement st = c.createStatement()) {
			assertEquals("web01,/img/logo.png,2966;web01,/login,1843;web02,/index.html,3925;web02,/login,1048",
					rows(st.executeQuery("SELECT host, uri, bytes FROM idx_main WHERE status >= 400 AND host <> 'web03' ORDER BY status DESC, host, uri LIMIT 4")));
			assertEquals("8", rows(st.executeQuery("SELECT COUNT(*) FROM idx_main WHERE (uri LIKE '/c%' OR uri = '/login') AND NOT method = 'GET'")));
		}
	}

	@Test
	public void rowsAreFilteredByWhatSplunkCannotFilter() throws Exception {
		try (Connection c = connect(); Statement st = c.createStatement()) {
			// In LIKE, '_' matches one character. LIMIT 2 must count only rows that also pass this
			// pattern, so it cannot be applied before the pattern is checked.
			assertEquals("web02;web01", rows(st.executeQuery("SELECT host FROM idx_main WHERE uri LIKE '/l_gin' AND status >= 400 ORDER BY host DESC LIMIT 2")));
		}
	}

	@Test
	public void groupsAndCounts() throws Exception {
		try (Connection c = connect(); Statement st = c.createStatement()) {
			assertEquals("web01,14;web02,13;web03,13", rows(st.executeQuery(
					"SELECT host, COUNT(*) AS n FROM idx_main WHERE sourcetype = 'access_combined' GROUP BY host ORDER BY n DESC, host")));
			assertEquals("12", rows(st.executeQuery("SELECT COUNT(*) FROM errors")));
			// 1 + the 12 rows counted above gives 13.
			assertEquals("13", rows(st.executeQuery("SELECT 1 + COUNT(*) FROM errors")));
			// A count over no matching rows still returns one row, holding 0.
			assertEquals("0", rows(st.executeQuery("SELECT COUNT(*) FROM idx_main WHERE status = 999")));
		}
	}

	@Test
	public void limitAboveMaxCsvRowsStreamsTheExport() throws Exception {
		try (Connection c = connect("maxcsvrows", "5"); Statement st = c.createStatement()) {
			// With maxcsvrows at 5, a LIMIT of 10 must still yield all 10 rows, so the result is
			// not cut at that setting.
			assertEquals(10, rows(st.executeQuery("SELECT status FROM errors LIMIT 10")).split(";").length);
		}
	}

	@Test
	public void dynamicSearchAndUntranslatableSearch() throws Exception {
		try (Connection c = connect(); Statement st = c.createStatement()) {
			// search and earliest are written as equality conditions on DynamicSearch and supply
			// the search text and start time rather than filter columns.
			assertEquals("web01,/login;web02,/search;web03,/img/logo.png", rows(st.executeQuery(
					"SELECT host, uri FROM DynamicSearch WHERE search = 'search index=main status=404' AND earliest = '03/01/2024:12:00:00' ORDER BY host")));
			// A search condition joined by OR cannot be split off from the rest of the WHERE, so
			// the driver must reject it with "must be ANDed".
			SQLException e = assertThrows(SQLException.class,
					() -> st.executeQuery("SELECT host FROM DynamicSearch WHERE search = 'search *' OR host = 'web01'"));
			assertTrue(e.getMessage().contains("must be ANDed"), e.getMessage());
		}
	}

	@Test
	public void explainsAndPreparesAndFallsBack() throws Exception {
		try (Connection c = connect(); Statement st = c.createStatement()) {
			// The plan rows must show the condition translated to status=404.
			assertTrue(rows(st.executeQuery("EXPLAIN SELECT host FROM idx_main WHERE status = 404")).contains("status=404"));
			PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM idx_main WHERE status = ? AND host = ?");
			ps.setInt(1, 404);
			ps.setString(2, "web01");
			assertEquals("2", rows(ps.executeQuery()));
			// errors holds 12 rows, so 96 requires every pairing with web_posts, which must then
			// hold 8 rows: 12 × 8 = 96.
			assertEquals("96", rows(st.executeQuery("SELECT COUNT(*) FROM errors, web_posts")));
		}
	}
}
