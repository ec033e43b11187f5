package unity.annotation;

import java.util.ArrayList;

/**
 * Finds the caching rule that applies to a query while the query runs.  After join(), getRule()
 * gives the first rule whose pattern matches the SQL, or null.
 * @see CachingRule
 */
public class CheckCacheRuleThread extends Thread {

	/** The SQL of the query. */
	private String sql;

	/** The rules to check, in order. */
	private ArrayList<CachingRule> rules;

	/** The first matching rule, once the thread has run. */
	private volatile CachingRule rule;

	/**
	 * Create a thread that checks the rules against a query.
	 * @param sql the SQL of the query
	 * @param rules the caching rules
	 */
	public CheckCacheRuleThread(String sql, ArrayList<CachingRule> rules) {
		this.sql = sql;
		this.rules = rules;
		// Daemon, so a thread still checking rules never keeps the JVM from exiting.
		setDaemon(true);
	}

	@Override
	public void run() {
		// With no rule list, rule stays null and getRule reports no match.
		if (rules == null)
			return;
		// Null entries are skipped and the first match wins, so the list order is the precedence
		// among rules.
		for (CachingRule r : rules) {
			if (r != null && r.matches(sql)) {
				rule = r;
				return;
			}
		}
	}

	/**
	 * Get the rule that applies to the query.  Call after join().
	 * @return the first matching rule, or null if none matches
	 */
	public CachingRule getRule() {
		return rule;
	}
}
