/*
 * Implements a prepared statement that keeps each bound value until execution and parses the whole
 * statement again on every run. The constructor parses once, only to learn how many '?' there are,
 * and the setters record values through set, which checks each index against that parse.
 * executeQuery and executeUpdate each parse a fresh command and have bind check that every
 * parameter has a value and push the values into it. They then run the command through the
 * Optimizer or the Evaluator, keeping results or updateCount for getResultSet and getUpdateCount.
 */
package unity.jdbc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;

import unity.annotation.GlobalSchema;
import unity.engine.Attribute;
import unity.parser.GlobalParser;
import unity.query.Evaluator;
import unity.query.GQFieldRef;
import unity.query.GlobalCommand;
import unity.query.GlobalQuery;
import unity.query.GlobalUpdate;
import unity.query.LQNode;
import unity.query.Optimizer;
import unity.util.StringFunc;

/**
 * A prepared statement of the Unity driver. The parameter values are kept until execution; then
 * the SQL is parsed and each '?' gets its value, which the query writes as an SQL literal. A stream or blob value is put
 * into the SQL as the literal '!!BLOB!!' and bound as a JDBC parameter when the update runs on its
 * source (see Evaluator).
 */
public class UnityPreparedStatement extends UnityStatement implements PreparedStatement {

    /**
     * The value bound to one parameter, with its java.sql.Types type and, for a stream, its length
     * (0 when not given).
     */
    public static class Parameter {
        private int type;
        private Object objValue;
        private long length;

        public Parameter(int type, Object objValue, long length) {
            this.type = type;
            this.objValue = objValue;
            this.length = length;
        }

        public int getType() { return type; }
        public Object getObjValue() { return objValue; }
        public long getLength() { return length; }
    }

    /**
     * The value that stands for a stream parameter in the SQL; the query node writes it as the
     * literal '!!BLOB!!', which Evaluator replaces by a JDBC parameter.
     */
    private static final String BLOB_MARK = "!!BLOB!!";

    private String sql;
    /**
     * Parameter values by position (index 0 is parameter 1); null when not set.
     */
    private ArrayList<Parameter> params = new ArrayList<Parameter>();
    /**
     * The result set of the last executeQuery; it is closed before the next query and on close,
     * and set to null by an update.
     */
    private ResultSet results;
    /**
     * Stays -1 until an update runs and is reset to -1 by each query; otherwise it holds the count
     * from the last update.
     */
    private int updateCount = -1;
    /**
     * The statement as parsed when prepared, which tells the parameters there are, and their
     * number.
     */
    private GlobalCommand prepared;
    /**
     * Number of '?' in the statement, counted by the constructor; bind requires positions 1 to
     * count all to have a value.
     */
    private int count;

    public UnityPreparedStatement(UnityConnection connection, String sql, int resultSetType, int resultSetConcurrency, GlobalSchema gs,
                                  long sortBufferSize, long joinBufferSize) throws SQLException {
        super(connection, resultSetType, resultSetConcurrency, gs, sortBufferSize, joinBufferSize);
        // sql must be stored before parse is called, since parse and isQuery both read it.
        this.sql = sql;
        prepared = parse();
        // Counts the parameters by asking for them until getParameter throws: with two '?',
        // indexes 1 and 2 succeed, 3 throws, and count drops from 3 to 2; with none, index 1
        // throws and count ends at 0.
        try {
            while (true)
                prepared.getParameter(++count);
        } catch (SQLException e) {
            count--;
        }
    }

    /**
     * Parses the statement (a query or an update); each execution parses it anew.
     */
    private GlobalCommand parse() throws SQLException {
        String text = StringFunc.verifyTerminator(sql);
        GlobalParser parser = new GlobalParser(getLocalExecution(), true);
        // The choice of parser rests only on isQuery, so any statement not starting with SELECT is
        // parsed as an update.
        return isQuery() ? parser.parse(text, getSchema()) : parser.parseUpdate(text, getSchema());
    }

    /**
     * Tells whether a stream or blob value is bound to a parameter.
     */
    public boolean isHasBlob() {
        // A null entry is a gap left by set for a position not yet bound, and it is skipped.
        for (Parameter p : params)
            if (p != null && Attribute.isStreamType(p.getType()))
                return true;
        return false;
    }

    /**
     * The bound parameters in position order.
     */
    public ArrayList<Parameter> getParameters() {
        // Gaps are dropped, so an entry's list position equals its parameter number minus one only
        // when no lower position is unset.
        ArrayList<Parameter> list = new ArrayList<Parameter>(params.size());
        for (Parameter p : params)
            if (p != null)
                list.add(p);
        return list;
    }

