/*
 * Runs SELECTs through one unity connection, opened for the whole class over the TestSources
 * databases with prefix j2. Tests compare the rows joined by rows(), or values and metadata read
 * from a result set. The expected values follow from the fixture data: Nation keys 1 to 3 are in
 * region 1, key 4 in region 4 and key 0 in region 0. One test inspects the query planned for a
 * single source, and the last checks the error for an unknown field.
 */
package unity.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unity.TestSources;

/** SELECTs over one source through DriverManager, with their metadata. */
public class SelectTest {

	static Connection con;

	@BeforeAll
	static void connect(@TempDir Path dir) throws Exception {
		con = DriverManager.getConnection("jdbc:unity://" + TestSources.make(dir, "j2"));
	}

	@AfterAll
	static void close() throws Exception {
		con.close();
	}

	/** The rows of a query, each as its values joined by '|'. */
	static List<String> rows(String sql) throws SQLException {
		List<String> rows = new ArrayList<>();
		try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder b = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					b.append(i > 1 ? "|" : "").append(rs.getString(i));
				rows.add(b.toString());
			}
		}
		return rows;
	}

	@Test
	public void whereConditionsGoToTheSource() throws Exception {
		// ALGERIA is dropped by NOT n_regionkey = 0, ARGENTINA passes the LIKE branch and EGYPT
		// the IN list; there is no key 9.
		assertEquals(List.of("ARGENTINA", "EGYPT"), rows("SELECT n_name FROM OrderDB.Nation WHERE (n_name LIKE 'A%' AND NOT n_regionkey = 0)"
				+ " OR n_nationkey IN (4, 9) ORDER BY n_name"));
		// Only order 2 passes: order 1 fails the date and key tests, and order 3's 50.25 is below
		// 60.
		assertEquals(List.of("2|2|200.00|1996-03-04"), rows("SELECT * FROM Orders O WHERE o_totalprice BETWEEN 60 AND 300"
				+ " AND o_orderdate >= DATE '1996-01-01' AND o_custkey IS NOT NULL AND o_orderkey <> 1"));
		try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT N.*, 1 FROM Nation N WHERE n_nationkey = 3")) {
			ResultSetMetaData md = rs.getMetaData();
			// The three Nation columns plus the constant give 4 columns.
			assertEquals(4, md.getColumnCount());
			assertEquals("N_NAME", md.getColumnName(2));
			assertEquals(Types.INTEGER, md.getColumnType(3));
			assertTrue(rs.next());
			assertEquals("CANADA", rs.getString("N_NAME"));
		}
		// parseQuery exposes the query planned for the source: UPPER must be evaluated there, with
		// quoted and qualified names, and the WHERE must be sent along with it.
		String local = ((UnityStatement) con.createStatement()).parseQuery("SELECT UPPER(n_name) FROM Nation WHERE n_regionkey = 1")
				.getLocalQueries().get(0).getSQLQueryString();
		assertTrue(local.contains("UPPER(\"PUBLIC\".\"NATION\".\"N_NAME\")") && local.contains("WHERE"), local);
	}

	@Test
	public void expressionsFunctionsAndCase() throws Exception {
		try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT n_nationkey * 2 + 1 AS x, LOWER(n_name) l,"
				+ " CASE n_regionkey WHEN 1 THEN 'one' ELSE 'other' END AS c, n_name || '!' FROM Nation WHERE n_nationkey = 2")) {
			assertEquals("x", rs.getMetaData().getColumnLabel(1));
			assertEquals(Types.INTEGER, rs.getMetaData().getColumnType(1));
			assertEquals("c", rs.getMetaData().getColumnLabel(3));
			assertTrue(rs.next());
			// Key 2 gives 2 * 2 + 1 = 5.
			assertEquals(5, rs.getInt(1));
			assertEquals("brazil", rs.getString("l"));
			// trim() accepts a CASE result that has been padded to a fixed width.
			assertEquals("one", rs.getString(3).trim());
			assertEquals("BRAZIL!", rs.getString(4));
		}
	}

	@Test
	public void groupingOrderLimitAndDistinct() throws Exception {
		// For keys above 0, region 1 holds keys 1 to 3 (count 3, max 3) and region 4 holds key 4;
		// ordering by c DESC puts region 1 first.
		assertEquals(List.of("1|3|3", "4|1|4"), rows("SELECT n_regionkey, COUNT(*) AS c, MAX(n_nationkey) FROM Nation"
				+ " WHERE n_nationkey > 0 GROUP BY n_regionkey HAVING COUNT(*) >= 1 ORDER BY c DESC, 1"));
		// Ordered by region and then name, both descending, the rows are EGYPT, CANADA, BRAZIL,
		// ARGENTINA, ALGERIA; OFFSET 1 skips EGYPT and LIMIT 2 stops after BRAZIL.
		assertEquals(List.of("CANADA", "BRAZIL"), rows("SELECT n_name FROM Nation ORDER BY n_regionkey DESC, n_name DESC LIMIT 2 OFFSET 1"));
		assertEquals(List.of("4", "1", "0"), rows("SELECT DISTINCT n_regionkey FROM Nation ORDER BY n_regionkey DESC"));
		// 100.50 + 200.00 + 50.25 = 350.75, and the customers 1, 2, 1 give two distinct values.
		assertEquals(List.of("350.75|2"), rows("SELECT SUM(o_totalprice), COUNT(DISTINCT o_custkey) FROM Orders"));
	}

	@Test
	public void wrongNameIsReported() {
		SQLException e = assertThrows(SQLException.class, () -> rows("SELECT n_nam FROM Nation"));
		assertTrue(e.getMessage().contains("Field not found: n_nam"), e.getMessage());
	}
}
