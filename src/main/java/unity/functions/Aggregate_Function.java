package unity.functions;

import java.sql.SQLException;

import unity.engine.Tuple;

/**
 * Base class of the aggregate functions (COUNT, SUM, MIN, ...) computed by grouping
 * operators. For each group the function is reset, every tuple of the group is passed to
 * accumulate, and getResult returns the value for the group.
 * <p>The implementation of an aggregate named XXX is the class unity.functions.A_Xxx.
 */
public abstract class Aggregate_Function extends Expression {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts a new group.
	 */
	public abstract void reset();

	/**
	 * Adds a tuple of the current group.
	 */
	public abstract void accumulate(Tuple t) throws SQLException;

	/**
	 * Returns the value of the function for the tuples accumulated since the last reset.
	 */
	public abstract Object getResult() throws SQLException;

	/**
	 * The value of an aggregate is that of its current group.
	 */
	public Object evaluate(Tuple t) throws SQLException {
		return getResult();
	}
}