    private void set(int index, int type, Object value, long length) throws SQLException {
        // The index goes to the prepared parse first; if getParameter throws for it, nothing is
        // stored.
        prepared.getParameter(index);
        // Pads with nulls so that position index-1 exists: on an empty list, set(3, ...) adds
        // three nulls and then replaces the third.
        while (params.size() < index)
            params.add(null);
        params.set(index - 1, new Parameter(type, value, length));
    }

    /**
     * Gives every parameter of the parsed command its value: the Parameter object gets it, and so
     * does the query node that stands for the '?' (which writes it into the SQL as a literal). A
     * stream parameter gets the text !!BLOB!!.
     */
    private void bind(GlobalCommand cmd) throws SQLException {
        // Every position from 1 to count must hold a Parameter; setNull counts as set, because it
        // stores a Parameter whose value is null.
        for (int i = 1; i <= count; i++)
            if (i > params.size() || params.get(i - 1) == null)
                throw new SQLException("No value specified for parameter " + i);
        for (int i = 0; i < params.size(); i++) {
            Parameter p = params.get(i);
            if (p == null)
                continue;
            int index = i + 1;
            int type = p.getType();
            // Stream values never reach the SQL text: the command gets BLOB_MARK in their place,
            // while the stream itself stays in params for getParameters.
            Object value = Attribute.isStreamType(type) ? BLOB_MARK : p.getObjValue();
            if (value == null)
                cmd.setParameterNull(index, type);
            else
                cmd.setParameter(index, value, type);

            // Besides the command's own parameter record, the query node behind the '?' is updated
            // so the literal written into the SQL carries the value; a parameter with no such node
            // is set only on the command.
            GQFieldRef fref = cmd.getParameter(index).getFieldRef();
            if (fref == null || !(fref.getReference() instanceof LQNode))
                continue;
            // A null value clears the node's content. In a query, a type accepted by
            // Attribute.isNumberType is kept and anything else is passed as VARCHAR. In an update,
            // only INTEGER, BIGINT, FLOAT and DOUBLE are kept, so a value from setFloat (stored as
            // REAL) or setBigDecimal (DECIMAL) reaches an update as VARCHAR.
            if (value == null) {
                ((LQNode) fref.getReference()).setContent(null);
            } else if (cmd instanceof GlobalQuery) {
                // Number types are parsed from the value's text; anything else is kept as text.
                int t = Attribute.isNumberType(type) ? type : Types.VARCHAR;
                ((GlobalQuery) cmd).setParameter(index, t, value);
            } else if (cmd instanceof GlobalUpdate) {
                // Only these number types are parsed; other values are kept as they are.
                boolean parsed = type == Types.INTEGER || type == Types.BIGINT || type == Types.FLOAT || type == Types.DOUBLE;
                ((GlobalUpdate) cmd).setParameter(index, parsed ? type : Types.VARCHAR, value);
            }
        }
    }

    private boolean isQuery() {
        // Only a leading SELECT, ignoring case and surrounding whitespace, counts as a query; text
        // starting with anything else, such as WITH or an opening parenthesis, takes the update
        // path.
        return sql.trim().toLowerCase().startsWith("select");
    }

    public ResultSet executeQuery() throws SQLException {
        if (!isQuery())
            throw new SQLException(UnityDriver.i18n.getString("Statement.ErrorSELECTExecuteQuery") + sql);
        // The previous result set is closed first, so a result set returned by an earlier call can
        // no longer be used.
        if (results != null)
            results.close();
        UnityConnection conn = (UnityConnection) getConnection();
        // A fresh command is parsed on each run because bind writes values into its nodes; the
        // prepared parse is used only to count parameters and to check indexes in set.
        GlobalQuery gq = (GlobalQuery) parse();
        bind(gq);
        gq.setConnection(conn);
        gq.setQueryString(StringFunc.verifyTerminator(sql));
        Optimizer opt = new Optimizer(gq, getLocalExecution(), this);
        // Plans the query with the optimizer and hands the plan to the inherited executeQuery;
        // updateCount of -1 marks that this run produced rows.
        results = executeQuery(opt.optimize());
        updateCount = -1;
        return results;
    }

    public int executeUpdate() throws SQLException {
        if (isQuery())
            throw new SQLException(UnityDriver.i18n.getString("Statement.ErrorSELECTExecuteUpdate") + sql);
        UnityConnection conn = (UnityConnection) getConnection();
        GlobalUpdate gu = (GlobalUpdate) parse();
        gu.setStatement(StringFunc.verifyTerminator(sql));
        bind(gu);
        // The target table is marked invalid on the connection before the update runs, so it stays
        // marked even if the Evaluator then throws.
        conn.addInvalidTable(gu.getTable());
        results = null;
        // The Evaluator receives this statement, through which getParameters and isHasBlob are
        // open to it.
        updateCount = new Evaluator(gu).executeUpdate(conn, this);
        return updateCount;
    }

