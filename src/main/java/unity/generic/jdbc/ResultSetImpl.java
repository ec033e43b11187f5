/*
 * Implements the read side of a JDBC result set over rows that a subclass supplies one at a time
 * through fetch, which writes each row into the single Tuple this class keeps. The cursor is the
 * pair currentRow and afterLast: moveTo is the one place that fetches, and next, previous, first,
 * last, absolute and relative all reduce to it, with maxRows from the statement capping how far it
 * goes. Every typed getter reads the current row through getObject(int), which checks the cursor
 * and column index and sets wasNull, then converts the object; getters by label first map the
 * label with findColumn. Scrolling needs a type other than TYPE_FORWARD_ONLY, and the moves that
 * count from the end rely on size() from the subclass.
 */
package unity.generic.jdbc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import unity.annotation.SourceField;
import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Base of the read-only result sets of the driver: the rows are Tuples of a Relation, and the
 * subclass supplies them by row number. Getters convert the tuple's objects; every update method
 * throws SQLFeatureNotSupportedException.
 */
public abstract class ResultSetImpl implements ResultSet {

    /**
     * Defines the columns: their count bounds the valid column indexes and their names are
     * searched by findColumn.
     */
    protected Relation relation;
    /**
     * Column information for the metadata (type names, nullability), or null.
     */
    protected ArrayList<SourceField> fieldInfo;
    /**
     * One tuple is reused for every row; each move overwrites it through fetch, so the values
     * always belong to the last row fetched.
     */
    protected Tuple tuple;
    /**
     * Source of maxRows and the object returned by getStatement; it may be null.
     */
    protected Statement statement;
    /**
     * Decides whether the scrolling methods are allowed, through checkScroll.
     */
    protected int resultSetType;
    /**
     * Row limit taken from the statement (0 means none).
     */
    protected int maxRows;
    /**
     * Current row number (1-based); 0 is before the first row.
     */
    protected int currentRow;
    /**
     * True once a move went past the last row or past maxRows; getRow and getObject then treat the
     * cursor as off the rows.
     */
    protected boolean afterLast;
    /**
     * Set only by close; checkOpen turns it into an exception for cursor and getter calls.
     */
    protected boolean closed;
    /**
     * Records whether the last value read by getObject was SQL NULL.
     */
    protected boolean wasNull;
    /**
     * Stored and returned by the fetch-size getter; moving through rows does not read it.
     */
    protected int fetchSize;
    /**
     * Likewise only stored and returned; the cursor does not change with the direction.
     */
    protected int fetchDirection = ResultSet.FETCH_FORWARD;

    /**
     * Builds the reusable tuple from the relation at once, so the relation must be usable when the
     * result set is created.
     */
    protected ResultSetImpl(Relation relation, int resultSetType, Statement statement) {
        this.relation = relation;
        this.resultSetType = resultSetType;
        this.statement = statement;
        this.tuple = new Tuple(relation);
        // maxRows is read once, so a later change to the statement's limit does not affect this
        // result set.
        try {
            if (statement != null)
                maxRows = statement.getMaxRows();
        } catch (SQLException e) {
            // If the statement cannot report its limit, no limit is applied rather than failing
            // construction; a null statement leaves maxRows 0 as well.
            maxRows = 0;
        }
    }

    /**
     * Puts row number row (1-based) into t; returns false if there is no such row. Called with
     * row = the current row + 1 when moving forward.
     */
    protected abstract boolean fetch(int row, Tuple t) throws SQLException;

    /**
     * Returns the number of rows, or -1 when it is not known.
     */
    protected int size() throws SQLException {
        // -1 marks an unknown count; a subclass holding its rows, such as CachedResultSet,
        // overrides this with the real count.
        return -1;
    }

    /**
     * The relation the columns come from.
     */
    protected Relation getRelation() throws SQLException {
        // Column count, names and metadata all go through this method, so a subclass can supply
        // its relation another way.
        return relation;
    }

    /**
     * Cursor moves and getters call this first; close itself and isClosed do not.
     */
    protected void checkOpen() throws SQLException {
        // The message is fixed, so callers cannot tell from it which call was made after close.
        if (closed)
            throw new SQLException("ResultSet is closed.");
    }

