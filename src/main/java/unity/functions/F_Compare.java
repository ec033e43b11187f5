package unity.functions;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.util.StringFunc;

/**
 * Compares the values of two expressions (=, <>, !=, <, >, <=, >=). The value is null when
 * either side is null.
 */
public class F_Compare extends Expression {

	private static final long serialVersionUID = 1L;

	private Expression left, right;
	private String op;

	public F_Compare(Expression left, String op, Expression right) {
		this.left = left;
		this.op = op;
		this.right = right;
		returnType = Types.BOOLEAN;
	}

	public Object evaluate(Tuple t) throws SQLException {
		Object a = left.evaluate(t), b;
		// The right side is not evaluated when the left side is null.
		if (a == null || (b = right.evaluate(t)) == null) {
			return null;
		}
		return test(op, compare(a, b));
	}

	/**
	 * The result of a comparison operator for the result c of compare.
	 */
	public static boolean test(String op, int c) {
		switch (op) {
		case "=":
			return c == 0;
		case "<":
			return c < 0;
		case ">":
			return c > 0;
		case "<=":
			return c <= 0;
		case ">=":
			return c >= 0;
		// Any other operator, "<>" or "!=", means not equal.
		default:
			return c != 0;
		}
	}

	/**
	 * Compares two non-null values as SQL does: numbers by value whatever their class, strings
	 * without trailing blanks, and a string with a number, date or boolean by converting the
	 * string.
	 *
	 * @throws SQLException if the values cannot be compared
	 */
	public static int compare(Object a, Object b) throws SQLException {
		if (a instanceof Number && b instanceof Number) {
			// Integers compare exactly as longs. Mixed numbers compare as decimals, so 1 equals
			// 1.0.
			if (isIntegral(a) && isIntegral(b)) {
				return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
			}
			return toDecimal((Number) a).compareTo(toDecimal((Number) b));
		}
		if (a instanceof String && b instanceof String) {
			// signum, so callers rely only on the sign.
			return Integer.signum(StringFunc.compareStringsANSI((String) a, (String) b));
		}
		if (a instanceof String) {
			// Puts the string on the right and negates the result, so only that case needs
			// converting.
			return -compare(b, a);
		}
		if (b instanceof String) {
			// Timestamp is tested before Time and Date because both extend java.util.Date. A
			// failed conversion throws, as in 5 = 'abc'.
			int type = (a instanceof Number) ? Types.DECIMAL : (a instanceof java.sql.Timestamp) ? Types.TIMESTAMP
					: (a instanceof java.sql.Time) ? Types.TIME : (a instanceof java.util.Date) ? Types.DATE
					: (a instanceof Boolean) ? Types.BOOLEAN : Types.OTHER;
			if (type != Types.OTHER) {
				// Compares by value, not text: 10 < '9.5' is false.
				return compare(a, F_Cast.cast(b, type));
			}
		}
		if (a instanceof java.util.Date && b instanceof java.util.Date) {
			return ((java.util.Date) a).compareTo((java.util.Date) b);
		}
		if (a instanceof Boolean && b instanceof Boolean) {
			return ((Boolean) a).compareTo((Boolean) b);
		}
		// For example, a number compared with a boolean.
		throw new SQLException("Cannot compare a value of type " + a.getClass().getSimpleName() + " with a value of type "
				+ b.getClass().getSimpleName() + ".");
	}

	static boolean isIntegral(Object n) {
		return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
	}

	static BigDecimal toDecimal(Number n) {
		if (n instanceof BigDecimal) {
			return (BigDecimal) n;
		}
		if (isIntegral(n)) {
			return BigDecimal.valueOf(n.longValue());
		}
		if (n instanceof Double || n instanceof Float) {
			// valueOf uses the double's shortest text, so the double 0.1 equals the decimal 0.1.
			return BigDecimal.valueOf(n.doubleValue());
		}
		// Other Number kinds, such as BigInteger, go through their text.
		return new BigDecimal(n.toString());
	}

	public String toString() {
		return left + " " + op + " " + right;
	}

	public String toString(Relation r) {
		return left.toString(r) + " " + op + " " + right.toString(r);
	}
}
