package unity.operators;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.predicates.JoinPredicate;

/**
 * In-memory hash table of tuples in byte[] form, used by the hash join. Tuples are stored
 * under their hash key; a probe compares the build tuples of the same key with the probe
 * tuple through the join predicate (build tuple first). Build tuples that matched a probe are
 * remembered, so the unmatched ones can be returned for an outer join.
 */
public class HashBuffer {

	/** an entry of a bucket chain */
	private static class Entry {
		int key;
		byte[] data;
		boolean matched;
		Entry next;

		Entry(int key, byte[] data, Entry next) {
			this.key = key;
			this.data = data;
			this.next = next;
		}
	}

	private Entry[] buckets;
	private int mask;
	private JoinPredicate pred;
	private Relation relation;

	/** reused to read the build tuples */
	private Tuple buildTuple;

	/**
	 * @param numTuples the expected number of tuples, used to size the table
	 * @param pred the join predicate, applied as pred.isEqual(buildTuple, probeTuple)
	 * @param relation the relation of the stored tuples
	 */
	public HashBuffer(int numTuples, JoinPredicate pred, Relation relation) {
		// The table has the smallest power of two of buckets that is at least numTuples, but no
		// fewer than 16 and no more than 2^30. For example, 100 expected tuples give 128 buckets
		// and a mask of 127.
		int size = 16;
		while (size < numTuples && size < (1 << 30)) {
			size <<= 1;
		}
		buckets = new Entry[size];
		mask = size - 1;
		this.pred = pred;
		this.relation = relation;
		buildTuple = new Tuple(relation);
	}

	private int bucket(int hashKey) {
		// Only the low bits kept by the mask pick the bucket, so the high 16 bits are folded into
		// them. Otherwise keys that differ only above bit 15 would share a bucket.
		int h = hashKey ^ (hashKey >>> 16);
		return h & mask;
	}

	/**
	 * Stores a tuple under its hash key.
	 */
	public void insert(int hashKey, byte[] data) {
		int b = bucket(hashKey);
		// New entries go at the head of the chain, so a probe meets the most recent insert first.
		buckets[b] = new Entry(hashKey, data, buckets[b]);
	}

	/**
	 * Adds to matches every stored tuple with the same hash key that satisfies the join predicate
	 * with the probe tuple, and marks those tuples as matched.
	 */
	public void find(int hashKey, Tuple probeTuple, ArrayList<byte[]> matches) throws SQLException {
		for (Entry e = buckets[bucket(hashKey)]; e != null; e = e.next) {
			// A bucket holds several keys; comparing the stored key first means the predicate runs
			// only on tuples of the same hash key.
			if (e.key != hashKey) {
				continue;
			}
			buildTuple.setBytes(e.data);
			buildTuple.setRelation(relation);
			if (pred.isEqual(buildTuple, probeTuple)) {
				matches.add(e.data);
				e.matched = true;
			}
		}
	}

	/**
	 * Adds to nonMatched every stored tuple that no probe matched.
	 */
	public void getNonMatched(ArrayList<byte[]> nonMatched) {
		for (int i = 0; i < buckets.length; i++) {
			for (Entry e = buckets[i]; e != null; e = e.next) {
				if (!e.matched) {
					nonMatched.add(e.data);
				}
			}
		}
	}

	/**
	 * Removes all tuples.
	 */
	public void clear() {
		// The bucket array keeps its size, so the buffer is refilled without a new array.
		for (int i = 0; i < buckets.length; i++) {
			buckets[i] = null;
		}
	}
}
