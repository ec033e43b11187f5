package unity.functions;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * CASE WHEN condition THEN value ... [ELSE value] END. A simple CASE (CASE x WHEN v ...) is
 * built with conditions x = v.
 */
public class F_Case extends Expression {

	private static final long serialVersionUID = 1L;

	private Expression[] conditions, values;

	/** the ELSE value, or null */
	private Expression otherwise;

	/**
	 * values runs parallel to conditions and must be at least as long.
	 */
	public F_Case(Expression[] conditions, Expression[] values, Expression otherwise, int type) {
		this.conditions = conditions;
		this.values = values;
		this.otherwise = otherwise;
		returnType = type;
	}

	public Object evaluate(Tuple t) throws SQLException {
		for (int i = 0; i < conditions.length; i++) {
			// A null or false condition falls through. Branches are tried in order, and the values
			// of later branches are not evaluated.
			if (Boolean.TRUE.equals(F_Logic.bool(conditions[i].evaluate(t)))) {
				return values[i].evaluate(t);
			}
		}
		// No matching branch and no ELSE gives null.
		return otherwise == null ? null : otherwise.evaluate(t);
	}

	public String toString() {
		return toString(null);
	}

	public String toString(Relation r) {
		StringBuilder sb = new StringBuilder("CASE");
		for (int i = 0; i < conditions.length; i++) {
			sb.append(" WHEN ").append(conditions[i].toString(r)).append(" THEN ").append(values[i].toString(r));
		}
		if (otherwise != null) {
			sb.append(" ELSE ").append(otherwise.toString(r));
		}
		return sb.append(" END").toString();
	}
}
