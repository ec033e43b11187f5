package mongodb.jdbc;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;

import unity.engine.IServerConnection;
import unity.generic.jdbc.PreparedStatementDefaults;

/**
 * Prepared query of the MongoDB connector. At execution each '?' outside quotes is replaced by
 * the SQL literal of its value, and the text runs as a MongoStatement query.
 */
public class MongoPreparedStatement extends MongoStatement implements PreparedStatementDefaults {
    private String sql;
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
        char quote = 0;
        int k = 0;
        for (char c : sql.toCharArray()) {
            if (quote != 0) {
                if (c == quote)
                    quote = 0;
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '?') {
                if (!params.containsKey(++k))
                    throw new SQLException("No value set for parameter " + k);
                Object v = params.get(k);
                buf.append(v == null ? "NULL" : v instanceof Number || v instanceof Boolean ? v.toString()
                        : "'" + v.toString().replace("'", "''") + "'");
                continue;
            }
            buf.append(c);
        }
        return buf.toString();
    }

    private void set(int index, Object x) {
        params.put(index, x);
    }

    public ResultSet executeQuery() throws SQLException { return executeQuery(bind()); }
    public boolean execute() throws SQLException { return execute(bind()); }
    public void clearParameters() { params.clear(); }
    public ResultSetMetaData getMetaData() { return null; }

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
    public void setDate(int i, Date x, Calendar cal) { set(i, x); }
    public void setTime(int i, Time x) { set(i, x); }
    public void setTime(int i, Time x, Calendar cal) { set(i, x); }
    public void setTimestamp(int i, Timestamp x) { set(i, x); }
    public void setTimestamp(int i, Timestamp x, Calendar cal) { set(i, x); }
    public void setObject(int i, Object x) { set(i, x); }
    public void setObject(int i, Object x, int targetSqlType) { set(i, x); }
    public void setObject(int i, Object x, int targetSqlType, int scaleOrLength) { set(i, x); }

}
