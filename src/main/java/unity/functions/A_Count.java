package unity.functions;

import java.sql.SQLException;

import unity.engine.Tuple;

/**
 * COUNT(*), COUNT([DISTINCT] expression): the number of rows, or of values that are not null.
 */
public class A_Count extends Aggregate_Function {

	private static final long serialVersionUID = 1L;

	private long count;

	public void reset() {
		super.reset();
		count = 0;
	}

	public void accumulate(Tuple t) throws SQLException {
		// A null arg is COUNT(*), which counts every row, nulls included. For DISTINCT, value
		// returns null for a repeat, so repeats are not counted.
		if (arg == null || value(t) != null) {
			count++;
		}
	}

	public Object getResult() {
		// Always a Long, 0 for an empty group.
		return count;
	}
}
