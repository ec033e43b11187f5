package unity.query;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unity.TestSources;
import unity.jdbc.UnityStatement;
import unity.operators.DynamicHashJoin;
import unity.operators.MergeSort;
import unity.operators.Operator;

/**
 * Across two sources: the demonstration's TPC-H data set (demo/tpch.sql) is loaded into two
 * HSQLDB databases, OrderDB (NATION, ORDERS, LINEITEM) is read from one and PartDB (PART, REGION,
 * SUPPLIER) from the other, and every query's rows are checked against the first database
 * answering the same question (database names removed).
 */
public class CrossSourceTest {

	@TempDir
	static Path dir;

	/**
	 * ref is the plain HSQLDB database "cso", which holds all six tables because both databases
	 * load the whole script. With the schema prefixes stripped, it can answer any query the Unity
	 * connection gets.
	 */
	static Connection ref, con;

	@BeforeAll
	static void setUp() throws Exception {
		// This must run before ref connects: connecting to jdbc:hsqldb:mem:cso first would create
		// an empty database that the load would then fill in a different order. With copies 0,
		// LINEITEM keeps only the script's rows.
		con = DriverManager.getConnection("jdbc:unity://" + sources("cs", 0));
		ref = DriverManager.getConnection("jdbc:hsqldb:mem:cso", "SA", "");
	}

	/**
	 * Loads the data set into the databases {name}o and {name}p (LINEITEM copies times more rows
	 * in the first) and writes the demonstration's schema and sources files for them.
	 */
	static String sources(String name, int copies) throws Exception {
		String sql = Files.readString(Path.of("demo/tpch.sql"));
		for (String db : new String[] {"o", "p"}) {
			// Statements split only at a semicolon followed by whitespace that includes a newline,
			// so a semicolon within a line stays inside its statement.
			TestSources.run("jdbc:hsqldb:mem:" + name + db, sql.split(";\\s*\n"));
		}
		// Adds copies extra copies of every line item, with line numbers shifted by 10 * N. The
		// (orderkey, linenumber) pairs stay distinct only while the loaded line numbers are below
		// 10. The WHERE makes copies 0 insert nothing.
		TestSources.run("jdbc:hsqldb:mem:" + name + "o", "INSERT INTO LINEITEM SELECT L_ORDERKEY, L_PARTKEY, L_SUPPKEY, L_LINENUMBER + 10 * N,"
				+ " L_QUANTITY, L_EXTENDEDPRICE, L_DISCOUNT, L_TAX, L_RETURNFLAG, L_LINESTATUS, L_SHIPDATE, L_COMMITDATE, L_RECEIPTDATE,"
				+ " L_SHIPINSTRUCT, L_SHIPMODE, L_COMMENT FROM LINEITEM, UNNEST(SEQUENCE_ARRAY(1, " + copies + ", 1)) AS G(N) WHERE " + copies + " > 0");
		Path d = Files.createDirectories(dir.resolve(name));
		for (String f : new String[] {"OrderDB", "PartDB", "UnityDemo"}) {
			String text = new String(CrossSourceTest.class.getResourceAsStream("/test/xspec/" + f + ".xml").readAllBytes(), "UTF-8");
			// PartDB points at {name}p; OrderDB and UnityDemo point at {name}o.
			text = text.replace("hsql://localhost/tpch", "mem:" + name + (f.equals("PartDB") ? "p" : "o"));
			// The row count statistic follows the copies so that plans see the real size, e.g. 597
			// * (50 + 1) = 30447 for copies 50. Only the exact text "<numTuples>597<" is replaced.
			Files.writeString(d.resolve(f + ".xml"), text.replace("<numTuples>597<", "<numTuples>" + 597 * (copies + 1) + "<"));
		}
		return d.resolve("UnityDemo.xml").toString();
	}

