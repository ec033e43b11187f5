package unity.operators;

import java.sql.Connection;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.LinkedHashSet;

import unity.engine.Attribute;
import unity.predicates.JoinPredicate;
import unity.query.GQDatabaseRef;
import unity.query.GlobalQuery;

/**
 * Distributed join for a small input that is too large to be sent as a list of values: the
 * join values of the small input are copied into a table of the large input's database, and
 * the query of the large input keeps only the rows whose join value is in that table. The table
 * is dropped when the join is closed.
 */
public class DistributedJoinSQL extends DistributedJoin {

	private static final long serialVersionUID = 1L;

	/** the connection and the name of the table of join values, once made */
	private Connection con;
	private String table;

	/**
	 * The database argument is not stored. The table goes to the large input's database, found at
	 * 1085.
	 */
	public DistributedJoinSQL(Operator[] in, JoinPredicate p, boolean swap, GlobalQuery gq, GQDatabaseRef database) {
		super(in, p, swap, gq);
	}

	protected String valueList(ResultSetScan rsop, Attribute attr, LinkedHashSet<Object> values) throws SQLException {
		// len is the longest value's text length, at least 1. Values are never null here because
		// nulls were left out of the set.
		int t = attr.getType(), len = 1;
		for (Object v : values) {
			len = Math.max(len, v.toString().length());
		}
		// For example, "ab" and "abcde" give VARCHAR(5). A decimal's negative scale becomes 0.
		String type = (Attribute.isStringType(t) || t == Types.LONGVARCHAR) ? "VARCHAR(" + len + ")"
				: (t == Types.DECIMAL || t == Types.NUMERIC) ? "DECIMAL(31," + Math.max(attr.getScale(), 0) + ")"
				: JDBCType.valueOf(t).getName();
		// A table left by an earlier init of this join is dropped first, so the join holds at most
		// one table.
		dropTable();
		con = gq.getConnection().getConnection(rsop.getQuery().getDatabaseName());
		// The name comes from System.nanoTime() in base 36, in upper case.
		table = "UNITY_DJ_" + Long.toString(System.nanoTime(), 36).toUpperCase();
		Statement st = con.createStatement();
		try {
			st.executeUpdate("CREATE TABLE " + table + " (K " + type + ")");
		} finally {
			st.close();
		}
		PreparedStatement ps = con.prepareStatement("INSERT INTO " + table + " VALUES (?)");
		try {
			for (Object v : values) {
				ps.setObject(1, v);
				ps.addBatch();
			}
			ps.executeBatch();
		} finally {
			ps.close();
		}
		// This text becomes the content of the IN list, so the filter reads the values from the
		// table.
		return "SELECT K FROM " + table;
	}

	public void close() throws SQLException {
		super.close();
		dropTable();
	}

	private void dropTable() throws SQLException {
		if (table != null) {
			Statement st = con.createStatement();
			try {
				st.executeUpdate("DROP TABLE " + table);
			} finally {
				st.close();
			}
			// Cleared only after the DROP succeeds, so a second close does nothing more.
			table = null;
		}
	}

	@Override
	public String getName() {
		return "DISTRIBUTED JOIN (SQL)";
	}
}
