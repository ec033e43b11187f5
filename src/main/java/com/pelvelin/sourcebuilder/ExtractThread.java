/*
 * Runs on its own thread: run loads the driver, opens one connection, hands it to extract and
 * closes it whether extract returns or throws. extract first fills the database's connection
 * attributes, then lists the matching tables of each catalog, and sets the total before reading
 * any table, so a progress reader sees a fixed total while the processed count rises. The
 * ExtractStatus is the only state that other threads read while this one runs. A caller should
 * read getDatabase only after isComplete returns true, since complete is written after database.
 */
package com.pelvelin.sourcebuilder;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.TreeMap;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.AnnotatedSourceField;
import unity.annotation.AnnotatedSourceForeignKey;
import unity.annotation.AnnotatedSourceKey;
import unity.annotation.AnnotatedSourceTable;
import unity.annotation.SourceField;
import unity.mapping.DatabaseMapping;

/**
 * Extracts the schema of a database from its JDBC metadata: its tables and views, their fields,
 * primary and foreign keys and, on request, row counts (statsType 1) and also the number of
 * distinct values of each field (statsType 2). The progress goes to an ExtractStatus, which is
 * always marked complete at the end, with the error if one stopped the extraction.
 */
public class ExtractThread extends Thread {

	/**
	 * Receives every message, both counters, the error and the final complete flag.
	 */
	private ExtractStatus status;
	private String driverClass, url, user, password, dbName, schema, tableInclude, tableExclude, catalogInclude;
	/**
	 * 0 reads no statistics, 1 counts rows, and any value above 1 also counts the distinct values
	 * of each field.
	 */
	private int statsType;
	/**
	 * Set only by run: the result of extract, or null after a failure.
	 */
	private AnnotatedSourceDatabase database;

	public ExtractThread(ExtractStatus status, String driverClass, String url, String user, String password, String dbName,
			String schema, String tableInclude, String tableExclude, String catalogInclude, int statsType) {
		this.status = status;
		this.driverClass = driverClass;
		this.url = url;
		this.user = user;
		this.password = password;
		this.dbName = dbName;
		this.schema = schema;
		this.tableInclude = tableInclude;
		this.tableExclude = tableExclude;
		this.catalogInclude = catalogInclude;
		this.statsType = statsType;
	}

	/**
	 * @return the database extracted, or null before the extraction ends or after an error
	 */
	public AnnotatedSourceDatabase getDatabase() {
		return database;
	}

	/**
	 * Any Throwable ends in setError, including a missing driver class, a refused connection or a
	 * bad include pattern. The finally marks completion in every case, so a poller waiting on
	 * isComplete always stops.
	 */
	public void run() {
		try {
			status.addMessage("Connecting to " + url);
			// Loading the class lets DriverManager find the driver; a ClassNotFoundException lands
			// in the catch below.
			Class.forName(driverClass);
			Connection con = DriverManager.getConnection(url, user, password);
			try {
				database = extract(con);
			} finally {
				con.close();
			}
			status.addMessage("Extraction complete.");
		} catch (Throwable e) {
			// If extract succeeded but closing the connection threw, database was already set;
			// clearing it keeps the rule that an error leaves no database.
			database = null;
			status.setError("Extraction failed: " + e);
		} finally {
			status.setComplete(true);
		}
	}

