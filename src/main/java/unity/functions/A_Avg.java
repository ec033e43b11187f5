package unity.functions;

import java.sql.SQLException;

/**
 * AVG([DISTINCT] expression): the average of the values that are not null, null if there are
 * none. The average of integers is a Double.
 */
public class A_Avg extends A_Sum {

	private static final long serialVersionUID = 1L;

	public Object getResult() throws SQLException {
		if (sum == null) {
			return null;
		}
		// A Long sum is made a Double so that 7 / 2 gives 3.5, not 3. Here count is at least 1,
		// because sum is not null.
		return F_Arith.compute("/", sum instanceof Long ? ((Long) sum).doubleValue() : sum, count);
	}
}
