/*
 * Runs SQL through the Pig connector over tab-separated files written into a JUnit temporary
 * directory. `setUp` writes NATION and REGION together with an XML schema that names the
 * connection URL, then opens one connection that every test shares. Tests run queries through
 * `rows` and compare the text of each row, sorting first where row order is not fixed. A
 * PigResultSet marks a query run as a Pig job; other result types come from the engine. One test
 * joins through a unity connection with join pushdown, and the last one reads a job output folder
 * directly with HadoopScan.
 */
package pig;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pig.jdbc.PigResultSet;
import pig.jdbc.PigStatement;
import unity.TestSources;
import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.operators.HadoopScan;

/**
 * SQL over tab-separated files through the Pig connector. Pig runs on Hadoop's local job
 * runner; hdfs://hadoop.example is kept on the local disk by the stand-in hdfs.LocalHdfs.
 */
public class PigTest {

	/**
	 * Static so the files written once in `BeforeAll` stay visible to every test; JUnit removes
	 * the directory afterwards.
	 */
	@TempDir
	static Path dir;

	static Connection con;

	@BeforeAll
	static void setUp() throws Exception {
		// Fields are key, name, region key and value; CANADA has an empty value field, which is
		// read as null, and key 5 is absent.
		write("NATION", "0\tALGERIA\t0\t10.5\n1\tARGENTINA\t1\t20.25\n2\tBRAZIL\t1\t30\n3\tCANADA\t1\t\n4\tEGYPT\t4\t50\n6\tFRANCE\t3\t70\n");
		write("REGION", "0\tAFRICA\n1\tAMERICA\n3\tEUROPE\n4\tMIDDLE EAST\n");
		// The URL contains '&' between its parameters, which must be escaped as "&amp;" inside the
		// XML.
		write("PigDB.xml", "<XSPEC><databaseName>PigDB</databaseName><databaseProductName>PigDB</databaseProductName>"
				+ "<urlJDBC>" + url().replace("&", "&amp;") + "</urlJDBC><driverClass>pig.jdbc.PigDriver</driverClass>"
				+ table("NATION", 100000, "N_NATIONKEY", 4, "N_NAME", 12, "N_REGIONKEY", 4, "N_VALUE", 8)
				+ table("REGION", 4, "R_REGIONKEY", 4, "R_NAME", 12) + "</XSPEC>");
		con = DriverManager.getConnection(url());
	}

	@AfterAll
	static void tearDown() throws Exception {
		con.close();
	}

	static String url() {
		// The directory path follows the host directly, and the schema parameter points at the XML
		// file written in `setUp`.
		return "jdbc:pig://hadoop.example" + dir + "?schema=" + dir.resolve("PigDB.xml") + "&validation=flex";
	}

	static void write(String name, String text) throws Exception {
		Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * `fields` alternates name and java.sql.Types code (4 INTEGER, 12 VARCHAR, 8 DOUBLE); the pair
	 * starting at index i gets position i / 2 + 1, so an odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static String table(String name, int tuples, Object... fields) {
		StringBuilder b = new StringBuilder("<TABLE><tableName>" + name + "</tableName><numTuples>" + tuples + "</numTuples>");
		for (int i = 0; i < fields.length; i += 2)
			b.append("<FIELD><fieldName>" + fields[i] + "</fieldName><dataType>" + fields[i + 1]
					+ "</dataType><fieldSize>25</fieldSize><ordinalPosition>" + (i / 2 + 1) + "</ordinalPosition></FIELD>");
		return b + "</TABLE>";
	}

	static List<String> rows(Connection c, String sql) throws SQLException {
		// Both the statement and the result set are closed once the rows are read.
		try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rows(rs);
		}
	}

	static List<String> sorted(List<String> l) {
		// Sorts in place by natural order and returns the same list, so the comparison does not
		// depend on the order rows arrive in.
		l.sort(null);
		return l;
	}

