/*
 * Converts values between SQL types, both for CAST expressions and, through the static cast, for
 * other functions that need a number, date or boolean from another kind of value. evaluate
 * converts the inner expression's result to the return type fixed at construction, and getType
 * turns a type name from the query text into its java.sql.Types code.
 */
package unity.functions;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.JDBCType;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Converts the value of an expression from one SQL type to another (CAST).
 */
public class F_Cast extends Expression {

	private static final long serialVersionUID = 1L;

	/** the expression whose value is converted */
	private Expression expression;

	public F_Cast(Expression e, int fromType, int toType) {
		expression = e;
		returnType = toType;
	}

	public Expression getExpression() {
		return expression;
	}

	public Object evaluate(Tuple t) throws SQLException {
		return cast(expression.evaluate(t), returnType);
	}

	/**
	 * Converts a value to the given SQL type. Null stays null.
	 */
	public static Object cast(Object val, int toType) throws SQLException {
		if (val == null) {
			return null;
		}
		try {
			switch (toType) {
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.LONGNVARCHAR:
			case Types.CLOB:
				return val.toString();
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
				if (val instanceof Number) {
					return Integer.valueOf(((Number) val).intValue());
				}
				// Text goes through BigDecimal so that "12.7" converts: intValue drops the
				// fraction, giving 12, and keeps only the low 32 bits of a larger value.
				return Integer.valueOf(new BigDecimal(val.toString().trim()).intValue());
			case Types.BIGINT:
				if (val instanceof Number) {
					return Long.valueOf(((Number) val).longValue());
				}
				return Long.valueOf(new BigDecimal(val.toString().trim()).longValue());
			case Types.REAL:
			case Types.FLOAT:
			case Types.DOUBLE:
				if (val instanceof Number) {
					return Double.valueOf(((Number) val).doubleValue());
				}
				return Double.valueOf(val.toString().trim());
			case Types.DECIMAL:
			case Types.NUMERIC:
				if (val instanceof BigDecimal) {
					return val;
				}
				return new BigDecimal(val.toString().trim());
			case Types.BOOLEAN:
			case Types.BIT:
				if (val instanceof Boolean) {
					return val;
				}
				if (val instanceof Number) {
					// Only the integer part is tested, so 0.5 gives intValue 0 and thus false.
					return Boolean.valueOf(((Number) val).intValue() != 0);
				}
				// Boolean.valueOf is true only for "true" in any case; any other text gives false
				// rather than an error.
				return Boolean.valueOf(val.toString().trim());
			case Types.DATE:
				if (val instanceof Date) {
					return val;
				}
				if (val instanceof java.util.Date) {
					// Other java.util.Date subclasses, such as Timestamp, keep their millisecond
					// value.
					return new Date(((java.util.Date) val).getTime());
				}
				// Text must have the form yyyy-[m]m-[d]d; Time.valueOf needs hh:mm:ss and
				// Timestamp.valueOf yyyy-[m]m-[d]d hh:mm:ss[.f...].
				return Date.valueOf(val.toString().trim());
			case Types.TIME:
				if (val instanceof Time) {
					return val;
				}
				if (val instanceof java.util.Date) {
					return new Time(((java.util.Date) val).getTime());
				}
				return Time.valueOf(val.toString().trim());
			case Types.TIMESTAMP:
				if (val instanceof Timestamp) {
					return val;
				}
				if (val instanceof java.util.Date) {
					return new Timestamp(((java.util.Date) val).getTime());
				}
				return Timestamp.valueOf(val.toString().trim());
			default:
				// Unlisted type codes return the value unchanged.
				return val;
			}
		} catch (IllegalArgumentException e) {
			// NumberFormatException is an IllegalArgumentException, so bad numeric text as well as
			// bad date text ends up here.
			throw new SQLException("Cannot convert value '" + val + "' to type " + toType);
		}
	}

	/**
	 * Returns the java.sql.Types code of an SQL type name such as VARCHAR(20) or DECIMAL(10,2).
	 */
	public static int getType(String name) throws SQLException {
		// Everything from the first "(" is dropped, so "decimal(10,2)" becomes "DECIMAL" before
		// the aliases are applied.
		String n = name.toUpperCase().replaceAll("\\(.*", "").trim();
		n = n.equals("INT") ? "INTEGER" : n.equals("DEC") ? "DECIMAL" : n.equals("DOUBLE PRECISION") ? "DOUBLE"
				: n.equals("CHARACTER") ? "CHAR" : n.startsWith("CHARACTER VARYING") || n.equals("TEXT") ? "VARCHAR" : n;
		try {
			// JDBCType.valueOf throws IllegalArgumentException for any name that is not one of its
			// constants.
			return JDBCType.valueOf(n).getVendorTypeNumber();
		} catch (IllegalArgumentException e) {
			throw new SQLException("Unknown type in CAST: " + name);
		}
	}

	public String toString() {
		return toString(null);
	}

	public String toString(Relation relation) {
		return "CAST(" + expression.toString(relation) + " AS " + JDBCType.valueOf(returnType).getName() + ")";
	}
}
