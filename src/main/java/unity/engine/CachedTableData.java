package unity.engine;

import java.util.ArrayList;

/**
 * Rows already held in memory (the tuples of a cache entry). They are shared, not copied.
 */
public class CachedTableData extends TableData
{
    public CachedTableData( ArrayList<Tuple> tuples )
    {
        super( null, true, 0 );
        // The list is shared, not copied, and complete is set because every row is already
        // present.
        rows = tuples;
        complete = true;
    }
}
