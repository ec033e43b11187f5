/*
 * Wraps a Java array of MongoDB values as a java.sql.Array: callers get copies of the backing
 * array, and every getResultSet variant throws SQLFeatureNotSupportedException.
 */
package mongodb.jdbc;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;
import java.util.Map;

import unity.engine.Attribute;

/**
 * A java.sql.Array over the elements of a MongoDB array. The base type is that of the first
 * non-null element.
 */
public class MongoArray<T> implements Array {
    private T[] elements;

    public MongoArray(T[] elements) {
        this.elements = elements;
    }

    public int getBaseType() {
        // The first non-null element decides the base type; an empty or all-null array reports
        // Types.NULL.
        for (T e : elements)
            if (e != null)
                return Attribute.getType(e);
        return java.sql.Types.NULL;
    }

    public String getBaseTypeName() { return Attribute.getTypeName(getBaseType()); }
    /**
     * clone gives a new array of the same elements, so callers cannot replace entries of the
     * backing array.
     */
    public Object getArray() { return elements.clone(); }
    public Object getArray(Map<String, Class<?>> map) { return getArray(); }
    /**
     * index is 1-based: index 2, count 3 copies elements[1] to elements[3]; copyOfRange pads a
     * range past the end with nulls.
     */
    public Object getArray(long index, int count) { return Arrays.copyOfRange(elements, (int) index - 1, (int) index - 1 + count); }
    public Object getArray(long index, int count, Map<String, Class<?>> map) { return getArray(index, count); }
    public ResultSet getResultSet() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getResultSet(long index, int count) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void free() { }

    public String toString() {
        return Arrays.toString(elements);
    }
}
