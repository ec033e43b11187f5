/*
 * Checks the MongoDB JDBC connector against one server seeded by `TryMongo.start`, shared with one
 * connection across all tests. `BeforeAll` opens both and `AfterAll` closes the connection before
 * stopping the server. `rows` turns a result set into comparable "a/b" strings, and `find` marks a
 * statement so that a query must run as a single find() or fail. Together they separate queries
 * the connector translates itself from those answered by the general engine. Expected rows follow
 * from the seeded documents.
 */
package mongodb.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.bwaldvogel.mongo.MongoServer;
import mongodb.TryMongo;
import unity.generic.jdbc.StatementImpl;

/** The MongoDB connector over the in-memory server of TryMongo (customer and orders). */
public class MongoTest {

	/**
	 * Static because the `BeforeAll` and `AfterAll` methods, which JUnit requires to be static
	 * here, set and clear them for every test.
	 */
	static MongoServer server;
	static Connection con;

	@BeforeAll
	static void start() throws SQLException {
		// Port 0 binds any free port; the URL below reads the real port back.
		server = TryMongo.start(0);
		con = DriverManager.getConnection("jdbc:mongo://127.0.0.1:" + server.getLocalAddress().getPort() + "/shop");
	}

	@AfterAll
	static void stop() throws SQLException {
		// The connection is closed before the server it talks to is stopped.
		con.close();
		server.shutdownNow();
	}

	/** The rows, each as the given columns (all when none) joined by '/'. */
	static List<String> rows(ResultSet rs, int... cols) throws SQLException {
		ArrayList<String> list = new ArrayList<String>();
		while (rs.next()) {
			StringBuilder buf = new StringBuilder();
			// With column indexes given, only those columns are read, in the order given;
			// otherwise every column is read, e.g. `rows(rs, 4, 5)` on `getColumns` gives
			// "COLUMN_NAME/DATA_TYPE".
			for (int i = 1; i <= (cols.length > 0 ? cols.length : rs.getMetaData().getColumnCount()); i++)
				buf.append(i > 1 ? "/" : "").append(rs.getString(cols.length > 0 ? cols[i - 1] : i));
			list.add(buf.toString());
		}
		return list;
	}

	/** Runs the query as one find() only: Unity's own statements get no fallback. */
	static ResultSet find(String sql) throws SQLException {
		// The cast requires the connection to hand out `MongoStatement` instances.
		MongoStatement st = (MongoStatement) con.createStatement();
		// The status must be set before `executeQuery`; an untranslatable query then throws
		// instead of falling back, as the GROUP BY case below checks.
		st.setStatus(StatementImpl.UNITY_PROMOTED_QUERY);
		return st.executeQuery(sql);
	}

	@Test
	public void collectionsAreTablesOfTheMetaData() throws SQLException {
		DatabaseMetaData md = con.getMetaData();
		assertTrue(md.getDatabaseProductName().contains("Mongo"));
		assertTrue(md.getDriverName().contains("mongo"));
		// Column 3 of `getTables` is TABLE_NAME.
		assertEquals(List.of("customer", "orders"), rows(md.getTables(null, null, "%", null), 3));
		// Type codes are java.sql.Types values: 12 VARCHAR, 4 INTEGER, 2003 ARRAY; age comes last
		// because each document appends it after tags.
		assertEquals(List.of("_id/12", "cid/4", "name/12", "city/12", "tags/2003", "age/4"), rows(md.getColumns(null, null, "customer", "%"), 4, 5));
	}