    /**
     * Used by every positioning call other than next, so a forward-only result set rejects them
     * with an SQLException.
     */
    protected void checkScroll() throws SQLException {
        checkOpen();
        if (resultSetType == ResultSet.TYPE_FORWARD_ONLY)
            throw new SQLException("ResultSet is TYPE_FORWARD_ONLY.");
    }

    /**
     * Returns rather than throws so callers can write throw notSupported().
     */
    protected static SQLException notSupported() {
        return new SQLFeatureNotSupportedException("Not supported.");
    }

    /**
     * Moves to row number row (1-based) and returns true if it exists.
     */
    protected boolean moveTo(int row) throws SQLException {
        // All cursor moves end here, so a closed result set fails before any fetch.
        checkOpen();
        // Any row below 1 parks the cursor before the first row without fetching.
        if (row < 1) {
            currentRow = 0;
            afterLast = false;
            return false;
        }
        // The limit is checked before fetching, so with maxRows 3 a move to row 4 never calls
        // fetch; with maxRows 0 or less only fetch decides.
        if ((maxRows <= 0 || row <= maxRows) && fetch(row, tuple)) {
            // On success the cursor sits on the requested row and the tuple holds its values.
            currentRow = row;
            afterLast = false;
            return true;
        }
        // currentRow keeps the number asked for even when that row does not exist, while afterLast
        // makes getRow answer 0 and getObject refuse.
        currentRow = row;
        afterLast = true;
        return false;
    }

    /**
     * Allowed on every result set type, since it only checks that the set is open.
     */
    public boolean next() throws SQLException {
        checkOpen();
        // Once past the end, next stops at once without calling fetch again.
        if (afterLast)
            return false;
        // With two rows: first call moves to 1, second to 2, third asks fetch for row 3, gets
        // false, sets afterLast and returns false.
        return moveTo(currentRow + 1);
    }

    public boolean previous() throws SQLException {
        checkScroll();
        // From after the last row this goes to the last row by count; from row 1 it goes to 0,
        // which parks the cursor before the first row and returns false.
        return moveTo(afterLast ? size() : currentRow - 1);
    }

    public boolean first() throws SQLException {
        checkScroll();
        return moveTo(1);
    }

    public boolean last() throws SQLException {
        checkScroll();
        // The end is clamped to maxRows, so with 10 rows and maxRows 3 the cursor lands on row 3.
        int n = size();
        if (maxRows > 0 && n > maxRows)
            n = maxRows;
        return moveTo(n);
    }

    public boolean absolute(int row) throws SQLException {
        checkScroll();
        // Negative positions count from the end: with 10 rows, -1 becomes 10, -10 becomes 1 and
        // -11 becomes 0, which is before the first row.
        if (row < 0)
            row = size() + 1 + row;
        // A positive row beyond the data leaves the cursor after the last row and returns false.
        return moveTo(row);
    }

    public boolean relative(int rows) throws SQLException {
        checkScroll();
        // Moves from the current number, so from row 5 a call with -2 goes to row 3 and a call
        // with 0 fetches row 5 again.
        return moveTo(currentRow + rows);
    }

    public void beforeFirst() throws SQLException {
        checkScroll();
        // No fetch happens; the old tuple values stay but getObject refuses them because
        // currentRow is 0.
        currentRow = 0;
        afterLast = false;
    }

    public void afterLast() throws SQLException {
        checkScroll();
        // Sets the position from size() without fetching, and afterLast makes the cursor report no
        // current row.
        currentRow = size() + 1;
        afterLast = true;
    }

    public boolean isBeforeFirst() throws SQLException {
        checkOpen();
        // An empty result set is not before-first after the first next, because that next sets
        // afterLast.
        return currentRow == 0 && !afterLast;
    }

    public boolean isAfterLast() throws SQLException {
        checkOpen();
        return afterLast;
    }

    public boolean isFirst() throws SQLException {
        checkOpen();
        // True only when the cursor is on a fetched first row, not after a failed move.
        return currentRow == 1 && !afterLast;
    }

    public boolean isLast() throws SQLException {
        checkOpen();
        // Compares with size(), so when the count is unknown (-1) this answers false on every row.
        return !afterLast && currentRow > 0 && currentRow == size();
    }

    public int getRow() throws SQLException {
        checkOpen();
        // After the last row the position is reported as 0, even though currentRow still holds the
        // number last asked for.
        return afterLast ? 0 : currentRow;
    }

