package unity.predicates;

import java.io.Serializable;
import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.functions.Expression;
import unity.functions.F_Logic;

/**
 * A SelectionPredicate decides whether a tuple satisfies a condition. The condition is an
 * expression of boolean value; a tuple satisfies it only when the value is TRUE (a NULL or
 * FALSE value rejects the tuple, as in SQL).
 */
public class SelectionPredicate implements Serializable {

	private static final long serialVersionUID = 1L;

	/** the condition */
	protected Expression condition;

	public SelectionPredicate(Expression condition) {
		this.condition = condition;
	}

	/**
	 * Returns true if the tuple satisfies the condition. A condition without fields may be
	 * evaluated with a null tuple.
	 */
	public boolean evaluate(Tuple t) throws SQLException {
		// Comparing with Boolean.TRUE rather than unboxing means a NULL result rejects the tuple
		// instead of throwing.
		return Boolean.TRUE.equals(F_Logic.bool(condition.evaluate(t)));
	}

	public String toString() {
		return String.valueOf(condition);
	}

	public String toString(Relation relation) {
		// Matches toString(), which prints a null condition as "null" too.
		if (condition == null) {
			return "null";
		}
		return condition.toString(relation);
	}
}