	static List<String> rows(ResultSet rs) throws SQLException {
		List<String> l = new ArrayList<String>();
		int n = rs.getMetaData().getColumnCount();
		while (rs.next()) {
			StringBuilder sb = new StringBuilder();
			for (int i = 1; i <= n; i++) {
				Object o = rs.getObject(i);
				// Numbers become their plain value without trailing zeros, so INTEGER 5, DECIMAL
				// 5.00 and DOUBLE 5.0 all give "5", and 8.50 gives "8.5". Text is trimmed, so CHAR
				// padding does not count.
				o = (o instanceof Number) ? new BigDecimal(o.toString()).stripTrailingZeros().toPlainString() : o;
				sb.append(o == null ? "null" : o.toString().trim()).append('|');
			}
			l.add(sb.toString());
		}
		rs.close();
		return l;
	}

	/** The rows of a query on the reference database; sorted unless the query has ORDER BY. */
	static List<String> expected(Connection ref, String sql) throws SQLException {
		try (Statement st = ref.createStatement()) {
			// Drops the OrderDB./PartDB. prefixes, in any case, so the reference runs the same
			// query over its own unprefixed tables.
			return sorted(sql, rows(st.executeQuery(sql.replaceAll("(?i)(orderdb|partdb)\\.", ""))));
		}
	}

	static List<String> sorted(String sql, List<String> rows) {
		// The test for ORDER BY is textual. Queries containing it are compared in order; all
		// others are compared as sorted lists, so row order does not matter.
		if (!sql.toUpperCase().contains("ORDER BY")) {
			Collections.sort(rows);
		}
		return rows;
	}

	/** Checks each query's rows through Unity against the reference database's. */
	static void check(String... queries) throws SQLException {
		for (String q : queries) {
			try (Statement st = con.createStatement()) {
				assertEquals(expected(ref, q), sorted(q, rows(st.executeQuery(q))), q);
			}
		}
	}

	/**
	 * Runs a query through a Unity connection, checks its rows against the reference database's
	 * and returns its global query.
	 */
	static GlobalQuery run(Connection u, Connection ref, String q) throws SQLException {
		UnityStatement st = (UnityStatement) u.createStatement();
		// The query is parsed first so the caller keeps the GlobalQuery and can check its local
		// queries and execution tree.
		GlobalQuery gq = st.parseQuery(q);
		assertEquals(expected(ref, q), sorted(q, rows(st.executeQuery(gq))), q);
		return gq;
	}

	/** The bytes that the operators of the class c wrote to temporary files (at least 1 each). */
	static long io(Operator op, Class<?> c) {
		// Each matching operator counts at least 1 byte. A total above 1000 therefore needs bytes
		// actually written, unless there are over 1000 such operators.
		long n = c.isInstance(op) ? Math.max(op.getIOBytes(), 1) : 0;
		for (int i = 0; i < op.numChildren(); i++) {
			n += io(op.getChild(i), c);
		}
		return n;
	}