    public boolean execute() throws SQLException {
        // Returns true for a query and false for an update, as JDBC's execute requires; the
        // outcome is then read with getResultSet or getUpdateCount.
        if (isQuery()) {
            executeQuery();
            return true;
        }
        executeUpdate();
        return false;
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        return results;
    }

    @Override
    public int getUpdateCount() throws SQLException {
        return updateCount;
    }

    @Override
    public void close() throws SQLException {
        if (results != null)
            results.close();
        results = null;
        super.close();
    }

    public void clearParameters() throws SQLException {
        // Only the values are dropped; count stays, so the next execution fails in bind until
        // every parameter is set again.
        params.clear();
    }

    /**
     * Not known before execution, so null.
     */
    public ResultSetMetaData getMetaData() throws SQLException {
        return null;
    }

    public ParameterMetaData getParameterMetaData() throws SQLException {
        throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
    }

    public void addBatch() throws SQLException {
        throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported"));
    }

    /* Values. */

    public void setNull(int i, int sqlType) throws SQLException { set(i, sqlType, null, 0); }
    /**
     * typeName is ignored, and the value is stored as by setNull with the type alone.
     */
    public void setNull(int i, int sqlType, String typeName) throws SQLException { set(i, sqlType, null, 0); }
    public void setBoolean(int i, boolean x) throws SQLException { set(i, Types.BOOLEAN, x, 0); }
    public void setByte(int i, byte x) throws SQLException { set(i, Types.TINYINT, x, 0); }
    public void setShort(int i, short x) throws SQLException { set(i, Types.SMALLINT, x, 0); }
    public void setInt(int i, int x) throws SQLException { set(i, Types.INTEGER, x, 0); }
    public void setLong(int i, long x) throws SQLException { set(i, Types.BIGINT, x, 0); }
    /**
     * A float is stored as REAL, not FLOAT, which bind turns into VARCHAR when the command is an
     * update.
     */
    public void setFloat(int i, float x) throws SQLException { set(i, Types.REAL, x, 0); }
    public void setDouble(int i, double x) throws SQLException { set(i, Types.DOUBLE, x, 0); }
    public void setBigDecimal(int i, BigDecimal x) throws SQLException { set(i, Types.DECIMAL, x, 0); }
    public void setString(int i, String x) throws SQLException { set(i, Types.VARCHAR, x, 0); }
    public void setNString(int i, String x) throws SQLException { set(i, Types.VARCHAR, x, 0); }
    public void setDate(int i, Date x) throws SQLException { set(i, Types.DATE, x, 0); }
    public void setTime(int i, Time x) throws SQLException { set(i, Types.TIME, x, 0); }
    public void setTimestamp(int i, Timestamp x) throws SQLException { set(i, Types.TIMESTAMP, x, 0); }
    /**
     * The Calendar is ignored, and the value is stored as if none were given.
     */
    public void setDate(int i, Date x, Calendar cal) throws SQLException { setDate(i, x); }
    public void setTime(int i, Time x, Calendar cal) throws SQLException { setTime(i, x); }
    public void setTimestamp(int i, Timestamp x, Calendar cal) throws SQLException { setTimestamp(i, x); }
    /**
     * A URL is stored as its text with type VARCHAR; a null URL becomes a null value.
     */
    public void setURL(int i, URL x) throws SQLException { set(i, Types.VARCHAR, x == null ? null : x.toString(), 0); }

    public void setObject(int i, Object x, int targetSqlType) throws SQLException { set(i, targetSqlType, x, 0); }
    /**
     * scaleOrLength is ignored, and the value is stored under the given target type.
     */
    public void setObject(int i, Object x, int targetSqlType, int scaleOrLength) throws SQLException { set(i, targetSqlType, x, 0); }

    /**
     * Picks a setter from the value's runtime class, so byte arrays, streams, readers, blobs and
     * clobs go through the stream setters below. Anything unmatched, a String included, is stored
     * as it is with VARCHAR, and null is stored with Types.NULL.
     */
    public void setObject(int i, Object x) throws SQLException {
        if (x instanceof byte[]) setBytes(i, (byte[]) x);
        else if (x instanceof InputStream) setBinaryStream(i, (InputStream) x);
        else if (x instanceof Reader) setCharacterStream(i, (Reader) x);
        else if (x instanceof Blob) setBlob(i, (Blob) x);
        else if (x instanceof Clob) setClob(i, (Clob) x);
        else if (x instanceof Integer) setInt(i, (Integer) x);
        else if (x instanceof Long) setLong(i, (Long) x);
        else if (x instanceof Short) setShort(i, (Short) x);
        else if (x instanceof Byte) setByte(i, (Byte) x);
        else if (x instanceof Float) setFloat(i, (Float) x);
        else if (x instanceof Double) setDouble(i, (Double) x);
        else if (x instanceof BigDecimal) setBigDecimal(i, (BigDecimal) x);
        else if (x instanceof Boolean) setBoolean(i, (Boolean) x);
        else if (x instanceof Date) setDate(i, (Date) x);
        else if (x instanceof Time) setTime(i, (Time) x);
        else if (x instanceof Timestamp) setTimestamp(i, (Timestamp) x);
        else set(i, x == null ? Types.NULL : Types.VARCHAR, x, 0);
    }

