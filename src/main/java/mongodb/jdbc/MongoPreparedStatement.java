/*
 * Emulates parameter binding for the MongoDB connector. Setter calls store values by 1-based index
 * in params. At each execution, bind copies the SQL text and replaces every '?' outside single or
 * double quotes with its value's literal, before the text goes to the inherited string-based
 * execute methods. Values stay set across executions until clearParameters, and stream, binary,
 * LOB, array and similar setters throw.
 */
package mongodb.jdbc;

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
import java.util.Calendar;
import java.util.HashMap;

import unity.engine.IServerConnection;

/**
 * Prepared query of the MongoDB connector. At execution each '?' outside quotes is replaced by
 * the SQL literal of its value, and the text runs as a MongoStatement query.
 */
public class MongoPreparedStatement extends MongoStatement implements PreparedStatement {
    private String sql;
    /**
     * Keys are the 1-based parameter positions; a key mapped to null stands for SQL NULL, while a
     * missing key means the parameter was never set.
     */
    private HashMap<Integer, Object> params = new HashMap<Integer, Object>();

    public MongoPreparedStatement(MongoConnection conn, IServerConnection sc, int resultSetType, int resultSetConcurrency, String sql) {
        super(conn, sc, resultSetType, resultSetConcurrency);
        this.sql = sql;
    }

    /**
     * The statement text with the parameter values as literals.
     */
    private String bind() throws SQLException {
        StringBuilder buf = new StringBuilder(sql.length() + 16);
        // quote holds the open quote character, or 0 outside quotes; a doubled quote such as
        // 'it''s' closes and reopens at once, so the state stays right.
        char quote = 0;
        // k counts the placeholders met so far, so in a = '?' AND b = ? only the second '?' is
        // parameter 1.
        int k = 0;
        for (char c : sql.toCharArray()) {
            if (quote != 0) {
                if (c == quote)
                    quote = 0;
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '?') {
                // Pre-increment makes the first placeholder look up key 1.
                if (!params.containsKey(++k))
                    throw new SQLException("No value set for parameter " + k);
                Object v = params.get(k);
                // Numbers and booleans go in bare (5, true), null as NULL, and anything else as a
                // quoted toString with its quotes doubled: O'Brien gives 'O''Brien'.
                buf.append(v == null ? "NULL" : v instanceof Number || v instanceof Boolean ? v.toString()
                        : "'" + v.toString().replace("'", "''") + "'");
                // Skipping the append keeps the '?' itself out of the text.
                continue;
            }
            buf.append(c);
        }
        return buf.toString();
    }

    /**
     * A later call for the same index replaces the earlier value; indexes beyond the placeholder
     * count are stored but never read.
     */
    private void set(int index, Object x) {
        params.put(index, x);
    }

    /**
     * bind runs on every execution, so it sees the values current at that moment.
     */
    public ResultSet executeQuery() throws SQLException { return executeQuery(bind()); }
    public boolean execute() throws SQLException { return execute(bind()); }
    /**
     * Updates are rejected, matching the read-only connection.
     */
    public int executeUpdate() throws SQLException { throw notSupported(); }
    public void clearParameters() { params.clear(); }
    /**
     * No column metadata is offered before the query runs.
     */
    public ResultSetMetaData getMetaData() { return null; }
    public ParameterMetaData getParameterMetaData() throws SQLException { throw notSupported(); }
    public void addBatch() throws SQLException { throw notSupported(); }

    /**
     * The SQL type is ignored; the stored null is written as NULL.
     */
    public void setNull(int i, int sqlType) { set(i, null); }
    public void setNull(int i, int sqlType, String typeName) { set(i, null); }
    public void setBoolean(int i, boolean x) { set(i, x); }
    public void setByte(int i, byte x) { set(i, x); }
    public void setShort(int i, short x) { set(i, x); }
    public void setInt(int i, int x) { set(i, x); }
    public void setLong(int i, long x) { set(i, x); }
    public void setFloat(int i, float x) { set(i, x); }
    public void setDouble(int i, double x) { set(i, x); }
    public void setBigDecimal(int i, BigDecimal x) { set(i, x); }
    public void setString(int i, String x) { set(i, x); }
    public void setNString(int i, String x) { set(i, x); }
    public void setDate(int i, Date x) { set(i, x); }
    /**
     * The Calendar is ignored; the date is written as its quoted toString.
     */
    public void setDate(int i, Date x, Calendar cal) { set(i, x); }
    public void setTime(int i, Time x) { set(i, x); }
    public void setTime(int i, Time x, Calendar cal) { set(i, x); }
    public void setTimestamp(int i, Timestamp x) { set(i, x); }
    public void setTimestamp(int i, Timestamp x, Calendar cal) { set(i, x); }
    public void setObject(int i, Object x) { set(i, x); }
    /**
     * The target type and scale are not used; the value's own class picks its literal form in
     * bind.
     */
    public void setObject(int i, Object x, int targetSqlType) { set(i, x); }
    public void setObject(int i, Object x, int targetSqlType, int scaleOrLength) { set(i, x); }

    /**
     * Binary, stream, LOB and other object setters are rejected, so such values cannot be bound.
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
