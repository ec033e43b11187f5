package unity.functions;

import java.sql.SQLException;

import unity.engine.Tuple;

/**
 * SUM([DISTINCT] expression): the sum of the values that are not null, null if there are none.
 * Integers are summed as Long.
 */
public class A_Sum extends Aggregate_Function {

	private static final long serialVersionUID = 1L;

	protected Object sum;
	protected long count;

	public void reset() {
		super.reset();
		sum = null;
		count = 0;
	}

	public void accumulate(Tuple t) throws SQLException {
		Object v = value(t);
		if (v != null) {
			if (F_Compare.isIntegral(v)) {
				// Integer, Short and Byte are widened to Long, so F_Arith keeps the sum a Long and
				// two large ints cannot overflow int.
				v = ((Number) v).longValue();
			}
			sum = (sum == null) ? v : F_Arith.compute("+", sum, v);
			// Counts only the non-null values added; A_Avg divides by it.
			count++;
		}
	}

	public Object getResult() throws SQLException {
		return sum;
	}
}
