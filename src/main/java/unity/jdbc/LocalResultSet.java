/*
 * Presents rows already held in memory as a scroll-insensitive result set with no statement behind
 * it. fetch and size override the base class's hooks and answer from the row list, while
 * buildRelation fixes the column layout once, at construction.
 */
package unity.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import unity.annotation.SourceField;
import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.generic.jdbc.ResultSetImpl;

/**
 * A scrollable result set over rows held in memory. Column i is named colNames[i]; its type,
 * size and type name come from meta.get(i) when present (VARCHAR otherwise).
 */
public class LocalResultSet extends ResultSetImpl {

    private ArrayList<ArrayList<Object>> rows;

    public LocalResultSet(ArrayList<ArrayList<Object>> rows, String[] colNames, ArrayList<SourceField> meta) {
        super(buildRelation(colNames, meta), ResultSet.TYPE_SCROLL_INSENSITIVE, null);
        this.rows = rows;
        // The same metadata list sets the attribute types built above and is also kept as the base
        // class's fieldInfo.
        this.fieldInfo = meta;
    }

    private static Relation buildRelation(String[] colNames, ArrayList<SourceField> meta) {
        // A null name array gives a relation with no columns; meta may be shorter than colNames,
        // and every column past its end gets VARCHAR of width 50.
        int n = (colNames == null) ? 0 : colNames.length;
        Attribute[] attrs = new Attribute[n];
        for (int i = 0; i < n; i++) {
            SourceField f = (meta != null && i < meta.size()) ? meta.get(i) : null;
            if (f == null) {
                attrs[i] = new Attribute(colNames[i], Types.VARCHAR, 50);
            } else {
                attrs[i] = new Attribute(colNames[i], f.getDataType(), f.getColumnDisplaySize());
                attrs[i].setScale(f.getDecimalDigits());
            }
        }
        return new Relation(attrs);
    }

    /**
     * Returns a result set with no columns and no rows.
     */
    public static ResultSet generateEmptyResultSet() {
        return new LocalResultSet(new ArrayList<ArrayList<Object>>(), new String[0], new ArrayList<SourceField>());
    }

    @Override
    protected boolean fetch(int row, Tuple t) throws SQLException {
        // Rows are numbered from 1, so row 1 is rows.get(0); 0, negative numbers and anything past
        // the last row return false and leave t unchanged.
        if (row < 1 || row > rows.size())
            return false;
        t.setValues(rows.get(row - 1).toArray());
        return true;
    }

    @Override
    protected int size() throws SQLException {
        return rows.size();
    }
}