    /* Streams: bound when the update runs on its source. */

    public void setBytes(int i, byte[] x) throws SQLException {
        // The bytes are wrapped in a stream with their exact length, so they travel as a stream
        // parameter like any other binary value.
        if (x == null) setNull(i, Types.VARBINARY);
        else set(i, Types.VARBINARY, new ByteArrayInputStream(x), x.length);
    }

    public void setBinaryStream(int i, InputStream x) throws SQLException { set(i, Types.VARBINARY, x, 0); }
    public void setBinaryStream(int i, InputStream x, int length) throws SQLException { set(i, Types.VARBINARY, x, length); }
    public void setBinaryStream(int i, InputStream x, long length) throws SQLException { set(i, Types.VARBINARY, x, length); }
    public void setBlob(int i, InputStream x) throws SQLException { set(i, Types.BLOB, x, 0); }
    public void setBlob(int i, InputStream x, long length) throws SQLException { set(i, Types.BLOB, x, length); }

    public void setBlob(int i, Blob x) throws SQLException {
        // A Blob is passed on as its binary stream, together with its own length.
        if (x == null) setNull(i, Types.BLOB);
        else set(i, Types.BLOB, x.getBinaryStream(), x.length());
    }

    public void setCharacterStream(int i, Reader x) throws SQLException { set(i, Types.LONGVARCHAR, x, 0); }
    public void setCharacterStream(int i, Reader x, int length) throws SQLException { set(i, Types.LONGVARCHAR, x, length); }
    public void setCharacterStream(int i, Reader x, long length) throws SQLException { set(i, Types.LONGVARCHAR, x, length); }
    public void setNCharacterStream(int i, Reader x) throws SQLException { set(i, Types.LONGVARCHAR, x, 0); }
    public void setNCharacterStream(int i, Reader x, long length) throws SQLException { set(i, Types.LONGVARCHAR, x, length); }
    public void setClob(int i, Reader x) throws SQLException { set(i, Types.CLOB, x, 0); }
    public void setClob(int i, Reader x, long length) throws SQLException { set(i, Types.CLOB, x, length); }
    public void setNClob(int i, Reader x) throws SQLException { set(i, Types.CLOB, x, 0); }
    public void setNClob(int i, Reader x, long length) throws SQLException { set(i, Types.CLOB, x, length); }

    public void setClob(int i, Clob x) throws SQLException {
        if (x == null) setNull(i, Types.CLOB);
        else set(i, Types.CLOB, x.getCharacterStream(), x.length());
    }

    /**
     * NClob is a Clob, so its character stream and length are taken in the same way.
     */
    public void setNClob(int i, NClob x) throws SQLException { setClob(i, x); }

    public void setAsciiStream(int i, InputStream x) throws SQLException { setAsciiStream(i, x, 0L); }
    public void setAsciiStream(int i, InputStream x, int length) throws SQLException { setAsciiStream(i, x, (long) length); }

    /**
     * ASCII bytes are decoded into a Reader so the value is handled like any other character
     * stream.
     */
    public void setAsciiStream(int i, InputStream x, long length) throws SQLException {
        set(i, Types.LONGVARCHAR, x == null ? null : new InputStreamReader(x, StandardCharsets.US_ASCII), length);
    }

    /**
     * The stream is UTF-16BE at two bytes per character, so the byte length is halved: 10 bytes
     * give a length of 5.
     */
    @Deprecated
    public void setUnicodeStream(int i, InputStream x, int length) throws SQLException {
        set(i, Types.LONGVARCHAR, x == null ? null : new InputStreamReader(x, StandardCharsets.UTF_16BE), length / 2);
    }

    public void setArray(int i, Array x) throws SQLException { throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported")); }
    public void setRef(int i, Ref x) throws SQLException { throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported")); }
    public void setRowId(int i, RowId x) throws SQLException { throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported")); }
    public void setSQLXML(int i, SQLXML x) throws SQLException { throw new SQLFeatureNotSupportedException(UnityDriver.i18n.getString("FeatureNotSupported")); }
}
