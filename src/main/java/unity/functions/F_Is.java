package unity.functions;

import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * IS [NOT] NULL, IS [NOT] TRUE and IS [NOT] FALSE. The value is never null.
 */
public class F_Is extends Expression {

	private static final long serialVersionUID = 1L;

	private Expression expr;

	/** the value tested for: null, TRUE or FALSE */
	private Boolean test;
	private boolean not;

	public F_Is(Expression expr, Boolean test, boolean not) {
		this.expr = expr;
		this.test = test;
		this.not = not;
		returnType = Types.BOOLEAN;
	}

	public Object evaluate(Tuple t) throws SQLException {
		Object v = expr.evaluate(t);
		// IS TRUE goes through bool, so 1 IS TRUE holds, and NULL IS FALSE is false.
		boolean r = (test == null) ? v == null : test.equals(F_Logic.bool(v));
		return r != not;
	}

	public String toString() {
		return toString(null);
	}

	public String toString(Relation r) {
		return expr.toString(r) + (not ? " IS NOT " : " IS ") + (test == null ? "NULL" : test.toString().toUpperCase());
	}
}
