package unity.jdbc;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.annotation.CachingRule;
import unity.cache.CacheEntry;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.generic.jdbc.ResultSetImpl;
import unity.operators.Operator;
import unity.query.GlobalQuery;

/**
 * The forward-only result set of a global query: rows are pulled one at a time from the root of
 * the query's execution tree, which is initialized on first use. The statement's max rows, if set,
 * limits the rows returned.
 */
public class UnityResultSet extends ResultSetImpl {

    private GlobalQuery gq;
    private Operator op;
    private boolean initialized;

    public UnityResultSet(UnityStatement stmt, GlobalQuery gq, int resultSetType) throws SQLException {
        super(null, resultSetType, stmt);
        this.gq = gq;
        // A query without an execution tree cannot produce rows, so the result set is refused at
        // construction rather than on first fetch.
        this.op = gq.getExecutionTree();
        if (op == null)
            throw new SQLException("ERROR: The query has no execution plan.");
    }

    /**
     * Initializes the execution tree (waiting for the local queries) once.
     */
    private void init() throws SQLException {
        if (!initialized) {
            // The flag is set before op.init() runs, so if init throws, later calls skip it and do
            // not retry it.
            initialized = true;
            op.init();
        }
    }

    /**
     * The output relation of the query, known once the execution tree is initialized.
     */
    @Override
    protected Relation getRelation() throws SQLException {
        if (relation == null) {
            init();
            // The query's own output relation wins over the root operator's; an empty Relation is
            // the last resort, so callers never get null.
            relation = gq.getOutputRelation();
            if (relation == null)
                relation = op.getOutputRelation();
            if (relation == null)
                relation = new Relation();
        }
        return relation;
    }

    @Override
    protected boolean fetch(int row, Tuple t) throws SQLException {
        // Only the row right after currentRow can be fetched; moving backward or skipping rows is
        // not supported.
        if (row != currentRow + 1)
            throw notSupported();
        Relation rel = getRelation();
        // A tuple that already carries a relation keeps it.
        if (t.getRelation() == null)
            t.setRelation(rel);
        return op.next(t);
    }

    /**
     * Closes the execution tree, which closes the statements on the sources.
     */
    @Override
    public void close() throws SQLException {
        if (closed)
            return;
        // Marked closed before op.close() runs, so a second close() returns at once even if the
        // first one threw.
        closed = true;
        try {
            op.close();
        } catch (RuntimeException e) {
            // A tree that was never initialized may have nothing to close.
            if (initialized)
                throw e;
        }
    }

    /**
     * Reads the remaining rows into a new cache entry for the query, to expire after the rule's
     * time to live. The rows are copied, and this result set is then after its last row.
     */
    public CacheEntry cache(String sql, CachingRule rule) throws SQLException {
        Relation rel = getRelation();
        ArrayList<Tuple> tuples = new ArrayList<Tuple>();
        while (next()) {
            // The values are cloned so each cached tuple has its own array, apart from the result
            // set's current tuple.
            Object[] vals = tuple.getValues();
            tuples.add(new Tuple(vals == null ? null : vals.clone(), rel));
        }
        // The expiry is the current time plus the rule's time, both in milliseconds: a time of
        // 60000 expires the entry one minute after it is cached.
        return new CacheEntry(sql, gq, rel, tuples, System.currentTimeMillis() + rule.getTime());
    }
}