    public void close() throws SQLException {
        // Only marks the set closed; the statement and the rows are left as they are, and calling
        // close again has no further effect.
        closed = true;
    }

    public boolean isClosed() throws SQLException {
        return closed;
    }

    public Statement getStatement() throws SQLException {
        return statement;
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        // A new metadata object is built on each call, from the current relation and fieldInfo.
        return new ResultSetMetaDataImpl(getRelation(), fieldInfo);
    }

    public int findColumn(String columnLabel) throws SQLException {
        Relation r = getRelation();
        // An exact lookup is tried first; only when it fails is the looser comparison below used.
        int i = r.getAttributeIndexByName(columnLabel);
        if (i < 0) {
            // A label without a table prefix matches a qualified name, and the other way round.
            String label = columnLabel.substring(columnLabel.lastIndexOf('.') + 1);
            // Stops at the first attribute whose short name matches, so when two tables share a
            // column name the earlier attribute wins.
            for (int j = 0; j < r.getNumAttributes() && i < 0; j++) {
                String name = r.getAttribute(j).getName();
                // Both sides drop everything up to the last '.', and the comparison ignores case,
                // so "e.name" finds the attribute "emp.NAME".
                if (name != null && name.substring(name.lastIndexOf('.') + 1).equalsIgnoreCase(label))
                    i = j;
            }
        }
        if (i < 0)
            throw new SQLException("Column not found: " + columnLabel);
        // The relation counts from 0 but JDBC columns from 1, hence the + 1.
        return i + 1;
    }

    public boolean wasNull() throws SQLException {
        // Reflects only the most recent getObject, which every typed getter and every label getter
        // passes through.
        return wasNull;
    }

    /* Getters by index. */

    public Object getObject(int columnIndex) throws SQLException {
        // Every getter below passes through here, so they all share the closed, row and column
        // checks.
        checkOpen();
        // Refuses to read before the first row or after the last, where the tuple may hold stale
        // values.
        if (currentRow == 0 || afterLast)
            throw new SQLException("No current row.");
        // Valid indexes run from 1 to the number of attributes, for example 1 to 3 for a
        // three-column relation.
        if (columnIndex < 1 || columnIndex > getRelation().getNumAttributes())
            throw new SQLException("Invalid column index: " + columnIndex);
        // Column 1 is slot 0 of the tuple.
        Object o = tuple.getObject(columnIndex - 1);
        // Set on every read, so a later getter call for another column overwrites it.
        wasNull = (o == null);
        return o;
    }

    public String getString(int columnIndex) throws SQLException {
        Object o = getObject(columnIndex);
        // Byte arrays are decoded as UTF-8 rather than printed as an array reference.
        if (o instanceof byte[])
            return new String((byte[]) o, StandardCharsets.UTF_8);
        return o == null ? null : o.toString();
    }

    public boolean getBoolean(int columnIndex) throws SQLException {
        Object o = getObject(columnIndex);
        // SQL NULL reads as false, with wasNull telling it apart from a real false.
        if (o == null)
            return false;
        if (o instanceof Boolean)
            return (Boolean) o;
        if (o instanceof Number)
            return ((Number) o).doubleValue() != 0;
        String s = o.toString().trim();
        // Only "true", "1", "y" and "yes" (ignoring case and surrounding spaces) are true; every
        // other text, such as "2" or "no", is false.
        return s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("y") || s.equalsIgnoreCase("yes");
    }

    public byte getByte(int columnIndex) throws SQLException {
        // The long is narrowed by a plain cast, so 300 becomes 44 instead of raising an error.
        return (byte) getLong(columnIndex);
    }

    public short getShort(int columnIndex) throws SQLException {
        return (short) getLong(columnIndex);
    }

    public int getInt(int columnIndex) throws SQLException {
        // Also a plain cast: 3000000000 becomes -1294967296.
        return (int) getLong(columnIndex);
    }

    public long getLong(int columnIndex) throws SQLException {
        Object o = getObject(columnIndex);
        // SQL NULL reads as 0, with wasNull telling it apart from a stored zero.
        if (o == null)
            return 0;
        if (o instanceof Number)
            return ((Number) o).longValue();
        // Booleans map to 1 and 0.
        if (o instanceof Boolean)
            return ((Boolean) o) ? 1 : 0;
        try {
            // Text is parsed through BigDecimal, so "12.9" gives 12 (the fraction is dropped) and
            // "1e3" gives 1000.
            return new BigDecimal(o.toString().trim()).longValue();
        } catch (NumberFormatException e) {
            // Text that is not a number becomes an SQLException carrying the value.
            throw new SQLException("Value is not a number: " + o);
        }
    }

