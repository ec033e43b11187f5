/*
 * Reports JDBC column metadata for the attributes of a Relation, taking type names, nullability
 * and table names from a parallel list of SourceFields when one is present. Each per-column method
 * first checks the 1-based index through attr, which throws SQLException when the index is out of
 * range. The field lookup returns null instead of throwing, so the SourceField list may be absent
 * or shorter than the column count. The type name, class name, signedness and case sensitivity all
 * come from getColumnType, so they see an unknown type as VARCHAR.
 */
package unity.generic.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import unity.annotation.SourceField;
import unity.engine.Attribute;
import unity.engine.Relation;

/**
 * Result set metadata built from the attributes of a Relation. When source fields are given (one
 * per column), their type names, nullability and table names are reported.
 */
public class ResultSetMetaDataImpl implements ResultSetMetaData {

    /**
     * When null, getColumnCount is 0, so attr rejects every column index.
     */
    private Relation relation;
    /**
     * Entry i-1 describes column i; the list may be null or shorter than the attribute count.
     */
    private ArrayList<SourceField> fields;

    public ResultSetMetaDataImpl(Relation relation, ArrayList<SourceField> fields) {
        this.relation = relation;
        this.fields = fields;
    }

    /**
     * Maps the 1-based JDBC index to a 0-based attribute position; with 3 attributes, column 3
     * reads attribute 2 and column 4 throws.
     */
    private Attribute attr(int column) throws SQLException {
        if (column < 1 || column > getColumnCount())
            throw new SQLException("Invalid column index: " + column);
        return relation.getAttribute(column - 1);
    }

    /**
     * Returns null for an absent list or a missing entry, and callers then fall back to defaults.
     */
    private SourceField field(int column) {
        if (fields == null || column < 1 || column > fields.size())
            return null;
        return fields.get(column - 1);
    }

    public int getColumnCount() throws SQLException {
        return relation == null ? 0 : relation.getNumAttributes();
    }

    public String getColumnName(int column) throws SQLException {
        return attr(column).getName();
    }

    public String getColumnLabel(int column) throws SQLException {
        return attr(column).getName();
    }

    /**
     * An attribute whose type is not known (0) is reported as VARCHAR.
     */
    public int getColumnType(int column) throws SQLException {
        int t = attr(column).getType();
        return t == 0 ? Types.VARCHAR : t;
    }

    public String getColumnTypeName(int column) throws SQLException {
        // The source's own type name wins; without it the name comes from the mapped JDBC type, so
        // an unknown type 0 is named as VARCHAR.
        SourceField f = field(column);
        if (f != null && f.getDataTypeName() != null)
            return f.getDataTypeName();
        return Attribute.getTypeName(getColumnType(column));
    }

    public String getColumnClassName(int column) throws SQLException {
        return Attribute.getTypeClass(getColumnType(column));
    }

    public int getColumnDisplaySize(int column) throws SQLException {
        return attr(column).getDisplaySize();
    }

    public int getPrecision(int column) throws SQLException {
        return attr(column).getPrecision();
    }

    public int getScale(int column) throws SQLException {
        return attr(column).getScale();
    }

    public int isNullable(int column) throws SQLException {
        // Called only for its index check, because field alone would return null for a bad index
        // instead of throwing.
        attr(column);
        SourceField f = field(column);
        return f == null ? ResultSetMetaData.columnNullableUnknown : f.getNullable();
    }

    public boolean isSigned(int column) throws SQLException {
        return Attribute.isNumberType(getColumnType(column));
    }

    public boolean isCaseSensitive(int column) throws SQLException {
        return Attribute.isStringType(getColumnType(column));
    }

    public String getTableName(int column) throws SQLException {
        attr(column);
        SourceField f = field(column);
        // A missing field or table name yields an empty string, never null.
        return (f == null || f.getTableName() == null) ? "" : f.getTableName();
    }

    /**
     * These answers are constant, but each still calls attr first so that an out-of-range column
     * throws here too.
     */
    public String getSchemaName(int column) throws SQLException { attr(column); return ""; }
    public String getCatalogName(int column) throws SQLException { attr(column); return ""; }
    public boolean isAutoIncrement(int column) throws SQLException { attr(column); return false; }
    public boolean isSearchable(int column) throws SQLException { attr(column); return true; }
    public boolean isCurrency(int column) throws SQLException { attr(column); return false; }
    public boolean isReadOnly(int column) throws SQLException { attr(column); return true; }
    public boolean isWritable(int column) throws SQLException { attr(column); return false; }
    public boolean isDefinitelyWritable(int column) throws SQLException { attr(column); return false; }

    /**
     * Only this object itself can be unwrapped.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (!iface.isInstance(this))
            throw new SQLException("Not a wrapper for " + iface.getName());
        return iface.cast(this);
    }
}