	/** The paths of the files this process holds open. */
	static String openFiles() throws IOException {
		StringBuilder b = new StringBuilder();
		// Reads the Linux /proc/self/fd links; where that directory does not exist, this throws
		// IOException.
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Path.of("/proc/self/fd"))) {
			for (Path fd : fds)
				try {
					// A descriptor that closes or cannot be resolved while the loop runs is
					// skipped.
					b.append(Files.readSymbolicLink(fd)).append('\n');
				} catch (IOException e) {
				}
		}
		return b.toString();
	}

	/** The rows as "a,b" texts. */
	static List<String> rows(ResultSet rs) throws SQLException {
		List<String> l = new ArrayList<String>();
		while (rs.next()) {
			StringBuilder b = new StringBuilder();
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				b.append(i > 1 ? "," : "").append(rs.getObject(i));
			l.add(b.toString());
		}
		return l;
	}

	@Test
	public void whereWithExpressionRunsInPig() throws Exception {
		try (Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("SELECT N_NAME, N_NATIONKEY * 2 + 1 AS K FROM NATION WHERE N_REGIONKEY = 1 AND N_NAME <> 'BRAZIL'")) {
			assertTrue(rs instanceof PigResultSet);
			assertEquals("K", rs.getMetaData().getColumnLabel(2));
			// Integer arithmetic on an INTEGER column keeps the type INTEGER.
			assertEquals(Types.INTEGER, rs.getMetaData().getColumnType(2));
			assertEquals(List.of("ARGENTINA,3", "CANADA,7"), sorted(rows(rs)));
			assertTrue(((PigStatement) st).getOutputPath().startsWith("/tmp/pig_"));
			// the output files are closed once read
			assertFalse(openFiles().contains(((PigStatement) st).getOutputPath() + "/"), openFiles());
		}
		// a query beginning "SELECT 1" runs too; an empty field is read as null in its own column
		assertEquals(List.of("2,null,CANADA"), rows(con, "SELECT 1 + N_REGIONKEY, N_VALUE, N_NAME FROM NATION WHERE N_NATIONKEY = 3"));
	}

	@Test
	public void orderByWithLimit() throws Exception {
		// The top three values are 70, 50 and 30; CANADA's null value is not among them.
		assertEquals(List.of("FRANCE,70.0", "EGYPT,50.0", "BRAZIL,30.0"),
				rows(con, "SELECT N_NAME, N_VALUE FROM NATION ORDER BY N_VALUE DESC LIMIT 3"));
	}

	@Test
	public void groupByCountAndSumKeepsNulls() throws Exception {
		// N_REGIONKEY < 4 drops EGYPT. Region 1 counts three rows, CANADA's null included, while
		// SUM skips that null: 20.25 + 30 = 50.25.
		assertEquals(List.of("0,1,10.5", "1,3,50.25", "3,1,70.0"), sorted(rows(con,
				"SELECT N_REGIONKEY, COUNT(*), SUM(N_VALUE) FROM NATION WHERE N_REGIONKEY < 4 GROUP BY N_REGIONKEY")));
	}

	@Test
	public void joinOfTwoFilesWithLike() throws Exception {
		// NOT LIKE '%AMER_CA' drops the three AMERICA nations, and '%A%' then drops EGYPT, leaving
		// ALGERIA and FRANCE.
		assertEquals(List.of("ALGERIA,AFRICA", "FRANCE,EUROPE"), sorted(rows(con, "SELECT N_NAME, R_NAME FROM NATION N JOIN REGION R"
				+ " ON N.N_REGIONKEY = R.R_REGIONKEY WHERE R_NAME NOT LIKE '%AMER_CA' AND N_NAME LIKE '%A%'")));
	}

	@Test
	public void untranslatedQueryIsAnsweredByTheEngine() throws Exception {
		try (Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("SELECT N_REGIONKEY, COUNT(*) FROM NATION GROUP BY N_REGIONKEY HAVING COUNT(*) > 1")) {
			// HAVING is answered by the engine, not by Pig; only region 1 has more than one
			// nation.
			assertFalse(rs instanceof PigResultSet);
			assertEquals(List.of("1,3"), rows(rs));
		}
		// COUNT(*) counts all six NATION rows.
		assertEquals(List.of("6"), rows(con, "SELECT COUNT(*) FROM NATION"));
	}

	@Test
	public void unknownTableIsAnError() {
		SQLException e = assertThrows(SQLException.class, () -> rows(con, "SELECT X FROM NOSUCH"));
		// The error message names the missing table.
		assertTrue(e.getMessage().contains("NOSUCH"), e.getMessage());
	}

	@Test
	public void pushdownJoinRunsAsPigJob() throws Exception {
		// Adds PigDB to the source list by inserting a DATABASE entry before the closing SOURCES
		// tag.
		Path sources = TestSources.make(dir, "pig");
		write("sources.xml", Files.readString(sources).replace("</SOURCES>", "<DATABASE><XSPEC>PigDB.xml</XSPEC></DATABASE></SOURCES>"));
		// The pushdownjoin parameter makes EXPLAIN report a distributed join through a temp table.
		try (Connection uc = DriverManager.getConnection("jdbc:unity://" + sources + "?pushdownjoin=2")) {
			String sql = "SELECT S.S_NAME, N.N_NAME FROM PartDB.SUPPLIER S JOIN PigDB.NATION N ON S.S_NATIONKEY = N.N_NATIONKEY";
			// Suppliers 1 to 3 have nation keys 1, 3 and 3, so CANADA appears twice.
			assertEquals(List.of("Supplier#1,ARGENTINA", "Supplier#2,CANADA", "Supplier#3,CANADA"), sorted(rows(uc, sql)));
			assertTrue(rows(uc, "EXPLAIN " + sql).toString().contains("DISTRIBUTED JOIN (with temp. table)"));
			// every pair of the condition is matched, not only the first
			assertEquals(List.of("Supplier#1,ARGENTINA"), rows(uc, sql + " AND S.S_SUPPKEY = N.N_REGIONKEY"));
			// nulls of the small table reach the Pig job as empty fields
			TestSources.run("jdbc:hsqldb:mem:pigpart", "INSERT INTO Supplier VALUES (4, NULL, NULL)");
			// Joining supplier key to nation key pairs 1 to 4 with ARGENTINA, BRAZIL, CANADA and
			// EGYPT; supplier 4 keeps its null nation key.
			assertEquals(List.of("1,1,ARGENTINA", "2,3,BRAZIL", "3,3,CANADA", "4,null,EGYPT"), sorted(rows(uc,
					"SELECT S.S_SUPPKEY, S.S_NATIONKEY, N.N_NAME FROM PartDB.SUPPLIER S JOIN PigDB.NATION N ON S.S_SUPPKEY = N.N_NATIONKEY")));
		}
	}

	@Test
	public void hadoopScanSkipsSuccessMarkerAndFolders() throws Exception {
		// Two part files at the top level, an empty _SUCCESS marker and a part file inside a
		// subfolder; only the first two are expected to be read.
		Files.createDirectories(dir.resolve("out/sub"));
		write("out/part-0", "1\ta\n");
		write("out/part-1", "2\t\n");
		write("out/_SUCCESS", "");
		write("out/sub/part-2", "3\tc\n");
		Relation r = new Relation(new Attribute[] { new Attribute("K", Types.INTEGER, 4), new Attribute("V", Types.VARCHAR, 9) });
		HadoopScan scan = new HadoopScan(dir.resolve("out").toString(), r);
		// `init` comes before the first `next`.
		scan.init();
		List<String> l = new ArrayList<String>();
		// One Tuple is reused, and `next` refills it until it returns false, so each row is copied
		// out before the following call.
		for (Tuple t = new Tuple(r); scan.next(t);)
			l.add(t.getObject(0) + "," + t.getObject(1));
		scan.close();
		// The empty second field of part-1 reads as null; the _SUCCESS marker and the file in sub
		// add no rows.
		assertEquals(List.of("1,a", "2,null"), sorted(l));
	}
}