	@Test
	public void selectsOnOneCollectionRunAsFind() throws SQLException {
		// Read as (age > 30 AND city = 'Oslo') OR city = 'Rome': cid 1 (31, Oslo) matches, cid 3
		// has no age, and cid 4 (28) matches through Rome alone.
		ResultSet rs = find("SELECT name, age AS years FROM customer WHERE age > 30 AND city = 'Oslo' OR city = 'Rome' ORDER BY name");
		assertEquals("years", rs.getMetaData().getColumnName(2));
		assertEquals(List.of("Ann/31", "Dan/28"), rows(rs));
		// Both the customer aged 31 and the one without an age are excluded, leaving three.
		assertEquals(List.of("Bob", "Dan", "Eve"), rows(find("SELECT name FROM customer WHERE age <> 31")));
		assertEquals(List.of("Bob", "Eve"), rows(find("SELECT name FROM customer WHERE 40 < age")));
		// The IN list gives cids 2, 4 and 5; NOT IN (45) drops cid 2; descending order is 5, 4,
		// and OFFSET 1 LIMIT 1 leaves cid 4.
		assertEquals(List.of("Dan"), rows(find("SELECT name FROM customer WHERE city IN ('Paris', 'Rome') AND age NOT IN (45) ORDER BY cid DESC LIMIT 1 OFFSET 1")));
		// '_a%' needs "a" as the second letter, which two names have; age IS NULL selects cid 3,
		// which is one of them.
		assertEquals(List.of("Carla", "Dan"), rows(find("SELECT name FROM customer WHERE name LIKE '_a%' OR age IS NULL")));
		// The capital "A" of the first name does not match '%a%', so LIKE is case-sensitive here.
		assertEquals(List.of("Ann", "Bob", "Eve"), rows(find("SELECT name FROM customer WHERE name NOT LIKE '%a%' AND age IS NOT NULL")));
		// what find() cannot filter is filtered on the fetched rows, before LIMIT and OFFSET
		assertEquals(List.of("Bob"), rows(find("SELECT name FROM customer WHERE age + 1 > 30 ORDER BY name LIMIT 1 OFFSET 1")));
		// Shipped orders fall on days 1, 3 and 5; only oid 14 is on or after day 4, and the
		// timestamp column is compared with a date string.
		assertEquals(List.of("14/2024-01-05 10:30:00.0"), rows(find("SELECT oid, placed FROM orders WHERE placed >= '2024-01-04' AND status <> 'open'")));
		// cid 3 has both tags and no age field.
		rs = find("SELECT * FROM customer WHERE cid = 3");
		assertTrue(rs.next());
		assertArrayEquals(new Object[] { "vip", "new" }, (Object[]) rs.getArray("tags").getArray());
		assertNull(rs.getObject("age"));
		// The generated `_id` is read as a 24-character string.
		assertEquals(24, rs.getString("_id").length());
	}

	@Test
	public void preparedSelectBindsItsParameters() throws SQLException {
		PreparedStatement ps = con.prepareStatement("SELECT name, age FROM customer WHERE city = ? AND age > ?");
		ps.setString(1, "Paris");
		ps.setInt(2, 40);
		assertEquals(List.of("Bob/45", "Eve/52"), rows(ps.executeQuery()));
		// The '?' inside the quoted literal is not a parameter, so only `cid = ?` needs a value,
		// and executing before it is set throws.
		ps = con.prepareStatement("SELECT name FROM customer WHERE name <> 'Who?' AND cid = ?");
		assertThrows(SQLException.class, ps::executeQuery);
		ps.setInt(1, 2);
		assertEquals(List.of("Bob"), rows(ps.executeQuery()));
	}

	@Test
	public void otherQueriesRunInUnity() throws SQLException {
		String group = "SELECT city, COUNT(*) FROM customer GROUP BY city ORDER BY city";
		// The plain statement answers GROUP BY outside find(); the find-only statement rejects the
		// same query.
		assertEquals(List.of("Oslo/2", "Paris/2", "Rome/1"), rows(con.createStatement().executeQuery(group)));
		assertThrows(SQLException.class, () -> find(group));
		assertEquals(List.of("5"), rows(con.createStatement().executeQuery("SELECT COUNT(*) FROM customer")));
		// Shipped orders 10, 12 and 14 belong to cids 1, 2 and 5, giving amounts 25.5, 40 and 60
		// in ascending order.
		assertEquals(List.of("Ann/25.5", "Bob/40.0", "Eve/60.0"), rows(con.createStatement().executeQuery(
				"SELECT c.name, o.amount FROM customer c, orders o WHERE c.cid = o.cid AND o.status = 'shipped' ORDER BY o.amount")));
		// The arithmetic in the select list runs in the engine: ages 31 and 45 double to 62 and
		// 90.
		assertEquals(List.of("Ann/62", "Bob/90"), rows(con.createStatement().executeQuery("SELECT name, age * 2 FROM customer WHERE cid < 3")));
	}

	@Test
	public void mistakesGiveSQLExceptions() {
		// In turn: an unknown collection, a DELETE through `executeUpdate`, and a URL without a
		// database name.
		assertThrows(SQLException.class, () -> con.createStatement().executeQuery("SELECT * FROM nosuch"));
		assertThrows(SQLException.class, () -> con.createStatement().executeUpdate("DELETE FROM customer"));
		assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:mongo://127.0.0.1:" + server.getLocalAddress().getPort()));
	}
}
