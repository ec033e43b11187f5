/*
 * Builds the fixture shared by the unity tests. make() creates two in-memory HSQLDB databases
 * through run(), describes each in an XSPEC file assembled by xspec(), table() and field(), and
 * writes a sources file naming both, all in one folder. The prefix keeps the databases of
 * different test classes apart. HSQLDB mem: databases with the same name are shared within the
 * JVM, so without it, updates made by one class would change another's data.
 */
package unity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * Two HSQLDB source databases for the tests (OrderDB: Nation, Orders; PartDB: Part, Supplier),
 * with their schema files and a sources file in a folder.
 */
public class TestSources {

	/** Creates the databases under the given name prefix and writes the files; returns the sources file. */
	public static Path make(Path dir, String prefix) throws Exception {
		// For example, the prefix "j5" gives jdbc:hsqldb:mem:j5order and jdbc:hsqldb:mem:j5part,
		// the URLs tests use to change source data directly.
		String orderUrl = "jdbc:hsqldb:mem:" + prefix + "order", partUrl = "jdbc:hsqldb:mem:" + prefix + "part";
		run(orderUrl, "CREATE TABLE Nation (n_nationkey INTEGER PRIMARY KEY, n_name VARCHAR(25), n_regionkey INTEGER)",
				"CREATE TABLE Orders (o_orderkey INTEGER PRIMARY KEY, o_custkey INTEGER, o_totalprice DECIMAL(12,2), o_orderdate DATE)",
				"INSERT INTO Nation VALUES (0,'ALGERIA',0),(1,'ARGENTINA',1),(2,'BRAZIL',1),(3,'CANADA',1),(4,'EGYPT',4)",
				"INSERT INTO Orders VALUES (1,1,100.50,'1995-01-02'),(2,2,200.00,'1996-03-04'),(3,1,50.25,'1997-05-06')");
		run(partUrl, "CREATE TABLE Part (p_partkey INTEGER PRIMARY KEY, p_name VARCHAR(55), p_size INTEGER)",
				"CREATE TABLE Supplier (s_suppkey INTEGER PRIMARY KEY, s_name VARCHAR(25), s_nationkey INTEGER)",
				"INSERT INTO Part VALUES (1,'bolt',5),(2,'nut',3),(3,'screw',7)",
				"INSERT INTO Supplier VALUES (1,'Supplier#1',1),(2,'Supplier#2',3),(3,'Supplier#3',3)");
		// Names are upper case because HSQLDB stores unquoted identifiers that way; the type
		// numbers are the java.sql.Types codes for the type names beside them.
		write(dir.resolve("OrderDB.xml"), xspec("OrderDB", orderUrl,
				table("NATION", field("N_NATIONKEY", 4, "INTEGER", 1), field("N_NAME", 12, "VARCHAR", 2), field("N_REGIONKEY", 4, "INTEGER", 3)),
				table("ORDERS", field("O_ORDERKEY", 4, "INTEGER", 1), field("O_CUSTKEY", 4, "INTEGER", 2),
						field("O_TOTALPRICE", 3, "DECIMAL", 3), field("O_ORDERDATE", 91, "DATE", 4))));
		write(dir.resolve("PartDB.xml"), xspec("PartDB", partUrl,
				table("PART", field("P_PARTKEY", 4, "INTEGER", 1), field("P_NAME", 12, "VARCHAR", 2), field("P_SIZE", 4, "INTEGER", 3)),
				table("SUPPLIER", field("S_SUPPKEY", 4, "INTEGER", 1), field("S_NAME", 12, "VARCHAR", 2), field("S_NATIONKEY", 4, "INTEGER", 3))));
		Path sources = dir.resolve("sources.xml");
		// The sources file names the XSPEC files by file name only; they are written into the same
		// folder.
		write(sources, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<SOURCES>\n<DATABASE><XSPEC>OrderDB.xml</XSPEC></DATABASE>\n"
				+ "<DATABASE><XSPEC>PartDB.xml</XSPEC></DATABASE>\n</SOURCES>\n");
		return sources;
	}

	/**
	 * Runs the statements in order on one connection as SA with an empty password and closes it
	 * afterwards; the first statement that fails throws, and the rest are skipped.
	 */
	public static void run(String url, String... sql) throws Exception {
		try (Connection c = DriverManager.getConnection(url, "SA", ""); Statement st = c.createStatement()) {
			for (String s : sql)
				st.execute(s);
		}
	}

	static void write(Path p, String text) throws Exception {
		Files.write(p, text.getBytes(StandardCharsets.UTF_8));
	}

	static String xspec(String name, String url, String... tables) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<XSPEC>\n<databaseName>" + name + "</databaseName>\n"
				+ "<databaseProductName>HSQL Database Engine</databaseProductName>\n<urlJDBC>" + url + "</urlJDBC>\n"
				+ "<driverName>HSQL Database Engine Driver</driverName>\n<driverClass>org.hsqldb.jdbc.JDBCDriver</driverClass>\n"
				+ "<userid>SA</userid>\n<delimitId>\"</delimitId>\n" + String.join("", tables) + "</XSPEC>\n";
	}

	/**
	 * The primary key is always the first field. substring(18, ...) skips "<FIELD><fieldName>",
	 * which is 18 characters, so field("N_NATIONKEY", ...) yields N_NATIONKEY. At least one field,
	 * built by field(), is required.
	 */
	static String table(String name, String... fields) {
		return "<TABLE>\n<tableName>" + name + "</tableName>\n<schemaName>PUBLIC</schemaName>\n" + String.join("", fields)
				+ "<PRIMARYKEY><keyName>PK_" + name + "</keyName><keyType>1</keyType><FIELDS><fieldName>"
				+ fields[0].substring(18, fields[0].indexOf("</fieldName>")) + "</fieldName></FIELDS></PRIMARYKEY>\n</TABLE>\n";
	}

	/**
	 * fieldSize is 10 for every field, whatever its type.
	 */
	static String field(String name, int type, String typeName, int pos) {
		return "<FIELD><fieldName>" + name + "</fieldName><dataType>" + type + "</dataType><dataTypeName>" + typeName
				+ "</dataTypeName><fieldSize>10</fieldSize><ordinalPosition>" + pos + "</ordinalPosition></FIELD>\n";
	}
}
