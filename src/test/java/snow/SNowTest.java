/*
 * Starts a local SOAP server with one user and password, makes this JVM trust it, and opens one
 * shared connection after first checking that a wrong password is refused. `props` sets a batch
 * size of 5, so the larger results span several batches. Tests read the schema through metadata,
 * use EXPLAIN to see which conditions and orderings reach the service's encoded query, and check
 * LIMIT and OFFSET, filtering done after fetching, and a two-table join answered by the engine.
 */
package snow;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import snow.stub.SNowServer;

/** The ServiceNow connector against the stand-in SOAP server (schema, pushdown, paging, fallback). */
public class SNowTest {

	static SNowServer server;
	static Connection con;

	@BeforeAll
	static void start() throws Exception {
		// Arguments are the data folder, the user name and its password.
		server = new SNowServer("stubs/snow/stub/data", "admin", "pw1");
		server.start();
		server.trustInThisJvm();
		// before the JVM's HTTP auth cache holds the right password, which a later wrong one would reuse
		Properties wrong = props("wrong");
		wrong.setProperty("threads", "1");
		assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:snow://127.0.0.1", wrong));
		con = DriverManager.getConnection("jdbc:snow://127.0.0.1", props("pw1"));
	}

	@AfterAll
	static void stop() throws Exception {
		con.close();
		server.stop();
	}

	static Properties props(String password) {
		Properties p = new Properties();
		p.setProperty("user", "admin");
		p.setProperty("password", password);
		// Five rows per batch, so the 30 incidents cannot come back in one batch.
		p.setProperty("batchsize", "5");
		return p;
	}

	/**
	 * Each row becomes its `getString` values joined by commas; tests compare the list's
	 * `toString`.
	 */
	static ArrayList<String> rows(String sql) throws SQLException {
		ArrayList<String> out = new ArrayList<String>();
		try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				String row = "";
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					row += (i > 1 ? "," : "") + rs.getString(i);
				out.add(row);
			}
		}
		return out;
	}

	@Test
	public void schemaComesFromTheDictionaryAndWsdl() throws Exception {
		ResultSet rs = con.getMetaData().getColumns(null, null, "incident", "opened_at");
		assertTrue(rs.next());
		// opened_at is reported as TIMESTAMP.
		assertEquals(Types.TIMESTAMP, rs.getInt("DATA_TYPE"));
		rs = con.getMetaData().getTables(null, null, "%", null);
		// Exactly two tables are listed.
		assertTrue(rs.next() && rs.next() && !rs.next());
	}

	@Test
	public void whereAndOrderByArePushedDown() throws Exception {
		String sql = "SELECT number, priority FROM incident WHERE priority <= 2 AND state = 1 ORDER BY number DESC";
		assertEquals("[INC0010019,2, INC0010016,1, INC0010004,2, INC0010001,1]", rows(sql).toString());
		String plan = String.join(" ", rows("EXPLAIN " + sql));
		// Both conditions are joined with '^' into one encoded query, and descending order becomes
		// __order_by_desc.
		assertTrue(plan.contains("state=1^priority<=2") && plan.contains("__order_by_desc=number"), plan);
		assertEquals(9, rows("SELECT number FROM incident WHERE priority = 5 OR short_description = 'Printer jam'").size());
		// The constant column is added to every row, next to the value the service returns.
		assertEquals("[1,INC0010001]", rows("SELECT 1, number FROM incident WHERE number = 'INC0010001'").toString());
	}

	@Test
	public void limitAndOffsetPageInBatches() throws Exception {
		// LIMIT 12 is more than the batch size of 5, so the result crosses batch boundaries.
		ArrayList<String> r = rows("SELECT number FROM incident ORDER BY number LIMIT 12");
		assertEquals(12, r.size());
		r = rows("SELECT number FROM incident ORDER BY number LIMIT 12 OFFSET 7");
		assertEquals(12, r.size());
		// OFFSET 7 skips seven numbers in ascending order, so the first row is the eighth
		// incident.
		assertEquals("INC0010008", r.get(0));
		// Without a limit, all 30 incidents are read.
		assertEquals(30, rows("SELECT * FROM incident").size());
	}

	@Test
	public void rowsAreFilteredByWhatTheServiceCannotFilter() throws Exception {
		// LIKE is applied to the fetched rows before OFFSET 1 skips the first match and LIMIT 2
		// keeps the next two.
		assertEquals("[INC0010012, INC0010022]", rows("SELECT number FROM incident WHERE priority = 3 AND short_description LIKE '%rint%' ORDER BY number LIMIT 2 OFFSET 1").toString());
	}

	@Test
	public void engineJoinsTwoTables() throws Exception {
		// The join on caller_id = sys_id is done by the engine; the user filter keeps four
		// incidents.
		assertEquals("[INC0010001,Abel Tuter, INC0010009,Abel Tuter, INC0010017,Abel Tuter, INC0010025,Abel Tuter]",
				rows("SELECT i.number, u.name FROM incident i, sys_user u WHERE i.caller_id = u.sys_id AND u.user_name = 'abel.tuter' ORDER BY i.number").toString());
	}

}
