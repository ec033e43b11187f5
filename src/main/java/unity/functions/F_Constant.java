package unity.functions;

import unity.engine.Tuple;

/**
 * A constant value (a literal or a parameter value).
 */
public class F_Constant extends Expression {

	private static final long serialVersionUID = 1L;

	private Object value;

	public F_Constant(Object value, int type) {
		this.value = value;
		returnType = type;
	}

	public Object evaluate(Tuple t) {
		return value;
	}

	public String toString() {
		// Strings are shown in single quotes; null shows as null.
		return value instanceof String ? "'" + value + "'" : String.valueOf(value);
	}
}
