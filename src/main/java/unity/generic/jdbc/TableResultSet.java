/*
 * Supplies rows to the inherited result set logic from a TableData, passing the row count and
 * per-row reads straight through to it.
 */
package unity.generic.jdbc;

import java.sql.SQLException;
import java.sql.Statement;

import unity.engine.Relation;
import unity.engine.TableData;
import unity.engine.Tuple;

/**
 * A result set whose rows are read from a TableData.
 */
public class TableResultSet extends ResultSetImpl {

    private TableData data;

    public TableResultSet(TableData data, Relation relation, int resultSetType, Statement stmt) {
        super(relation, resultSetType, stmt);
        this.data = data;
    }

    @Override
    protected boolean fetch(int row, Tuple t) throws SQLException {
        // Fills t with row row and returns TableData's own success flag.
        return data.get(row, t);
    }

    @Override
    protected int size() throws SQLException {
        // The row count comes from the data, not from the relation.
        return data.size();
    }
}