    public float getFloat(int columnIndex) throws SQLException {
        // The double is narrowed by a cast, so precision beyond float is lost.
        return (float) getDouble(columnIndex);
    }

    public double getDouble(int columnIndex) throws SQLException {
        Object o = getObject(columnIndex);
        if (o == null)
            return 0;
        if (o instanceof Number)
            return ((Number) o).doubleValue();
        if (o instanceof Boolean)
            return ((Boolean) o) ? 1 : 0;
        try {
            // Text is parsed as a double, so "1e3" and "NaN" are accepted.
            return Double.parseDouble(o.toString().trim());
        } catch (NumberFormatException e) {
            throw new SQLException("Value is not a number: " + o);
        }
    }

    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        Object o = getObject(columnIndex);
        // SQL NULL stays null here, unlike the primitive getters that answer 0.
        if (o == null)
            return null;
        if (o instanceof BigDecimal)
            return (BigDecimal) o;
        try {
            // Other numbers go through their text form, so a Double 0.1 becomes the decimal 0.1; a
            // Boolean gives text that fails to parse and an SQLException.
            return new BigDecimal(o.toString().trim());
        } catch (NumberFormatException e) {
            throw new SQLException("Value is not a number: " + o);
        }
    }

    @Deprecated
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        BigDecimal d = getBigDecimal(columnIndex);
        // Rounds half up, so 2.345 at scale 2 becomes 2.35.
        return d == null ? null : d.setScale(scale, RoundingMode.HALF_UP);
    }

    public byte[] getBytes(int columnIndex) throws SQLException {
        Object o = getObject(columnIndex);
        // Null and byte arrays pass through unchanged.
        if (o == null || o instanceof byte[])
            return (byte[]) o;
        // Any other value is sent as the UTF-8 bytes of its text, so the Integer 42 gives the two
        // bytes of "42".
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        Object o = getObject(columnIndex);
        if (o == null || o instanceof Timestamp)
            return (Timestamp) o;
        // Any java.util.Date, java.sql.Date and Time included, keeps its millisecond value.
        if (o instanceof java.util.Date)
            return new Timestamp(((java.util.Date) o).getTime());
        String s = o.toString().trim();
        try {
            // Text is tried first in the full timestamp form with date, time and optional
            // fraction.
            return Timestamp.valueOf(s);
        } catch (IllegalArgumentException e) {
            try {
                // A bare date text is accepted next and becomes midnight of that day.
                return new Timestamp(Date.valueOf(s).getTime());
            } catch (IllegalArgumentException e2) {
                // Only when both forms fail does the caller get an SQLException.
                throw new SQLException("Value is not a timestamp: " + s);
            }
        }
    }

    public Date getDate(int columnIndex) throws SQLException {
        Object o = getObject(columnIndex);
        if (o == null || o instanceof Date)
            return (Date) o;
        if (o instanceof java.util.Date)
            return new Date(((java.util.Date) o).getTime());
        String s = o.toString().trim();
        try {
            return Date.valueOf(s);
        } catch (IllegalArgumentException e) {
            // Text that is not a bare date is read again as a timestamp, so full timestamp text
            // keeps its day; a value that fits neither form raises the timestamp error.
            return new Date(getTimestamp(columnIndex).getTime());
        }
    }

    public Time getTime(int columnIndex) throws SQLException {
        Object o = getObject(columnIndex);
        if (o == null || o instanceof Time)
            return (Time) o;
        if (o instanceof java.util.Date)
            return new Time(((java.util.Date) o).getTime());
        String s = o.toString().trim();
        try {
            return Time.valueOf(s);
        } catch (IllegalArgumentException e) {
            // Text that is not a bare time is read as a timestamp, keeping that moment's
            // millisecond value.
            return new Time(getTimestamp(columnIndex).getTime());
        }
    }

    public Date getDate(int columnIndex, Calendar cal) throws SQLException { return getDate(columnIndex); }
    public Time getTime(int columnIndex, Calendar cal) throws SQLException { return getTime(columnIndex); }
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException { return getTimestamp(columnIndex); }

    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        byte[] b = getBytes(columnIndex);
        // The stream reads a byte array built by getBytes, so it holds the UTF-8 form of text
        // values.
        return b == null ? null : new ByteArrayInputStream(b);
    }

    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        String s = getString(columnIndex);
        // Characters outside ASCII cannot be encoded and come out as '?'.
        return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.US_ASCII));
    }

    @Deprecated
    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        String s = getString(columnIndex);
        // Two bytes per character in big-endian order.
        return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_16BE));
    }

    public Reader getCharacterStream(int columnIndex) throws SQLException {
        String s = getString(columnIndex);
        // The reader is built on the string already read, so reading it does not touch the result
        // set again.
        return s == null ? null : new StringReader(s);
    }

    public String getNString(int columnIndex) throws SQLException { return getString(columnIndex); }
    public Reader getNCharacterStream(int columnIndex) throws SQLException { return getCharacterStream(columnIndex); }
    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException { return getObject(columnIndex); }

    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        Object o;
        // Each known target type goes through its own getter, so conversions such as text to
        // Integer follow the rules above.
        if (type == String.class) o = getString(columnIndex);
        else if (type == Integer.class) o = getInt(columnIndex);
        else if (type == Long.class) o = getLong(columnIndex);
        else if (type == Short.class) o = getShort(columnIndex);
        else if (type == Byte.class) o = getByte(columnIndex);
        else if (type == Double.class) o = getDouble(columnIndex);
        else if (type == Float.class) o = getFloat(columnIndex);
        else if (type == Boolean.class) o = getBoolean(columnIndex);
        else if (type == BigDecimal.class) o = getBigDecimal(columnIndex);
        else if (type == Date.class) o = getDate(columnIndex);
        else if (type == Time.class) o = getTime(columnIndex);
        else if (type == Timestamp.class) o = getTimestamp(columnIndex);
        else if (type == byte[].class) o = getBytes(columnIndex);
        else o = getObject(columnIndex);
        // Needed because the primitive getters turn NULL into 0 or false; without this check an
        // Integer request on NULL would return 0 instead of null.
        if (wasNull)
            return null;
        // Types not listed above must already match the stored object, so asking for
        // java.util.Date on a Timestamp works but asking for Integer on any text that is not a
        // number fails in getInt first.
        if (!type.isInstance(o))
            throw new SQLException("Cannot convert column " + columnIndex + " to " + type.getName());
        return type.cast(o);
    }

    /**
     * These types are never converted; a stored value of another class is refused.
     */
    public Array getArray(int columnIndex) throws SQLException { return (Array) typed(columnIndex, Array.class); }
    public Blob getBlob(int columnIndex) throws SQLException { return (Blob) typed(columnIndex, Blob.class); }
    public Clob getClob(int columnIndex) throws SQLException { return (Clob) typed(columnIndex, Clob.class); }
    public NClob getNClob(int columnIndex) throws SQLException { return (NClob) typed(columnIndex, NClob.class); }
    public Ref getRef(int columnIndex) throws SQLException { return (Ref) typed(columnIndex, Ref.class); }
    public RowId getRowId(int columnIndex) throws SQLException { return (RowId) typed(columnIndex, RowId.class); }
    public SQLXML getSQLXML(int columnIndex) throws SQLException { return (SQLXML) typed(columnIndex, SQLXML.class); }
    public URL getURL(int columnIndex) throws SQLException { return (URL) typed(columnIndex, URL.class); }

    /**
     * Returns the value if it already is of the class (or null); otherwise the conversion is not
     * supported.
     */
    private Object typed(int columnIndex, Class<?> c) throws SQLException {
        // Null passes through for any class.
        Object o = getObject(columnIndex);
        // A value of another class raises the not-supported exception, not a conversion error.
        if (o != null && !c.isInstance(o))
            throw notSupported();
        return o;
    }

    /* Getters by label. */

    public Object getObject(String columnLabel) throws SQLException { return getObject(findColumn(columnLabel)); }
    /**
     * Each label getter resolves the label first, so an unknown label fails with Column not found
     * before any row check.
     */
    public String getString(String columnLabel) throws SQLException { return getString(findColumn(columnLabel)); }
    public boolean getBoolean(String columnLabel) throws SQLException { return getBoolean(findColumn(columnLabel)); }
    public byte getByte(String columnLabel) throws SQLException { return getByte(findColumn(columnLabel)); }
    public short getShort(String columnLabel) throws SQLException { return getShort(findColumn(columnLabel)); }
    public int getInt(String columnLabel) throws SQLException { return getInt(findColumn(columnLabel)); }
    public long getLong(String columnLabel) throws SQLException { return getLong(findColumn(columnLabel)); }
    public float getFloat(String columnLabel) throws SQLException { return getFloat(findColumn(columnLabel)); }
    public double getDouble(String columnLabel) throws SQLException { return getDouble(findColumn(columnLabel)); }
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException { return getBigDecimal(findColumn(columnLabel)); }
    @Deprecated
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { return getBigDecimal(findColumn(columnLabel), scale); }
    public byte[] getBytes(String columnLabel) throws SQLException { return getBytes(findColumn(columnLabel)); }
    public Date getDate(String columnLabel) throws SQLException { return getDate(findColumn(columnLabel)); }
    public Time getTime(String columnLabel) throws SQLException { return getTime(findColumn(columnLabel)); }
    public Timestamp getTimestamp(String columnLabel) throws SQLException { return getTimestamp(findColumn(columnLabel)); }
    public Date getDate(String columnLabel, Calendar cal) throws SQLException { return getDate(findColumn(columnLabel)); }
    public Time getTime(String columnLabel, Calendar cal) throws SQLException { return getTime(findColumn(columnLabel)); }
    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException { return getTimestamp(findColumn(columnLabel)); }
    public InputStream getAsciiStream(String columnLabel) throws SQLException { return getAsciiStream(findColumn(columnLabel)); }
    @Deprecated
    public InputStream getUnicodeStream(String columnLabel) throws SQLException { return getUnicodeStream(findColumn(columnLabel)); }
    public InputStream getBinaryStream(String columnLabel) throws SQLException { return getBinaryStream(findColumn(columnLabel)); }
    public Reader getCharacterStream(String columnLabel) throws SQLException { return getCharacterStream(findColumn(columnLabel)); }
    public String getNString(String columnLabel) throws SQLException { return getNString(findColumn(columnLabel)); }
    public Reader getNCharacterStream(String columnLabel) throws SQLException { return getNCharacterStream(findColumn(columnLabel)); }
    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException { return getObject(findColumn(columnLabel)); }
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { return getObject(findColumn(columnLabel), type); }
    public Array getArray(String columnLabel) throws SQLException { return getArray(findColumn(columnLabel)); }
    public Blob getBlob(String columnLabel) throws SQLException { return getBlob(findColumn(columnLabel)); }
    public Clob getClob(String columnLabel) throws SQLException { return getClob(findColumn(columnLabel)); }
    public NClob getNClob(String columnLabel) throws SQLException { return getNClob(findColumn(columnLabel)); }
    public Ref getRef(String columnLabel) throws SQLException { return getRef(findColumn(columnLabel)); }
    public RowId getRowId(String columnLabel) throws SQLException { return getRowId(findColumn(columnLabel)); }
    public SQLXML getSQLXML(String columnLabel) throws SQLException { return getSQLXML(findColumn(columnLabel)); }
    public URL getURL(String columnLabel) throws SQLException { return getURL(findColumn(columnLabel)); }

    /* Cursor properties. */

    public int getType() throws SQLException { return resultSetType; }
    /**
     * Always read-only, matching the update methods below.
     */
    public int getConcurrency() throws SQLException { return ResultSet.CONCUR_READ_ONLY; }
    public int getHoldability() throws SQLException { return ResultSet.CLOSE_CURSORS_AT_COMMIT; }
    public int getFetchDirection() throws SQLException { return fetchDirection; }
    /**
     * Any direction value is accepted and stored without a check.
     */
    public void setFetchDirection(int direction) throws SQLException { fetchDirection = direction; }
    public int getFetchSize() throws SQLException { return fetchSize; }
    public void setFetchSize(int rows) throws SQLException { fetchSize = rows; }
    /**
     * No warnings are ever collected, so this is always null.
     */
    public SQLWarning getWarnings() throws SQLException { return null; }
    public void clearWarnings() throws SQLException { }
    /**
     * Named cursors are not offered.
     */
    public String getCursorName() throws SQLException { throw notSupported(); }
    public boolean rowUpdated() throws SQLException { return false; }
    public boolean rowInserted() throws SQLException { return false; }
    public boolean rowDeleted() throws SQLException { return false; }

    public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Refuses any type the object is not.
        if (!iface.isInstance(this))
            throw new SQLException("Not a wrapper for " + iface.getName());
        return iface.cast(this);
    }

    /* Updates: the result sets are read-only. */

    public void insertRow() throws SQLException { throw notSupported(); }
    /**
     * Each row operation throws, whatever the cursor position.
     */
    public void updateRow() throws SQLException { throw notSupported(); }
    public void deleteRow() throws SQLException { throw notSupported(); }
    public void refreshRow() throws SQLException { throw notSupported(); }
    public void cancelRowUpdates() throws SQLException { throw notSupported(); }
    public void moveToInsertRow() throws SQLException { throw notSupported(); }
    public void moveToCurrentRow() throws SQLException { throw notSupported(); }
    /**
     * The index forms throw for any column index, valid or not.
     */
    public void updateNull(int i) throws SQLException { throw notSupported(); }
    public void updateBoolean(int i, boolean x) throws SQLException { throw notSupported(); }
    public void updateByte(int i, byte x) throws SQLException { throw notSupported(); }
    public void updateShort(int i, short x) throws SQLException { throw notSupported(); }
    public void updateInt(int i, int x) throws SQLException { throw notSupported(); }
    public void updateLong(int i, long x) throws SQLException { throw notSupported(); }
    public void updateFloat(int i, float x) throws SQLException { throw notSupported(); }
    public void updateDouble(int i, double x) throws SQLException { throw notSupported(); }
    public void updateBigDecimal(int i, BigDecimal x) throws SQLException { throw notSupported(); }
    public void updateString(int i, String x) throws SQLException { throw notSupported(); }
    public void updateBytes(int i, byte[] x) throws SQLException { throw notSupported(); }
    public void updateDate(int i, Date x) throws SQLException { throw notSupported(); }
    public void updateTime(int i, Time x) throws SQLException { throw notSupported(); }
    public void updateTimestamp(int i, Timestamp x) throws SQLException { throw notSupported(); }
    public void updateAsciiStream(int i, InputStream x, int length) throws SQLException { throw notSupported(); }
    public void updateBinaryStream(int i, InputStream x, int length) throws SQLException { throw notSupported(); }
    public void updateCharacterStream(int i, Reader x, int length) throws SQLException { throw notSupported(); }
    public void updateObject(int i, Object x, int scaleOrLength) throws SQLException { throw notSupported(); }
    public void updateObject(int i, Object x) throws SQLException { throw notSupported(); }
    public void updateRef(int i, Ref x) throws SQLException { throw notSupported(); }
    public void updateBlob(int i, Blob x) throws SQLException { throw notSupported(); }
    public void updateClob(int i, Clob x) throws SQLException { throw notSupported(); }
    public void updateArray(int i, Array x) throws SQLException { throw notSupported(); }
    public void updateRowId(int i, RowId x) throws SQLException { throw notSupported(); }
    public void updateNString(int i, String x) throws SQLException { throw notSupported(); }
    public void updateNClob(int i, NClob x) throws SQLException { throw notSupported(); }
    public void updateSQLXML(int i, SQLXML x) throws SQLException { throw notSupported(); }
    public void updateNCharacterStream(int i, Reader x, long length) throws SQLException { throw notSupported(); }
    public void updateAsciiStream(int i, InputStream x, long length) throws SQLException { throw notSupported(); }
    public void updateBinaryStream(int i, InputStream x, long length) throws SQLException { throw notSupported(); }
    public void updateCharacterStream(int i, Reader x, long length) throws SQLException { throw notSupported(); }
    public void updateBlob(int i, InputStream x, long length) throws SQLException { throw notSupported(); }
    public void updateClob(int i, Reader x, long length) throws SQLException { throw notSupported(); }
    public void updateNClob(int i, Reader x, long length) throws SQLException { throw notSupported(); }
    public void updateNCharacterStream(int i, Reader x) throws SQLException { throw notSupported(); }
    public void updateAsciiStream(int i, InputStream x) throws SQLException { throw notSupported(); }
    public void updateBinaryStream(int i, InputStream x) throws SQLException { throw notSupported(); }
    public void updateCharacterStream(int i, Reader x) throws SQLException { throw notSupported(); }
    public void updateBlob(int i, InputStream x) throws SQLException { throw notSupported(); }
    public void updateClob(int i, Reader x) throws SQLException { throw notSupported(); }
    public void updateNClob(int i, Reader x) throws SQLException { throw notSupported(); }
    /**
     * The label forms throw before any label lookup, so an unknown label gives this same
     * not-supported error.
     */
    public void updateNull(String c) throws SQLException { throw notSupported(); }
    public void updateBoolean(String c, boolean x) throws SQLException { throw notSupported(); }
    public void updateByte(String c, byte x) throws SQLException { throw notSupported(); }
    public void updateShort(String c, short x) throws SQLException { throw notSupported(); }
    public void updateInt(String c, int x) throws SQLException { throw notSupported(); }
    public void updateLong(String c, long x) throws SQLException { throw notSupported(); }
    public void updateFloat(String c, float x) throws SQLException { throw notSupported(); }
    public void updateDouble(String c, double x) throws SQLException { throw notSupported(); }
    public void updateBigDecimal(String c, BigDecimal x) throws SQLException { throw notSupported(); }
    public void updateString(String c, String x) throws SQLException { throw notSupported(); }
    public void updateBytes(String c, byte[] x) throws SQLException { throw notSupported(); }
    public void updateDate(String c, Date x) throws SQLException { throw notSupported(); }
    public void updateTime(String c, Time x) throws SQLException { throw notSupported(); }
    public void updateTimestamp(String c, Timestamp x) throws SQLException { throw notSupported(); }
    public void updateAsciiStream(String c, InputStream x, int length) throws SQLException { throw notSupported(); }
    public void updateBinaryStream(String c, InputStream x, int length) throws SQLException { throw notSupported(); }
    public void updateCharacterStream(String c, Reader x, int length) throws SQLException { throw notSupported(); }
    public void updateObject(String c, Object x, int scaleOrLength) throws SQLException { throw notSupported(); }
    public void updateObject(String c, Object x) throws SQLException { throw notSupported(); }
    public void updateRef(String c, Ref x) throws SQLException { throw notSupported(); }
    public void updateBlob(String c, Blob x) throws SQLException { throw notSupported(); }
    public void updateClob(String c, Clob x) throws SQLException { throw notSupported(); }
    public void updateArray(String c, Array x) throws SQLException { throw notSupported(); }
    public void updateRowId(String c, RowId x) throws SQLException { throw notSupported(); }
    public void updateNString(String c, String x) throws SQLException { throw notSupported(); }
    public void updateNClob(String c, NClob x) throws SQLException { throw notSupported(); }
    public void updateSQLXML(String c, SQLXML x) throws SQLException { throw notSupported(); }
    public void updateNCharacterStream(String c, Reader x, long length) throws SQLException { throw notSupported(); }
    public void updateAsciiStream(String c, InputStream x, long length) throws SQLException { throw notSupported(); }
    public void updateBinaryStream(String c, InputStream x, long length) throws SQLException { throw notSupported(); }
    public void updateCharacterStream(String c, Reader x, long length) throws SQLException { throw notSupported(); }
    public void updateBlob(String c, InputStream x, long length) throws SQLException { throw notSupported(); }
    public void updateClob(String c, Reader x, long length) throws SQLException { throw notSupported(); }
    public void updateNClob(String c, Reader x, long length) throws SQLException { throw notSupported(); }
    public void updateNCharacterStream(String c, Reader x) throws SQLException { throw notSupported(); }
    public void updateAsciiStream(String c, InputStream x) throws SQLException { throw notSupported(); }
    public void updateBinaryStream(String c, InputStream x) throws SQLException { throw notSupported(); }
    public void updateCharacterStream(String c, Reader x) throws SQLException { throw notSupported(); }
    public void updateBlob(String c, InputStream x) throws SQLException { throw notSupported(); }
    public void updateClob(String c, Reader x) throws SQLException { throw notSupported(); }
    /**
     * Stream updates in every form throw the same way, with or without a length.
     */
    public void updateNClob(String c, Reader x) throws SQLException { throw notSupported(); }
}
