package unity.cache;

import java.util.ArrayList;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.query.GlobalQuery;

/**
 * One cached query result: the SQL it answers, the parsed query (to tell which tables it uses),
 * the output relation and the rows, kept until a time of expiry.
 * @see Cache
 */
public class CacheEntry {

	/** The SQL of the query (the cache key). */
	private String sql;

	/** The parsed query. */
	private GlobalQuery query;

	/** The relation (columns) of the result. */
	private Relation relation;

	/** The rows of the result. */
	private ArrayList<Tuple> tuples;

	/** The time the entry expires, in milliseconds since the epoch. */
	private long expiresAt;

	/**
	 * Create a cache entry.
	 * @param sql the SQL of the query
	 * @param q the parsed query
	 * @param r the relation of the result
	 * @param tuples the rows of the result
	 * @param expiresAt the time the entry expires, in milliseconds since the epoch
	 */
	public CacheEntry(String sql, GlobalQuery q, Relation r, ArrayList<Tuple> tuples, long expiresAt) {
		this.sql = sql;
		this.query = q;
		this.relation = r;
		// A null row list becomes an empty one, so getTuples never returns null.
		this.tuples = (tuples == null) ? new ArrayList<Tuple>() : tuples;
		this.expiresAt = expiresAt;
	}

	public String getSql() { return sql; }

	public GlobalQuery getQuery() { return query; }

	public Relation getRelation() { return relation; }

	/**
	 * Returns the list itself, not a copy; CachedTableData shares it, so changing it changes the
	 * cached result.
	 */
	public ArrayList<Tuple> getTuples() { return tuples; }

	/**
	 * Check if the entry has expired.
	 * @param now the current time in milliseconds since the epoch
	 * @return true if the entry's time to live is over
	 */
	public boolean isExpired(long now) {
		// An entry expires at expiresAt itself: with expiresAt 1000, now 1000 is already expired.
		// An expiresAt in the past makes the entry expire at once.
		return now >= expiresAt;
	}
}
