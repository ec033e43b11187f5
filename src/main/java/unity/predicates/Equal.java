package unity.predicates;

import unity.util.StringFunc;

/**
 * Equality of values as SQL defines it.
 */
public class Equal {

	/**
	 * Compares two strings by the ANSI rule, where trailing blanks are not significant.
	 *
	 * @return true if the strings are equal
	 */
	public static boolean compareStrings(String s1, String s2) {
		// Only a zero result counts as equal; the ordering sign is dropped.
		return StringFunc.compareStringsANSI(s1, s2) == 0;
	}
}
