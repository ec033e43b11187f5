package unity.util;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * Hash functions for the hash join (DynamicHashJoin, PageHashTable,
 * AttrJoinPredicate).
 * <p>
 * Two join values that JoinPredicate.compare takes as equal must give the same
 * hash key, even when they come from different sources and so have different
 * Java classes: an Integer 5, a Long 5 and the String "5" compare equal, so
 * each value is hashed through one normal text form. Numbers and numeric text
 * hash by their whole-number part, and other text hashes without trailing
 * spaces and without case. Values that differ can still share a key; the join
 * compares the values themselves afterwards.
 */
public class HashFunc {

	/**
	 * Returns the hash key of a list of join values.
	 * 
	 * @param vals	the join values of one tuple, none of them null
	 * @return the hash key
	 */
	public static int hash(Object[] vals) {
		int h = 17;
		for (int i = 0; i < vals.length; i++) {
			h = 31 * h + normalForm(vals[i]).hashCode();
		}
		return h;
	}

	/**
	 * Returns the partition for a hash key: a number from 0 to numPartitions-1.
	 * The key's bits are mixed first so that keys that differ only in their high
	 * bits still spread over the partitions.
	 * 
	 * @param hashKey		the hash key (from hash)
	 * @param numPartitions	number of partitions
	 * @return the partition number
	 */
	public static int getPartition(int hashKey, int numPartitions) {
		int h = hashKey;
		h ^= (h >>> 16);
		h *= 0x85EBCA6B;
		h ^= (h >>> 13);
		h *= 0xC2B2AE35;
		h ^= (h >>> 16);
		return Math.floorMod(h, numPartitions);
	}

	/**
	 * Returns the text that a value is hashed by.
	 */
	private static String normalForm(Object val) {
		if (val == null) {
			return "";
		}
		if (val instanceof Number) {
			return numberForm((Number) val);
		}
		String s = val.toString();
		int end = s.length();
		while (end > 0 && s.charAt(end - 1) == ' ') {
			end--;
		}
		s = s.substring(0, end);
		if (end > 0) {
			char c = s.charAt(0);
			if (Character.isDigit(c) || c == '-' || c == '+' || c == '.') {
				try {
					return numberForm(new BigDecimal(s.trim()));
				} catch (NumberFormatException e) {
					// not a number: hashed as text
				}
			}
		}
		return s.toLowerCase(Locale.ROOT);
	}

	/**
	 * Whole-number part of a number, as text. Numbers that JoinPredicate.compare
	 * matches by value share it.
	 */
	private static String numberForm(Number n) {
		if (n instanceof Double || n instanceof Float) {
			double d = n.doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d)) {
				return n.toString();
			}
		}
		return Long.toString(n.longValue());
	}
}