	@Test
	public void joinsPushSelectionsToEachSource() throws Exception {
		String q = "SELECT P.p_name, L.l_orderkey, L.l_quantity FROM PartDB.Part P, OrderDB.Lineitem L"
				+ " WHERE P.p_partkey = L.l_partkey AND P.p_size < 10 AND L.l_quantity > 40";
		check("SELECT N.n_name, S.s_name, O.o_orderkey FROM OrderDB.Nation N, PartDB.Supplier S, OrderDB.Orders O"
				+ " WHERE N.n_nationkey = S.s_nationkey AND O.o_custkey = S.s_suppkey * 10 AND O.o_orderkey + N.n_regionkey > 50",
				"SELECT N.n_name, S.s_name FROM OrderDB.Nation N JOIN PartDB.Supplier S ON N.n_nationkey = S.s_nationkey AND S.s_suppkey > 4",
				// numbers of different types are matched by value, fraction and all
				"SELECT R.r_name, L.l_orderkey, L.l_linenumber FROM PartDB.Region R, OrderDB.Lineitem L WHERE R.r_regionkey = L.l_discount",
				"SELECT R.r_name, L.l_orderkey, L.l_linenumber FROM PartDB.Region R, OrderDB.Lineitem L WHERE CAST(R.r_regionkey AS DOUBLE) = L.l_tax",
				"SELECT R.r_name, L.l_orderkey, L.l_linenumber FROM PartDB.Region R, OrderDB.Lineitem L WHERE CAST(R.r_regionkey AS DECIMAL(15,2)) = L.l_tax");
		GlobalQuery gq = run(con, ref, q);
		// The two local queries are concatenated so the check does not depend on their order.
		String sql = gq.getLocalQueries().get(0).getSQLQueryString() + gq.getLocalQueries().get(1).getSQLQueryString();
		// The selections must reach the sources inside the local SQL, where the columns appear
		// quoted and in upper case.
		assertTrue(sql.contains("\"P_SIZE\" < 10") && sql.contains("\"L_QUANTITY\" > 40"), sql);
	}

	@Test
	public void outerJoins() throws Exception {
		check("SELECT N.n_name, S.s_name FROM OrderDB.Nation N LEFT OUTER JOIN PartDB.Supplier S ON N.n_nationkey = S.s_nationkey",
				"SELECT N.n_name FROM OrderDB.Nation N LEFT OUTER JOIN PartDB.Supplier S ON N.n_nationkey = S.s_nationkey WHERE S.s_name IS NULL",
				"SELECT N.n_name, S.s_name FROM PartDB.Supplier S RIGHT OUTER JOIN OrderDB.Nation N ON N.n_nationkey = S.s_nationkey + 1",
				"SELECT N.n_name, S.s_name FROM OrderDB.Nation N FULL OUTER JOIN PartDB.Supplier S ON N.n_nationkey < S.s_suppkey - 7");
	}

	@Test
	public void groupingAndAggregates() throws Exception {
		check("SELECT R.r_name, COUNT(*), COUNT(DISTINCT N.n_regionkey), SUM(N.n_nationkey), MIN(N.n_name), MAX(N.n_nationkey)"
				+ " FROM OrderDB.Nation N, PartDB.Region R WHERE N.n_regionkey = R.r_regionkey GROUP BY R.r_name HAVING SUM(N.n_nationkey) > 50",
				"SELECT COUNT(*), SUM(L.l_quantity) FROM OrderDB.Lineitem L, PartDB.Part P WHERE L.l_partkey = P.p_partkey AND P.p_size > 100",
				"SELECT L.l_returnflag, AVG(L.l_quantity), SUM(L.l_quantity) / COUNT(L.l_quantity) FROM OrderDB.Lineitem L GROUP BY L.l_returnflag");
		// the average of integers is not truncated
		try (Statement st = con.createStatement()) {
			assertEquals(List.of("8.5|"), rows(st.executeQuery("SELECT AVG(S.s_suppkey) FROM PartDB.Supplier S WHERE S.s_suppkey > 6")));
		}
	}

	@Test
	public void orderByLimitAndMaxRows() throws Exception {
		String q = "SELECT P.p_name, L.l_orderkey, L.l_linenumber FROM PartDB.Part P, OrderDB.Lineitem L WHERE P.p_partkey = L.l_partkey"
				+ " ORDER BY P.p_retailprice DESC, L.l_orderkey, L.l_linenumber";
		check(q, q + " LIMIT 5 OFFSET 10");
		try (Statement st = con.createStatement()) {
			// With at most 4 rows, the result must be the first 4 rows of the reference's ordered
			// result.
			st.setMaxRows(4);
			assertEquals(expected(ref, q).subList(0, 4), rows(st.executeQuery(q)));
			// a name holding the letters LIMIT is no LIMIT clause, so the rows asked for are given
			String named = q.replace("P.p_name,", "P.p_name AS name_limit,");
			// Offset 10 and count 4 give rows 10 to 13 of the ordered result, hence subList(10,
			// 14).
			assertEquals(expected(ref, named).subList(10, 14), rows(((UnityStatement) st).executeQuery(named, 10, 4)));
		}
	}

