package unity.functions;

import java.sql.SQLException;
import java.util.HashSet;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Base class of the aggregate functions (COUNT, SUM, MIN, ...) computed by grouping
 * operators. For each group the function is reset, every tuple of the group is passed to
 * accumulate, and getResult returns the value for the group.
 * <p>The implementation of an aggregate named XXX is the class unity.functions.A_Xxx.
 */
public abstract class Aggregate_Function extends Expression {

	private static final long serialVersionUID = 1L;

	/** the argument, null for COUNT(*) */
	protected Expression arg;

	/** the argument values of the group, for DISTINCT; null otherwise */
	private HashSet<Object> seen;

	private String name;

	/**
	 * Sets the argument (null for *) and whether only distinct values count.
	 */
	public void setArgument(String name, Expression arg, boolean distinct) {
		this.name = name;
		this.arg = arg;
		seen = distinct ? new HashSet<Object>() : null;
	}

	/**
	 * Starts a new group.
	 */
	public void reset() {
		// Subclasses call super.reset(), so the DISTINCT set starts empty for each group.
		if (seen != null) {
			seen.clear();
		}
	}

	/**
	 * Adds a tuple of the current group.
	 */
	public abstract void accumulate(Tuple t) throws SQLException;

	/**
	 * Returns the value of the function for the tuples accumulated since the last reset.
	 */
	public abstract Object getResult() throws SQLException;

	/**
	 * The value of the argument for the tuple; null if it is null or, for DISTINCT, already seen
	 * in the group.
	 */
	protected Object value(Tuple t) throws SQLException {
		// Must not be called when arg is null (COUNT(*)); A_Count checks arg first.
		Object v = arg.evaluate(t);
		if (v != null && seen != null) {
			// Keys are normalized so that values SQL treats as equal count once. 1, 1.0 and Long 1
			// all become the decimal 1, and 'a' and 'a  ' both become 'a'.
			Object k = (v instanceof Number) ? F_Compare.toDecimal((Number) v).stripTrailingZeros()
					: (v instanceof String) ? ((String) v).replaceAll(" +$", "") : v;
			if (!seen.add(k)) {
				return null;
			}
		}
		return v;
	}

	/**
	 * The value of an aggregate is that of its current group.
	 */
	public Object evaluate(Tuple t) throws SQLException {
		// Ignores t and gives the result of the tuples accumulated so far.
		return getResult();
	}

	public String toString() {
		return toString(null);
	}

	public String toString(Relation r) {
		// name is the one given to setArgument, so it is null before that call.
		return name + "(" + (seen != null ? "DISTINCT " : "") + (arg == null ? "*" : arg.toString(r)) + ")";
	}

}
