/*
 * Runs one parsed SELECT many times with positional values. The constructor parses the SQL once
 * into a GlobalQuery, and the setters record each value with a java.sql.Types code in a 1-based
 * slot list. executeQuery walks the SQL text, binds each recorded value into the GlobalQuery,
 * writes it as a literal into a copy of the text, and hands both to the ServerConnection. Values
 * stay recorded across executions until clearParameters, so a statement can be re-run with only
 * some values changed. Byte, short and float values are widened before storing; calendar, scale
 * and type-name arguments are ignored.
 */
package splunk.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;

import splunk.conn.ServerConnection;

import unity.generic.jdbc.ConnectionImpl;
import unity.query.GlobalQuery;
import unity.util.StringFunc;

/**
 * Prepared SELECT of the Splunk connector. The query is parsed when prepared; each execution binds
 * the '?' values and runs it (the values are written into the SQL for the Unity fallback).
 * Streams, blobs and the other object types are not supported.
 */
public class SplunkPreparedStatement extends SplunkStatement implements PreparedStatement
{
	/**
	 * SQL text as prepared; executeQuery rescans it on every run to find the markers.
	 */
	private String sql;
	/**
	 * Built once in the constructor and reused; each execution overwrites its parameters.
	 */
	private GlobalQuery gq;
	/**
	 * Slot i-1 holds {value, Types code} for marker i, or null where no setter has been called for
	 * that index yet.
	 */
	private ArrayList<Object[]> params = new ArrayList<Object[]>();

	public SplunkPreparedStatement(ConnectionImpl conn, ServerConnection sc, String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		super(conn, sc, resultSetType, resultSetConcurrency);
		this.sql = sql;
		gq = sc.parseQuery(sql);
	}

	/**
	 * Grows the list with null slots so indexes can be set in any order. For example, setInt(3,
	 * ...) on an empty list adds three nulls and then fills slot 2, leaving markers 1 and 2 unset
	 * until their own setters run. Indexes below 1 throw; an index beyond the markers in the SQL
	 * is stored but never read.
	 */
	private void set(int index, Object value, int type) throws SQLException
	{
		if (index < 1)
			throw new SQLException("Invalid parameter index specified: " + index);
		while (params.size() < index)
			params.add(null);
		params.set(index - 1, new Object[] { value, type });
	}

	public ResultSet executeQuery() throws SQLException
	{
		checkOpen();
		StringBuilder full = new StringBuilder();
		boolean quoted = false;
		// Scans character by character; p counts the markers already bound, so the k-th unquoted
		// '?' takes slot k-1.
		for (int i = 0, p = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			// Each single quote flips the flag, so a doubled '' inside a literal flips twice and
			// leaves the state unchanged; a '?' between single quotes is copied as text.
			quoted ^= c == '\'';
			if (c != '?' || quoted) {
				full.append(c);
				continue;
			}
			// A marker with no slot, or with a slot still null, has no value. This differs from a
			// bound SQL NULL, which is a non-null slot whose value is null.
			Object[] v = p < params.size() ? params.get(p) : null;
			if (v == null)
				throw new SQLException("No value given for parameter " + (p + 1));
			// Incremented before binding so the GlobalQuery receives the 1-based index: the first
			// marker binds as 1.
			p++;
			// A null value is bound by type alone, keeping the type given to setNull.
			if (v[0] == null)
				gq.setParameterNull(p, (Integer) v[1]);
			else
				gq.setParameter(p, v[0], (Integer) v[1]);
			// The literal replaces the '?' in the text copy. In SELECT * FROM t WHERE a = ? AND b
			// = 'x?', only the first '?' is replaced.
			full.append(StringFunc.formatSQLValue(v[0]));
		}
		// Both the bound GlobalQuery and the fully written text are passed on; the result is kept
		// in results, which getMetaData reads.
		results = ((ServerConnection) serverConnection).executePreparedQuery(gq, resultSetType, this, full.toString());
		return results;
	}

	public boolean execute() throws SQLException
	{
		// Always reports a result set, since only queries run here.
		executeQuery();
		return true;
	}

	public int executeUpdate() throws SQLException { throw notSupported(); }
	public void clearParameters() { params.clear(); }
	public void addBatch() throws SQLException { throw notSupported(); }
	/**
	 * Returns null until the first execution, as the metadata comes from the last result set
	 * rather than from the parse.
	 */
	public ResultSetMetaData getMetaData() throws SQLException { return results == null ? null : results.getMetaData(); }
	public ParameterMetaData getParameterMetaData() throws SQLException { throw notSupported(); }