	@Test
	public void expressions() throws Exception {
		check("SELECT N.n_nationkey+5 AS MyAttrName, S.s_suppkey * 2 - N.n_nationkey, -S.s_acctbal, N.n_name || S.s_name"
				+ " FROM OrderDB.Nation N, PartDB.Supplier S WHERE N.n_nationkey = S.s_nationkey",
				"SELECT N.n_name, CASE WHEN S.s_acctbal > 1000 THEN 'rich' WHEN S.s_acctbal IS NULL THEN 'none' ELSE 'poor' END,"
						+ " CAST(S.s_suppkey AS VARCHAR(5)) FROM OrderDB.Nation N LEFT OUTER JOIN PartDB.Supplier S ON N.n_nationkey = S.s_nationkey"
						+ " WHERE N.n_name LIKE '%A%' AND N.n_nationkey BETWEEN 2 AND 20 AND (S.s_suppkey IN (1, 3, 5) OR S.s_suppkey IS NULL)");
	}

	@Test
	public void setOperations() throws Exception {
		check("SELECT n_nationkey FROM OrderDB.Nation UNION SELECT s_nationkey FROM PartDB.Supplier",
				"SELECT n_regionkey FROM OrderDB.Nation UNION ALL SELECT s_nationkey FROM PartDB.Supplier",
				"SELECT n_nationkey FROM OrderDB.Nation INTERSECT SELECT s_nationkey FROM PartDB.Supplier",
				"SELECT n_regionkey FROM OrderDB.Nation EXCEPT ALL SELECT r_regionkey FROM PartDB.Region WHERE r_regionkey > 2",
				"SELECT n_regionkey FROM OrderDB.Nation EXCEPT SELECT r_regionkey FROM PartDB.Region WHERE r_regionkey > 2");
	}

	@Test
	public void subqueries() throws Exception {
		check("SELECT n_name FROM OrderDB.Nation WHERE n_nationkey IN (SELECT s_nationkey FROM PartDB.Supplier)",
				"SELECT n_name FROM OrderDB.Nation N WHERE NOT EXISTS (SELECT * FROM PartDB.Supplier S WHERE S.s_nationkey = N.n_nationkey)",
				"SELECT n_name, (SELECT MAX(s_acctbal) FROM PartDB.Supplier) FROM OrderDB.Nation WHERE n_nationkey > ALL (SELECT r_regionkey FROM PartDB.Region)",
				"SELECT T.k, T.nm FROM (SELECT N.n_nationkey AS k, S.s_name AS nm FROM OrderDB.Nation N, PartDB.Supplier S"
						+ " WHERE N.n_nationkey = S.s_nationkey) T WHERE T.k > 3");
	}

