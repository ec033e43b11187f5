package unity.engine;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The rows of a result set, pulled from a server connection by statement id. A scrollable
 * TableData keeps every row it has read, so any row can be asked for again; otherwise only the
 * next row can be read.
 */
public class TableData
{
    protected IServerConnection connection;
    protected long statementId;
    protected Relation relation;
    /**
     * The rows read so far (null when not scrollable).
     */
    protected ArrayList<Tuple> rows;
    /**
     * True once the connection has no more rows.
     */
    protected boolean complete;

    public TableData( IServerConnection connection, boolean scrollable, long statementId )
    {
        this.connection = connection;
        this.statementId = statementId;
        if( scrollable )
            rows = new ArrayList<Tuple>();
    }

    public void setRelation( Relation relation )
    {
        this.relation = relation;
    }

    /**
     * Puts row number row (1-based) into t and returns false if there is no such row. Without
     * scrolling, only the row after the last one read can be asked for.
     */
    public boolean get( int row, Tuple t ) throws SQLException
    {
        // Without scrolling, the row number is ignored: the next row is read straight into t and
        // is not kept.
        if( rows == null )
        {
            if( complete )
                return false;
            if( !connection.next( statementId, t ) )
            {
                complete = true;
                return false;
            }
            return true;
        }
        // Reads ahead only as far as the row asked for, so asking for row 3 of a fresh result
        // reads three rows.
        while( !complete && rows.size() < row )
            fetch();
        // Row 0, a negative row, or a row past the end once every row has been read.
        if( row < 1 || row > rows.size() )
            return false;
        t.copy( rows.get( row - 1 ) );
        return true;
    }

    /**
     * Returns the number of rows, reading all of them, or -1 when not scrollable.
     */
    public int size() throws SQLException
    {
        if( rows == null )
            return -1;
        while( !complete )
            fetch();
        return rows.size();
    }

    private void fetch() throws SQLException
    {
        // Each kept row gets a new Tuple built on relation, so setRelation must come before the
        // first fetch.
        Tuple t = new Tuple( relation );
        if( connection.next( statementId, t ) )
            rows.add( t );
        else
            complete = true;
    }
}
