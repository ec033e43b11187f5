package unity.generic.jdbc;

import java.sql.SQLException;

import unity.engine.CachedTableData;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.jdbc.UnityStatement;

/**
 * A result set over rows held in memory (the tuples of a query cache entry).
 */
public class CachedResultSet extends ResultSetImpl {

    /**
     * Holds the cached rows; each fetch copies one of them into the tuple it is given.
     */
    private CachedTableData data;

    public CachedResultSet(CachedTableData data, Relation rel, int resultSetType, UnityStatement stmt) throws SQLException {
        super(rel, resultSetType, stmt);
        this.data = data;
    }

    @Override
    protected boolean fetch(int row, Tuple t) throws SQLException {
        // A false result means the row does not exist, and the base class then marks the cursor as
        // after the last row.
        return data.get(row, t);
    }

    @Override
    protected int size() throws SQLException {
        // A known row count is what lets last(), previous() from after the end, absolute() with a
        // negative row, and isLast() work.
        return data.size();
    }
}
