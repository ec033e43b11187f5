package unity.functions;

import java.sql.SQLException;

import unity.engine.Tuple;

/**
 * MIN(expression): the smallest value that is not null, null if there is none.
 */
public class A_Min extends Aggregate_Function {

	private static final long serialVersionUID = 1L;

	private Object best;

	/** 1 keeps the smallest value, -1 the largest */
	protected int sign = 1;

	public void reset() {
		super.reset();
		best = null;
	}

	public void accumulate(Tuple t) throws SQLException {
		Object v = value(t);
		// Nulls are skipped. On a tie the first value seen stays, since only a strictly smaller
		// value (after sign) replaces best. Mixed types can throw.
		if (v != null && (best == null || sign * F_Compare.compare(v, best) < 0)) {
			best = v;
		}
	}

	public Object getResult() {
		return best;
	}
}
