package unity.functions;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Arithmetic (+, -, *, /, %), string concatenation (||) and unary minus. The value is null
 * when an operand is null. Integers give integers (Long if either is a Long), any decimal
 * gives a decimal (a quotient keeps the larger scale of the operands, truncated) and any
 * floating point number gives a Double.
 */
public class F_Arith extends Expression {

	private static final long serialVersionUID = 1L;

	/** the left operand, null for a unary operator */
	private Expression left;
	private Expression right;
	private String op;

	public F_Arith(Expression left, String op, Expression right, int type) {
		this.left = left;
		this.op = op;
		this.right = right;
		returnType = type;
	}

	public Object evaluate(Tuple t) throws SQLException {
		Object b = right.evaluate(t);
		if (left == null) {
			// Unary + returns the operand unchanged, even if it is not a number. Unary - computes
			// 0 - x, so -(Long 5) stays a Long.
			return (b == null || op.equals("+")) ? b : compute("-", 0, b);
		}
		Object a = left.evaluate(t);
		if (a == null || b == null) {
			return null;
		}
		return compute(op, a, b);
	}

	/**
	 * Applies the operator to two non-null values.
	 */
	public static Object compute(String op, Object a, Object b) throws SQLException {
		if (op.equals("||")) {
			// Joins the text of any two values: 1 || 'a' gives "1a".
			return a.toString() + b;
		}
		Number x = number(a), y = number(b);
		char c = op.charAt(0);
		// The zero check covers every number type, so 5.0 / 0 throws instead of giving Infinity.
		if ((c == '/' || c == '%') && y.doubleValue() == 0) {
			throw new SQLException("Division by zero");
		}
		if (F_Compare.isIntegral(x) && F_Compare.isIntegral(y)) {
			long p = x.longValue(), q = y.longValue();
			// Integer division truncates: 7 / 2 gives 3.
			long r = c == '+' ? p + q : c == '-' ? p - q : c == '*' ? p * q : c == '/' ? p / q : p % q;
			// The result is an Integer unless an operand is a Long or the result does not fit:
			// 2000000000 + 2000000000 gives the Long 4000000000.
			if (x instanceof Long || y instanceof Long || r != (int) r) {
				return r;
			}
			return (int) r;
		}
		if (x instanceof Double || x instanceof Float || y instanceof Double || y instanceof Float) {
			double p = x.doubleValue(), q = y.doubleValue();
			return c == '+' ? p + q : c == '-' ? p - q : c == '*' ? p * q : c == '/' ? p / q : p % q;
		}
		// The quotient keeps the larger scale and rounds toward zero: 1.00 / 3 gives 0.33, and 10
		// / 4.0 gives 2.5.
		BigDecimal p = F_Compare.toDecimal(x), q = F_Compare.toDecimal(y);
		return c == '+' ? p.add(q) : c == '-' ? p.subtract(q) : c == '*' ? p.multiply(q)
				: c == '/' ? p.divide(q, Math.max(p.scale(), q.scale()), RoundingMode.DOWN) : p.remainder(q);
	}

	private static Number number(Object v) throws SQLException {
		if (v instanceof Number) {
			return (Number) v;
		}
		// Strings and other non-numbers go through DECIMAL, so '3' + 1 gives the BigDecimal 4.
		// Text that is not a number throws SQLException.
		return (Number) F_Cast.cast(v, java.sql.Types.DECIMAL);
	}

	public String toString() {
		return left == null ? op + right : "(" + left + " " + op + " " + right + ")";
	}

	public String toString(Relation r) {
		return left == null ? op + right.toString(r) : "(" + left.toString(r) + " " + op + " " + right.toString(r) + ")";
	}
}