	@Test
	public void largeJoinAndSortSpillToDisk() throws Exception {
		String src = sources("big", 50);
		// Buffers of 1000 are far below 30447 line items, so the hash join and the sort must write
		// to temporary files.
		Connection u = DriverManager.getConnection("jdbc:unity://" + src + "?join_buffer_size=1000&sort_buffer_size=1000");
		Connection r = DriverManager.getConnection("jdbc:hsqldb:mem:bigo", "SA", "");
		assertTrue(io(run(u, r, "SELECT L.l_orderkey, L.l_linenumber, L.l_shipinstruct, P.p_name FROM OrderDB.Lineitem L LEFT OUTER JOIN"
				+ " PartDB.Part P ON L.l_partkey = P.p_partkey").getExecutionTree(), DynamicHashJoin.class) > 1000);
		assertTrue(io(run(u, r, "SELECT L.l_orderkey, L.l_linenumber, P.p_name FROM PartDB.Part P, OrderDB.Lineitem L WHERE P.p_partkey"
				+ " = L.l_partkey ORDER BY L.l_extendedprice DESC, L.l_orderkey, L.l_linenumber").getExecutionTree(), MergeSort.class) > 1000);
		// distributed joins: the keys of the small side are sent to the other source, as a list or in a table
		String q = "SELECT L.l_orderkey, L.l_linenumber, S.s_name FROM OrderDB.Lineitem L JOIN PartDB.Supplier S ON S.s_suppkey = L.l_suppkey"
				+ " WHERE S.s_nationkey < 10";
		for (int p = 1; p <= 2; p++) {
			String sql = "";
			for (LocalQuery lq : run(DriverManager.getConnection("jdbc:unity://" + src + "?pushdownjoin=" + p), r, q).getLocalQueries()) {
				sql += lq.getSQLQueryString();
			}
			// pushdownjoin=1 must send the keys as a literal list (a digit follows "IN (").
			// pushdownjoin=2 must send them through a UNITY_DJ_ table.
			assertTrue(sql.matches("(?s).*L_SUPPKEY\" IN \\(" + (p == 1 ? "\\d" : "SELECT K FROM UNITY_DJ_") + ".*"), sql);
		}
		// bigo is the OrderDB source, so no UNITY_DJ_ table may remain there after the queries.
		try (ResultSet rs = r.getMetaData().getTables(null, null, "UNITY_DJ%", null)) {
			assertFalse(rs.next());
		}
		// a cancelled statement stops its query
		Statement st = u.createStatement();
		// The cancel comes from another thread after 300 ms, while the non-equi join over all line
		// items is still running. Exceptions from the cancel are swallowed, so a failed cancel
		// shows up as assertThrows failing.
		new Thread(() -> {
			try {
				Thread.sleep(300);
				st.cancel();
			} catch (Exception e) {
			}
		}).start();
		SQLException e = assertThrows(SQLException.class, () -> rows(st.executeQuery(
				"SELECT COUNT(*) FROM OrderDB.Lineitem L, PartDB.Part P WHERE P.p_partkey < L.l_partkey")));
		assertTrue(e.getMessage().contains("cancel"), e.getMessage());
	}

	@Test
	public void errors() throws Exception {
		Statement st = con.createStatement();
		String[][] cases = {
				{"SELECT O.o_orderkey FROM OrderDB.Orders O, PartDB.Supplier S WHERE O.o_orderdate = S.s_suppkey", "Type mismatch in join"},
				{"SELECT CONCAT(N.n_name, S.s_name) FROM OrderDB.Nation N, PartDB.Supplier S WHERE N.n_nationkey = S.s_nationkey",
						"cannot evaluate CONCAT"},
				// a source's error in the thread of its local query reaches the caller
				{"SELECT N.n_name, S.s_name FROM OrderDB.Nation N, PartDB.Supplier S WHERE N.n_nationkey = S.s_nationkey AND S.s_phone = 1",
						"cast"} };
		for (String[] c : cases) {
			// Rows are read inside the lambda because some errors only surface while fetching, not
			// at executeQuery.
			SQLException e = assertThrows(SQLException.class, () -> rows(st.executeQuery(c[0])), c[0]);
			assertTrue(e.getMessage().contains(c[1]), e.getMessage());
		}
	}