	public void setNull(int i, int sqlType) throws SQLException { set(i, null, sqlType); }
	/**
	 * The type name is dropped; only the Types code is kept.
	 */
	public void setNull(int i, int sqlType, String typeName) throws SQLException { set(i, null, sqlType); }
	public void setBoolean(int i, boolean x) throws SQLException { set(i, x, Types.BOOLEAN); }
	/**
	 * Byte and short are widened to int and tagged INTEGER, so the GlobalQuery only sees int for
	 * these.
	 */
	public void setByte(int i, byte x) throws SQLException { set(i, (int) x, Types.INTEGER); }
	public void setShort(int i, short x) throws SQLException { set(i, (int) x, Types.INTEGER); }
	public void setInt(int i, int x) throws SQLException { set(i, x, Types.INTEGER); }
	public void setLong(int i, long x) throws SQLException { set(i, x, Types.BIGINT); }
	/**
	 * Float is widened to double and tagged DOUBLE.
	 */
	public void setFloat(int i, float x) throws SQLException { set(i, (double) x, Types.DOUBLE); }
	public void setDouble(int i, double x) throws SQLException { set(i, x, Types.DOUBLE); }
	public void setBigDecimal(int i, BigDecimal x) throws SQLException { set(i, x, Types.DECIMAL); }
	public void setString(int i, String x) throws SQLException { set(i, x, Types.VARCHAR); }
	public void setNString(int i, String x) throws SQLException { set(i, x, Types.VARCHAR); }
	public void setDate(int i, Date x) throws SQLException { set(i, x, Types.DATE); }
	/**
	 * The Calendar is ignored here and in the time and timestamp overloads; the value is stored as
	 * given.
	 */
	public void setDate(int i, Date x, Calendar cal) throws SQLException { set(i, x, Types.DATE); }
	public void setTime(int i, Time x) throws SQLException { set(i, x, Types.TIME); }
	public void setTime(int i, Time x, Calendar cal) throws SQLException { set(i, x, Types.TIME); }
	public void setTimestamp(int i, Timestamp x) throws SQLException { set(i, x, Types.TIMESTAMP); }
	public void setTimestamp(int i, Timestamp x, Calendar cal) throws SQLException { set(i, x, Types.TIMESTAMP); }
	/**
	 * Without a target type, the value is tagged JAVA_OBJECT.
	 */
	public void setObject(int i, Object x) throws SQLException { set(i, x, Types.JAVA_OBJECT); }
	public void setObject(int i, Object x, int sqlType) throws SQLException { set(i, x, sqlType); }
	/**
	 * The scale is ignored.
	 */
	public void setObject(int i, Object x, int sqlType, int scale) throws SQLException { set(i, x, sqlType); }

	/**
	 * Byte arrays, streams, LOBs and the other object types all throw from notSupported without
	 * touching the slots.
	 */
	public void setBytes(int i, byte[] x) throws SQLException { throw notSupported(); }
	public void setAsciiStream(int i, InputStream x, int length) throws SQLException { throw notSupported(); }
	public void setAsciiStream(int i, InputStream x, long length) throws SQLException { throw notSupported(); }
	public void setAsciiStream(int i, InputStream x) throws SQLException { throw notSupported(); }
	@Deprecated
	public void setUnicodeStream(int i, InputStream x, int length) throws SQLException { throw notSupported(); }
	public void setBinaryStream(int i, InputStream x, int length) throws SQLException { throw notSupported(); }
	public void setBinaryStream(int i, InputStream x, long length) throws SQLException { throw notSupported(); }
	public void setBinaryStream(int i, InputStream x) throws SQLException { throw notSupported(); }
	public void setCharacterStream(int i, Reader x, int length) throws SQLException { throw notSupported(); }
	public void setCharacterStream(int i, Reader x, long length) throws SQLException { throw notSupported(); }
	public void setCharacterStream(int i, Reader x) throws SQLException { throw notSupported(); }
	public void setNCharacterStream(int i, Reader x, long length) throws SQLException { throw notSupported(); }
	public void setNCharacterStream(int i, Reader x) throws SQLException { throw notSupported(); }
	public void setRef(int i, Ref x) throws SQLException { throw notSupported(); }
	public void setBlob(int i, Blob x) throws SQLException { throw notSupported(); }
	public void setBlob(int i, InputStream x, long length) throws SQLException { throw notSupported(); }
	public void setBlob(int i, InputStream x) throws SQLException { throw notSupported(); }
	public void setClob(int i, Clob x) throws SQLException { throw notSupported(); }
	public void setClob(int i, Reader x, long length) throws SQLException { throw notSupported(); }
	public void setClob(int i, Reader x) throws SQLException { throw notSupported(); }
	public void setNClob(int i, NClob x) throws SQLException { throw notSupported(); }
	public void setNClob(int i, Reader x, long length) throws SQLException { throw notSupported(); }
	public void setNClob(int i, Reader x) throws SQLException { throw notSupported(); }
	public void setArray(int i, Array x) throws SQLException { throw notSupported(); }
	public void setURL(int i, URL x) throws SQLException { throw notSupported(); }
	public void setRowId(int i, RowId x) throws SQLException { throw notSupported(); }
	public void setSQLXML(int i, SQLXML x) throws SQLException { throw notSupported(); }
}
