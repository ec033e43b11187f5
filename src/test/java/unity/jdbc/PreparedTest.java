/*
 * Tests PreparedStatement on one unity connection, opened once in connect() and shared by all
 * tests. It runs over the TestSources databases with prefix j5, plus a Doc table for timestamp,
 * binary and character data. The query test checks that parameters bind by their position in the
 * text and keep their values between runs until replaced. The update test checks that plain
 * values, streams, blobs and clobs reach the source, reading them back through a direct HSQLDB
 * connection. The last test covers the errors for a bad index and an unset parameter.
 */
package unity.jdbc;

import static org.junit.jupiter.api.Assertions.*;
import static unity.jdbc.StatementTest.rows;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unity.TestSources;

/** Prepared statements with ? parameters, for queries and updates (streams and blobs too). */
public class PreparedTest {

	static Connection con;

	@BeforeAll
	static void connect(@TempDir Path dir) throws Exception {
		Path sources = TestSources.make(dir, "j5");
		// Order matters: the Doc table is created and its description spliced into OrderDB.xml
		// before the connection reads the sources.
		TestSources.run("jdbc:hsqldb:mem:j5order", "CREATE TABLE Doc (id INTEGER PRIMARY KEY, ts TIMESTAMP, body BLOB, txt CLOB)");
		Path x = dir.resolve("OrderDB.xml");
		String f = "<FIELD><fieldName>%s</fieldName><dataType>%d</dataType><ordinalPosition>%d</ordinalPosition></FIELD>";
		// The codes 4, 93, 2004 and 2005 are the java.sql.Types values for INTEGER, TIMESTAMP,
		// BLOB and CLOB, matching the CREATE TABLE above.
		Files.writeString(x, Files.readString(x).replace("</XSPEC>", "<TABLE><tableName>DOC</tableName><schemaName>PUBLIC</schemaName>"
				+ String.format(f, "ID", 4, 1) + String.format(f, "TS", 93, 2) + String.format(f, "BODY", 2004, 3)
				+ String.format(f, "TXT", 2005, 4) + "</TABLE></XSPEC>"));
		con = DriverManager.getConnection("jdbc:unity://" + sources);
	}

	@AfterAll
	static void close() throws Exception {
		con.close();
	}

	@Test
	public void queriesTakeParametersInTextOrder() throws Exception {
		PreparedStatement ps = con.prepareStatement("SELECT n_nationkey + ?, n_name FROM Nation WHERE n_nationkey = ? OR n_name = ?");
		ps.setInt(1, 100);
		ps.setLong(2, 1);
		ps.setString(3, "EGYPT");
		// ARGENTINA matches by key (1 + 100 = 101) and EGYPT by name (4 + 100 = 104).
		assertEquals(List.of("101|ARGENTINA", "104|EGYPT"), rows(ps.executeQuery()));
		ps.setShort(2, (short) 2);
		// n_name = NULL is never true, so only key 2 matches: 2 + 100 = 102.
		ps.setNull(3, Types.VARCHAR);
		assertTrue(ps.execute());
		assertEquals(List.of("102|BRAZIL"), rows(ps.getResultSet()));
		ps = con.prepareStatement("SELECT o_orderkey FROM Orders WHERE o_orderdate > ? AND o_totalprice < ? AND o_custkey IN"
				+ " (SELECT s_suppkey FROM Supplier WHERE s_name <> ?)");
		ps.setDate(1, Date.valueOf("1995-06-01"));
		ps.setBigDecimal(2, new BigDecimal("300"));
		ps.setObject(3, "Supplier#9");
		// Order 1 fails the date test; orders 2 (200.00) and 3 (50.25) pass, and their customers 2
		// and 1 are supplier keys because no supplier is named Supplier#9.
		assertEquals(List.of("2", "3"), rows(ps.executeQuery()));
		// Only parameter 2 is replaced and the others are kept: below 150.5 only order 3 remains.
		ps.setDouble(2, 150.5);
		assertEquals(List.of("3"), rows(ps.executeQuery()));
	}

