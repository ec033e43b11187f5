package unity.engine;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.sql.SQLException;

/**
 * A fixed-size page of encoded tuples, as held by a partition of a PageHashTable.
 */
public class Page
{
    private byte[][] tuples;
    private int count;

    /**
     * Creates an empty page with room for sizeInTuples tuples of the relation.
     */
    public Page( int sizeInTuples, Relation relation )
    {
        // The capacity is fixed here and never grows; slots beyond count stay null.
        tuples = new byte[sizeInTuples][];
        count = 0;
    }

    /**
     * Adds the byte form of t, with its id set to hashKey. The caller must check hasSpace first.
     * Returns the number of bytes added.
     */
    public int addTuple( int hashKey, Tuple t ) throws SQLException
    {
        byte[] b = t.getBytes();
        // The id is written into the encoded bytes, so it travels with the tuple when the page is
        // written.
        Tuple.setId( b, hashKey );
        // No bounds check: adding to a full page throws ArrayIndexOutOfBoundsException.
        tuples[ count++ ] = b;
        return b.length;
    }

    public boolean hasSpace()
    {
        return count < tuples.length;
    }

    public int getCount()
    {
        return count;
    }

    /**
     * Returns the encoded tuple at position i (0-based).
     */
    public byte[] getTuple( int i )
    {
        // An index at or past count but within capacity returns null.
        return tuples[ i ];
    }

    /**
     * Writes every tuple of the page, one after another, in the form Tuple.read reads back.
     * Returns the number of bytes written.
     */
    public long write( BufferedOutputStream out ) throws SQLException
    {
        long bytes = 0;
        try {
            for( int i = 0; i < count; i++ )
            {
                // The stream is not flushed here; the caller must flush or close it.
                out.write( tuples[ i ], 0, tuples[ i ].length );
                bytes += tuples[ i ].length;
            }
        }
        catch( IOException e ) {
            // IOException is wrapped so callers deal with SQLException only.
            throw new SQLException( e );
        }
        return bytes;
    }
}