	private AnnotatedSourceDatabase extract(Connection con) throws SQLException {
		DatabaseMetaData md = con.getMetaData();
		AnnotatedSourceDatabase db = new AnnotatedSourceDatabase();
		// With no dbName given, the connection's catalog names the database; the catalog is kept
		// as the system name either way.
		db.setDatabaseName(dbName == null ? con.getCatalog() : dbName);
		db.setSystemDatabaseName(con.getCatalog());
		db.setDatabaseProductName(md.getDatabaseProductName());
		db.setDatabaseProductVersion(md.getDatabaseProductVersion());
		// Computed from db as filled so far, so it sees none of the attributes set after this
		// line.
		db.setDatabaseId(DatabaseMapping.getDatabaseId(db));
		db.setDriverName(md.getDriverName());
		db.setJavaDriverClassName(driverClass);
		db.setURL(url);
		db.setUserId(user);
		db.setPassword(password);
		db.setSchema(schema);
		db.setTableInclude(tableInclude);
		db.setTableExclude(tableExclude);
		db.setCatalogInclude(catalogInclude);
		String quote = md.getIdentifierQuoteString();
		// A driver that gives a null or empty quote string gets a space as the delimiter.
		db.setDelimitChar(quote == null || quote.isEmpty() ? ' ' : quote.charAt(0));
		status.addMessage("Connected to " + md.getDatabaseProductName() + " " + md.getDatabaseProductVersion());

		// catalog, schema, name and remarks of each table to extract
		ArrayList<String[]> names = new ArrayList<String[]>();
		// With no catalogInclude the loop runs once with a null catalog, which JDBC treats as no
		// catalog filter. Otherwise there is one getTables call per comma-separated name, trimmed,
		// so "A, B" reads catalogs A and B.
		for (String cat : catalogInclude == null ? new String[] { null } : catalogInclude.split(",")) {
			ResultSet rs = md.getTables(cat == null ? null : cat.trim(), schema, null, new String[] { "TABLE", "VIEW" });
			try {
				while (rs.next()) {
					String t = rs.getString(3);
					// Both filters are Java regexes matched against the whole name by
					// String.matches, and a null or empty one is skipped. Include
					// "ORDERS|LINEITEM" keeps just those two names, and exclude "SYS.*" drops
					// every name starting with SYS.
					if ((tableInclude == null || tableInclude.isEmpty() || t.matches(tableInclude))
							&& (tableExclude == null || tableExclude.isEmpty() || !t.matches(tableExclude)))
						names.add(new String[] { rs.getString(1), rs.getString(2), t, rs.getString(5) });
				}
			} finally {
				rs.close();
			}
		}
		// Set once, before any table is read, so processed counts up to a known total.
		status.setTotalTables(names.size());
		status.addMessage("Tables to extract: " + names.size());
		for (String[] n : names) {
			// Each entry is catalog, schema, name and remarks, in the order added above.
			AnnotatedSourceTable t = new AnnotatedSourceTable(n[0], n[1], n[2], n[3], new HashMap<String, SourceField>(), null);
			t.setParentDatabase(db);
			// The indexes follow the getColumns layout: 4 is the column name, 5 the SQL type, 6
			// the type name, 7 the size, 11 nullability, 17 the ordinal position and 18
			// IS_NULLABLE.
			ResultSet rs = md.getColumns(n[0], n[1], n[2], null);
			try {
				while (rs.next())
					t.addField(new AnnotatedSourceField(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getInt(5),
							rs.getString(6), rs.getInt(7), rs.getInt(9), rs.getInt(10), rs.getInt(11), rs.getString(12), rs.getString(13),
							rs.getInt(16), rs.getInt(17), rs.getString(18)));
			} finally {
				rs.close();
			}
			// Key columns arrive sorted by column name, so the TreeMap on KEY_SEQ (column 5)
			// restores key order. For example, B with KEY_SEQ 1 and A with KEY_SEQ 2 give the key
			// (B, A).
			TreeMap<Integer, SourceField> pkFields = new TreeMap<Integer, SourceField>();
			String pkName = null;
			rs = md.getPrimaryKeys(n[0], n[1], n[2]);
			try {
				while (rs.next()) {
					pkFields.put(rs.getInt(5), t.getField(rs.getString(4)));
					// Every row of one key carries the same PK_NAME; the last one read is kept.
					pkName = rs.getString(6);
				}
			} finally {
				rs.close();
			}
			// A table with no key columns gets no primary key.
			if (!pkFields.isEmpty()) {
				AnnotatedSourceKey pk = new AnnotatedSourceKey(new ArrayList<SourceField>(pkFields.values()), 1, pkName);
				pk.setTable(t);
				t.setPrimaryKey(pk);
			}
			// Imported keys come one row per column. Rows sharing FK_NAME (column 12) form one
			// key, and the keys keep their first-seen order.
			LinkedHashMap<String, AnnotatedSourceForeignKey> fks = new LinkedHashMap<String, AnnotatedSourceForeignKey>();
			rs = md.getImportedKeys(n[0], n[1], n[2]);
			try {
				while (rs.next()) {
					AnnotatedSourceForeignKey fk = fks.get(rs.getString(12));
					if (fk == null) {
						// The referenced table (column 3) and the update, delete and deferrability
						// rules come only from the first row of each key.
						fk = new AnnotatedSourceForeignKey(t, new ArrayList<SourceField>(), new ArrayList<String>(), rs.getString(12), rs.getString(3));
						fk.setUpdateRule(rs.getInt(10));
						fk.setDeleteRule(rs.getInt(11));
						fk.setDeferrability(rs.getInt(14));
						fks.put(rs.getString(12), fk);
						t.addForeignKey(fk);
					}
					// A field and its referenced column name are appended together, so position i
					// of the fields matches position i of the to-field names.
					fk.addField(t.getField(rs.getString(8)));
					fk.getToFieldNames().add(rs.getString(4));
				}
			} finally {
				rs.close();
			}
			if (statsType > 0) {
				Statement st = con.createStatement();
				try {
					// One statement serves the row count and every distinct count of this table,
					// and it is closed after them.
					String from = " FROM " + t.getSQLTableNameWithSchema();
					t.setNumTuples(count(st, "SELECT COUNT(*)" + from));
					// This runs one query per field, so a table with 16 fields costs 17 queries in
					// all.
					if (statsType > 1)
						for (SourceField f : t.getSourceFieldList())
							f.setNumDistinctValues(count(st, "SELECT COUNT(DISTINCT " + f.getSQLColumnName() + ")" + from));
				} finally {
					st.close();
				}
			}
			db.addTable(t);
			status.incrementProcessedTables();
			// The message uses the row count only when it was computed.
			status.addMessage("Table " + t.getFullName() + ": " + t.getNumFields() + " fields" + (statsType > 0 ? ", " + t.getNumTuples() + " rows" : ""));
		}
		return db;
	}

	/**
	 * Returns the first column of the first row, as a COUNT query gives exactly one row.
	 */
	private static int count(Statement st, String sql) throws SQLException {
		ResultSet rs = st.executeQuery(sql);
		try {
			rs.next();
			return rs.getInt(1);
		} finally {
			rs.close();
		}
	}
}
