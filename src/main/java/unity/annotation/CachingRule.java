package unity.annotation;

import java.util.regex.Pattern;

/**
 * A caching rule: the results of a query whose SQL matches the pattern (a Java regular
 * expression) are kept in the query cache for the given time.  Rules come from the JSON
 * connection property "cache".
 * @see CheckCacheRuleThread
 */
public class CachingRule {

	/** The regular expression the SQL of a query is matched against. */
	private String pattern;

	/** The time to live of a cached result, in milliseconds. */
	private long time;

	/** The compiled pattern. */
	private Pattern compiled;

	/**
	 * Create a caching rule.
	 * @param pattern a Java regular expression
	 * @param time the time to live in milliseconds
	 * @throws java.util.regex.PatternSyntaxException if the pattern is not a valid expression
	 */
	public CachingRule(String pattern, long time) {
		this.pattern = pattern;
		this.time = time;
		// The pattern is compiled once. An invalid pattern throws from the constructor.
		this.compiled = Pattern.compile(pattern);
	}


	/**
	 * Get the time to live of a cached result.
	 * @return the time in milliseconds
	 */
	public long getTime() { return time; }

	/**
	 * Check if the rule applies to a query: the pattern is found in the SQL text, taken without
	 * its terminating ';' (use ^ and $ to match the whole text).
	 * @param sql the SQL of the query
	 * @return true if the rule applies
	 */
	public boolean matches(String sql) {
		// Null SQL never matches.
		if (sql == null)
			return false;
		String text = sql.trim();
		// Every trailing ';' and the whitespace between them is removed. For example, "SELECT 1 ;
		// ;" becomes "SELECT 1".
		while (text.endsWith(";"))
			text = text.substring(0, text.length() - 1).trim();
		// find() matches anywhere in the text, not the whole text.
		return compiled.matcher(text).find();
	}

	@Override
	public String toString() {
		return pattern + " (" + time + " ms)";
	}
}
