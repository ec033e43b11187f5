package unity.cache;

import java.util.HashMap;
import java.util.Iterator;

import unity.annotation.SourceTable;
import unity.query.GlobalQuery;

/**
 * The query cache: results of queries keyed by their SQL.  An entry is served until it expires
 * or until an update changes a table its query uses.  All methods are thread-safe.
 * @see CacheEntry
 */
public class Cache {

	/** The entries keyed by SQL. */
	private HashMap<String, CacheEntry> entries = new HashMap<String, CacheEntry>();

	/**
	 * Create an empty cache.
	 */
	public Cache() {
	}

	/**
	 * Get the cached result of a query.  An expired entry is dropped.
	 * @param sql the SQL of the query
	 * @return the entry, or null when there is none or it has expired
	 */
	public synchronized CacheEntry get(String sql) {
		// A null SQL can never be a key, since put ignores entries without SQL.
		if (sql == null)
			return null;
		CacheEntry e = entries.get(sql);
		if (e == null)
			return null;
		// Expiry is checked only when an entry is read or in invalidate; until then an expired
		// entry stays in the map.
		if (e.isExpired(System.currentTimeMillis())) {
			entries.remove(sql);
			return null;
		}
		return e;
	}

	/**
	 * Add an entry, replacing any entry for the same SQL.
	 * @param entry the entry
	 */
	public synchronized void put(CacheEntry entry) {
		// SQL is the map key, so an entry without it is dropped silently.
		if (entry == null || entry.getSql() == null)
			return;
		entries.put(entry.getSql(), entry);
	}

	/**
	 * Drop the entries whose query uses the given table (and the expired ones).
	 * @param table the table that changed; null drops nothing
	 */
	public synchronized void invalidate(SourceTable table) {
		if (table == null)
			return;
		long now = System.currentTimeMillis();
		// Entries are removed through the iterator; removing through the map while looping would
		// throw ConcurrentModificationException.
		Iterator<CacheEntry> it = entries.values().iterator();
		while (it.hasNext()) {
			CacheEntry e = it.next();
			GlobalQuery q = e.getQuery();
			// An entry with no parsed query cannot be matched to a table, so it survives until it
			// expires or the cache is cleared.
			if (e.isExpired(now) || (q != null && q.usesTable(table)))
				it.remove();
		}
	}

	/**
	 * Drop all entries.
	 */
	public synchronized void clear() {
		entries.clear();
	}

	/**
	 * Close the cache: all entries are dropped.
	 */
	public synchronized void close() {
		// Same as clear: after close the cache still accepts put and get.
		entries.clear();
	}
}
