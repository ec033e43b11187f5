package unity.functions;

import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * AND, OR, XOR of its arguments and NOT of one argument, with the SQL rules for null (unknown).
 */
public class F_Logic extends Expression {

	private static final long serialVersionUID = 1L;

	/** "AND", "OR", "XOR" or "NOT" */
	private String op;
	private Expression[] args;

	public F_Logic(String op, Expression... args) {
		this.op = op;
		this.args = args;
		returnType = Types.BOOLEAN;
	}

	public Object evaluate(Tuple t) throws SQLException {
		if (op.equals("NOT")) {
			Boolean v = bool(args[0].evaluate(t));
			// NOT of null is null.
			return v == null ? null : !v;
		}
		boolean and = op.equals("AND"), unknown = false, x = false;
		for (Expression e : args) {
			Boolean v = bool(e.evaluate(t));
			if (v == null) {
				unknown = true;
			} else if (op.equals("XOR")) {
				x ^= v;
			} else if (v != and) {
				return v;
			}
		}
		// XOR with any null argument is null.
		return unknown ? null : op.equals("XOR") ? x : and;
	}

	/**
	 * The truth value of a value: null for null, numbers are true when not 0.
	 */
	public static Boolean bool(Object v) {
		if (v == null || v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			// Any non-zero number is true, 0.5 included.
			return ((Number) v).doubleValue() != 0;
		}
		// Other values go by their text: only "true" in any case is true, so 'yes' is false.
		return Boolean.valueOf(v.toString().trim());
	}

	public String toString() {
		return toString(null);
	}

	public String toString(Relation r) {
		if (op.equals("NOT")) {
			return "NOT (" + args[0].toString(r) + ")";
		}
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < args.length; i++) {
			sb.append(i > 0 ? " " + op + " " : "").append(args[i].toString(r));
		}
		return sb.append(')').toString();
	}
}