	@Test
	public void joinOrderAndConditionsOverSeveralTables() throws Exception {
		// the 10 suppliers are joined with the 25 nations before the 597 line items, the cheaper order
		Operator j = run(con, ref, "SELECT N.n_name, S.s_name, L.l_orderkey FROM PartDB.Supplier S, OrderDB.Nation N, OrderDB.Lineitem L"
				+ " WHERE N.n_nationkey = S.s_nationkey AND S.s_suppkey = L.l_suppkey").getExecutionTree().getChild(0);
		assertTrue(j.getDescription().contains("S_SUPPKEY = L_SUPPKEY"), j.getDescription());
		// in a cycle of four tables, Region and Supplier are joined first, then Nation, then Lineitem
		j = run(con, ref, "SELECT N.n_name, L.l_orderkey, R.r_name, S.s_name FROM OrderDB.Nation N, OrderDB.Lineitem L, PartDB.Region R,"
				+ " PartDB.Supplier S WHERE N.n_nationkey = L.l_suppkey AND L.l_suppkey = S.s_suppkey AND S.s_nationkey = R.r_regionkey"
				+ " AND R.r_regionkey = N.n_regionkey").getExecutionTree().getChild(0).getChild(0).getChild(0);
		assertTrue(j.getDescription().contains("R_REGIONKEY = S_NATIONKEY"), j.getDescription());
		// a condition over three tables, and a join beside an outer join with a derived table, become joins, not selections
		for (String q : new String[] {"SELECT N.n_name, R.r_name, S.s_name, L.l_orderkey FROM OrderDB.Nation N, PartDB.Region R, PartDB.Supplier S,"
				+ " OrderDB.Lineitem L WHERE N.n_regionkey = R.r_regionkey AND S.s_suppkey = L.l_suppkey AND N.n_nationkey = S.s_nationkey"
				+ " AND N.n_nationkey + R.r_regionkey = L.l_partkey",
				"SELECT N.n_name, S.s_name, T.k FROM OrderDB.Nation N LEFT OUTER JOIN (SELECT O.o_custkey AS k FROM OrderDB.Orders O,"
						+ " PartDB.Region R WHERE O.o_custkey = R.r_regionkey) T ON T.k = N.n_nationkey, PartDB.Supplier S WHERE N.n_nationkey = S.s_nationkey"}) {
			// The top operator under the root must be a join, not a selection over a cross
			// product.
			assertTrue(run(con, ref, q).getExecutionTree().getChild(0) instanceof DynamicHashJoin, q);
		}
		// such conditions are kept in every join order, also when no plan joins all the tables, and stay above the outer
		// joins that pad their tables with nulls
		check("SELECT N.n_name, R.r_name, S.s_name, L.l_orderkey FROM OrderDB.Nation N, PartDB.Supplier S, PartDB.Region R, OrderDB.Lineitem L"
				+ " WHERE N.n_regionkey = R.r_regionkey AND S.s_suppkey = L.l_suppkey AND N.n_nationkey = S.s_nationkey"
				+ " AND N.n_nationkey + R.r_regionkey = L.l_partkey",
				"SELECT N.n_name, S.s_name, P.p_name, L.l_orderkey, R.r_name FROM OrderDB.Nation N JOIN PartDB.Supplier S ON N.n_nationkey = S.s_nationkey,"
						+ " PartDB.Part P, OrderDB.Lineitem L, PartDB.Region R WHERE N.n_regionkey = R.r_regionkey AND S.s_suppkey = L.l_suppkey"
						+ " AND L.l_partkey = P.p_partkey AND R.r_regionkey = S.s_nationkey AND P.p_partkey = S.s_suppkey",
				"SELECT S.s_name, L.l_orderkey, P.p_name, O.o_orderkey FROM PartDB.Supplier S RIGHT OUTER JOIN OrderDB.Lineitem L ON S.s_suppkey = L.l_suppkey"
						+ " FULL OUTER JOIN PartDB.Part P ON P.p_partkey = S.s_suppkey, OrderDB.Orders O WHERE L.l_orderkey = O.o_orderkey",
				"SELECT N.n_name, S.s_name, O.o_orderkey FROM OrderDB.Nation N JOIN OrderDB.Orders O ON O.o_custkey = N.n_nationkey"
						+ " RIGHT OUTER JOIN PartDB.Supplier S ON N.n_nationkey = S.s_nationkey WHERE N.n_regionkey + O.o_custkey IS NULL");
	}
}
