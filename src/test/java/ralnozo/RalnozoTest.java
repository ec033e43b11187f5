/*
 * Starts a local Ralnozo server that serves datasets from a data folder and checks an API key,
 * makes this JVM trust it, and opens one connection for every test. The key is passed as the
 * password, and the "tables" property lists the datasets that metadata reports. Tests compare rows
 * in the text form of a list and read EXPLAIN output to see which conditions were sent to the
 * service and which the engine applied to the fetched rows.
 */
package ralnozo;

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

import ralnozo.stub.RalnozoServer;

/** The Ralnozo connector against the stand-in API (datasets as tables, pushdown, fallback). */
public class RalnozoTest {

	static RalnozoServer server;
	static Connection con;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 binds any free port, which `getPort` reports for the URL below.
		server = new RalnozoServer(0, "stubs/ralnozo/stub/data", "key1");
		server.start();
		// Called before `getConnection`, so the connection below is made after it.
		server.trustInThisJvm();
		Properties p = new Properties();
		p.setProperty("password", "key1");
		// Two comma-separated dataset codes, which is why the WORLDBANK pattern later matches
		// exactly two tables.
		p.setProperty("tables", "WORLDBANK/USA_SP_DYN_SMAM_FE, WORLDBANK/POL_SP_DYN_IMRT_IN");
		con = DriverManager.getConnection("jdbc:ralnozo://127.0.0.1:" + server.getPort(), p);
	}

	@AfterAll
	static void stop() throws Exception {
		con.close();
		server.stop();
	}

	/**
	 * Each row becomes its `getString` values joined by commas; tests compare the list's
	 * `toString`, e.g. "[a,b, c,d]".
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
	public void listsTheDatasetsWithTypedColumns() throws Exception {
		ResultSet rs = con.getMetaData().getColumns(null, null, "WORLDBANK/USA%", null);
		assertTrue(rs.next());
		assertEquals("Date", rs.getString("COLUMN_NAME"));
		// The first column of the dataset is typed DATE and the second DOUBLE.
		assertEquals(Types.DATE, rs.getInt("DATA_TYPE"));
		assertTrue(rs.next());
		assertEquals(Types.DOUBLE, rs.getInt("DATA_TYPE"));
		rs = con.getMetaData().getTables(null, null, "WORLDBANK%", null);
		assertTrue(rs.next() && rs.next() && !rs.next());
	}

	@Test
	public void dateRangeOrderAndLimitArePushedDown() throws Exception {
		String sql = "SELECT Date, Settle FROM \"OFDP/FUTURE_BO1\" WHERE Date >= '2015-01-05' AND Date < '2015-01-12' ORDER BY Date DESC LIMIT 3";
		// Descending date order with LIMIT 3 returns the last three dates before the upper bound.
		assertEquals("[2015-01-09,32.8, 2015-01-08,32.5, 2015-01-07,32.2]", rows(sql).toString());
		String plan = String.join(" ", rows("EXPLAIN " + sql));
		// The strict upper bound is sent as an inclusive trim_end one day earlier, and LIMIT 3 as
		// rows=3.
		assertTrue(plan.contains("trim_start=2015-01-05") && plan.contains("trim_end=2015-01-11") && plan.contains("rows=3"), plan);
	}

	@Test
	public void engineAnswersWhatIsNotPushedDown() throws Exception {
		// Two datasets joined on Date are matched by the engine.
		assertEquals("[2014-12-31,27.8,4.6, 2015-12-31,28.0,4.3]", rows("SELECT u.Date, u.Value, p.Value FROM \"WORLDBANK/USA_SP_DYN_SMAM_FE\" u, "
				+ "\"WORLDBANK/POL_SP_DYN_IMRT_IN\" p WHERE u.Date = p.Date AND u.Date > '2014-01-01' ORDER BY u.Date").toString());
		// Each Value is doubled after fetching: 27.8 gives 55.6 and 28.0 gives 56.0.
		assertEquals("[2014-12-31,55.6, 2015-12-31,56.0]", rows("SELECT Date, Value * 2 FROM \"WORLDBANK/USA_SP_DYN_SMAM_FE\" WHERE Date > '2014-01-01' ORDER BY Date").toString());
		assertEquals("[16]", rows("SELECT COUNT(*) FROM \"WORLDBANK/USA_SP_DYN_SMAM_FE\"").toString());
		// Ordering by Value rather than Date is applied to the fetched rows.
		assertEquals("[2015-12-31,28.0, 2014-12-31,27.8]", rows("SELECT Date, Value FROM \"WORLDBANK/USA_SP_DYN_SMAM_FE\" ORDER BY Value DESC LIMIT 2").toString());
	}

	@Test
	public void rowsAreFilteredByWhatTheServiceCannotFilter() throws Exception {
		// Settle > 33 is applied to the fetched rows before OFFSET 1 skips the first match and
		// LIMIT 2 keeps the next two.
		assertEquals("[2015-01-16, 2015-01-19]", rows("SELECT Date FROM \"OFDP/FUTURE_BO1\" WHERE Settle > 33 ORDER BY Date LIMIT 2 OFFSET 1").toString());
	}

	@Test
	public void missingDatasetGivesSQLException() {
		// An unknown dataset code surfaces as SQLException.
		assertThrows(SQLException.class, () -> rows("SELECT * FROM \"WORLDBANK/NO_SUCH_CODE\""));
	}
}