	@Test
	public void updatesWithValuesStreamsAndBlobs() throws Exception {
		PreparedStatement ps = con.prepareStatement("INSERT INTO Orders VALUES (?, ?, ?, ?)");
		ps.setInt(1, 9);
		ps.setNull(2, Types.INTEGER);
		ps.setFloat(3, 12.5f);
		ps.setDate(4, Date.valueOf("2020-01-02"));
		assertEquals(1, ps.executeUpdate());
		// Supplier 1 becomes nation key 1 + 40 = 41 with region 7, which is checked at the end.
		ps = con.prepareStatement("INSERT INTO Nation SELECT s_suppkey + ?, s_name, ? FROM Supplier WHERE s_suppkey = ?");
		ps.setInt(1, 40);
		ps.setInt(2, 7);
		ps.setInt(3, 1);
		assertEquals(1, ps.executeUpdate());
		ps = con.prepareStatement("INSERT INTO Doc (id, ts, body, txt) VALUES (?, ?, ?, ?)");
		ps.setInt(1, 1);
		ps.setTimestamp(2, Timestamp.valueOf("2020-01-02 03:04:05"));
		ps.setBinaryStream(3, new ByteArrayInputStream(new byte[] { 1, 2 }));
		ps.setCharacterStream(4, new StringReader("text"));
		assertEquals(1, ps.executeUpdate());
		ps.setInt(1, 2);
		ps.setNull(2, Types.TIMESTAMP);
		ps.setBytes(3, new byte[] { 3 });
		ps.setClob(4, new StringReader("clob"), 4);
		// An INSERT produces no result set, so execute() returns false and the row count comes
		// from getUpdateCount().
		assertFalse(ps.execute());
		assertEquals(1, ps.getUpdateCount());
		ps = con.prepareStatement("UPDATE Doc SET body = ? WHERE id = ?");
		ps.setBlob(1, new ByteArrayInputStream(new byte[] { 4 }), 1);
		ps.setInt(2, 2);
		assertEquals(1, ps.executeUpdate());
		ps = con.prepareStatement("DELETE FROM Orders WHERE o_totalprice = ?");
		// 12.5f is exact in binary, so the row inserted with setFloat matches this decimal and is
		// deleted.
		ps.setBigDecimal(1, new BigDecimal("12.5"));
		assertEquals(1, ps.executeUpdate());
		assertEquals(List.of("41|Supplier#1|7"), rows(con.createStatement().executeQuery("SELECT * FROM Nation WHERE n_nationkey = 41")));
		// A direct HSQLDB connection checks what reached the source: bytes {1, 2} show as 0102,
		// and row 2's {3} has been replaced by {4}.
		try (Connection h = DriverManager.getConnection("jdbc:hsqldb:mem:j5order", "SA", "")) {
			assertEquals(List.of("1|2020-01-02 03:04:05.000000|0102|text", "2|null|04|clob"), rows(h.createStatement().executeQuery(
					"SELECT id, ts, RAWTOHEX(body), CAST(txt AS VARCHAR(10)) FROM Doc ORDER BY id")));
			assertEquals(List.of("0"), rows(h.createStatement().executeQuery("SELECT COUNT(*) FROM Orders WHERE o_orderkey = 9")));
		}
	}

	@Test
	public void indexOutOfRangeAndUnsetParameters() throws Exception {
		PreparedStatement ps = con.prepareStatement("SELECT n_name FROM Nation WHERE n_nationkey = ?");
		SQLException e = assertThrows(SQLException.class, () -> ps.setInt(2, 1));
		assertEquals("Invalid parameter index specified: 2", e.getMessage());
		ps.setInt(1, 3);
		assertEquals(List.of("CANADA"), rows(ps.executeQuery()));
		// clearParameters drops the value set above, so the next execution must fail.
		ps.clearParameters();
		e = assertThrows(SQLException.class, () -> ps.executeQuery());
		assertEquals("No value specified for parameter 1", e.getMessage());
	}
}
