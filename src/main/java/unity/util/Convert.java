package unity.util;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.concurrent.atomic.AtomicInteger;

import unity.engine.TypeValue;

/**
 * Static conversions between Java values and the byte encodings used by the
 * tuple and attribute formats (unity.engine.Tuple, unity.engine.Attribute).
 * <p>
 * Every multi-byte number is written big-endian: toByte(int) gives 4 bytes
 * that toInt(byte[],int) reads back, toByte(long) 8 bytes for toLong,
 * toByte(short) 2 bytes for toShort, toByte(float) 4 bytes for toFloat and
 * toByte(double) 8 bytes for toDouble. A string written by toByteWithLen is a
 * 4-byte length (the number of bytes that follow) and then its UTF-8 bytes;
 * toStringWithLen reads it back.
 */
public class Convert {

	/** Bytes taken by the length prefix of toByteWithLen. */
	private static final int LEN_SIZE = 4;

	/**
	 * Tests one bit of a byte.
	 * 
	 * @param b		the byte
	 * @param bit	bit position, 0 (lowest) to 7
	 * @return true if the bit is 1
	 */
	public static boolean isBitSet(byte b, byte bit) {
		return ((b >> bit) & 1) != 0;
	}

	/**
	 * Returns a byte with one bit set or cleared.
	 * 
	 * @param b		the byte
	 * @param bit	bit position, 0 (lowest) to 7
	 * @param val	true sets the bit, false clears it
	 * @return the changed byte
	 */
	public static byte setBit(byte b, byte bit, boolean val) {
		if (val) {
			return (byte) (b | (1 << bit));
		}
		return (byte) (b & ~(1 << bit));
	}

	/* ---------------- numbers to bytes ---------------- */

	/**
	 * Encodes an int in 4 bytes.
	 */
	public static byte[] toByte(int val) {
		byte[] b = new byte[4];
		toByte(val, b, 0);
		return b;
	}

	/**
	 * Writes an int in 4 bytes at offset.
	 */
	public static void toByte(int val, byte[] data, int offset) {
		data[offset] = (byte) (val >>> 24);
		data[offset + 1] = (byte) (val >>> 16);
		data[offset + 2] = (byte) (val >>> 8);
		data[offset + 3] = (byte) val;
	}

	/**
	 * Encodes a long in 8 bytes.
	 */
	public static byte[] toByte(long val) {
		byte[] b = new byte[8];
		toByte(val, b, 0);
		return b;
	}

	/**
	 * Writes a long in 8 bytes at offset.
	 */
	public static void toByte(long val, byte[] data, int offset) {
		for (int i = 7; i >= 0; i--) {
			data[offset + i] = (byte) val;
			val >>>= 8;
		}
	}

	/**
	 * Encodes a short in 2 bytes.
	 */
	public static byte[] toByte(short val) {
		byte[] b = new byte[2];
		toByte(val, b, 0);
		return b;
	}

	/**
	 * Writes a short in 2 bytes at offset.
	 */
	public static void toByte(short val, byte[] data, int offset) {
		data[offset] = (byte) (val >>> 8);
		data[offset + 1] = (byte) val;
	}

	/**
	 * Encodes a float in 4 bytes (its IEEE 754 bits).
	 */
	public static byte[] toByte(float val) {
		return toByte(Float.floatToIntBits(val));
	}

	/**
	 * Encodes a double in 8 bytes (its IEEE 754 bits).
	 */
	public static byte[] toByte(double val) {
		return toByte(Double.doubleToLongBits(val));
	}

	/**
	 * Encodes a string without a length. Attribute.convertAttribute decodes
	 * these bytes with the platform's default charset, so they are encoded with
	 * it too.
	 */
	public static byte[] toByte(String val) {
		return val.getBytes();
	}

	/* ---------------- bytes to numbers ---------------- */

	/**
	 * Reads 4 bytes at offset as an int.
	 */
	public static int toInt(byte[] data, int offset) {
		return ((data[offset] & 0xFF) << 24)
				| ((data[offset + 1] & 0xFF) << 16)
				| ((data[offset + 2] & 0xFF) << 8)
				| (data[offset + 3] & 0xFF);
	}

	/**
	 * Reads 8 bytes at offset as a long.
	 */
	public static long toLong(byte[] data, int offset) {
		long val = 0;
		for (int i = 0; i < 8; i++) {
			val = (val << 8) | (data[offset + i] & 0xFF);
		}
		return val;
	}

	/**
	 * Reads 2 bytes at offset as a short.
	 */
	public static short toShort(byte[] data, int offset) {
		return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
	}

	/**
	 * Reads 4 bytes at offset as a float.
	 */
	public static float toFloat(byte[] data, int offset) {
		return Float.intBitsToFloat(toInt(data, offset));
	}

	/**
	 * Reads 8 bytes at offset as a double.
	 */
	public static double toDouble(byte[] data, int offset) {
		return Double.longBitsToDouble(toLong(data, offset));
	}

	/* ---------------- length-prefixed strings ---------------- */

	/**
	 * Encodes a string as a 4-byte length followed by its UTF-8 bytes.
	 */
	public static byte[] toByteWithLen(String val) {
		byte[] str = val.getBytes(StandardCharsets.UTF_8);
		byte[] b = new byte[LEN_SIZE + str.length];
		toByte(str.length, b, 0);
		System.arraycopy(str, 0, b, LEN_SIZE, str.length);
		return b;
	}

	/**
	 * Reads a string written by toByteWithLen at offset.
	 */
	public static String toStringWithLen(byte[] data, int offset) {
		int len = toInt(data, offset);
		return new String(data, offset + LEN_SIZE, len, StandardCharsets.UTF_8);
	}

	/**
	 * Reads a string written by toByteWithLen at the position held by pos, and
	 * moves pos past it, so that consecutive strings can be read in turn.
	 */
	public static String toStringWithLen(byte[] data, AtomicInteger pos) {
		int offset = pos.get();
		int len = toInt(data, offset);
		pos.set(offset + LEN_SIZE + len);
		return new String(data, offset + LEN_SIZE, len, StandardCharsets.UTF_8);
	}

	/**
	 * Reads a decimal that Attribute wrote with toByteWithLen(value.toString()).
	 * Attribute passes the first byte of the value (the highest byte of the
	 * length prefix) and the offset just after it, so the other three length
	 * bytes start at offset and the text follows them.
	 * 
	 * @param data		encoded bytes
	 * @param first		first byte of the length prefix
	 * @param offset	position just after that byte
	 * @return the decimal value
	 * @throws NumberFormatException if the text is not a number
	 */
	public static BigDecimal toBigDecimal(byte[] data, byte first, int offset) {
		int len = ((first & 0xFF) << 24)
				| ((data[offset] & 0xFF) << 16)
				| ((data[offset + 1] & 0xFF) << 8)
				| (data[offset + 2] & 0xFF);
		String text = new String(data, offset + LEN_SIZE - 1, len, StandardCharsets.UTF_8);
		return new BigDecimal(text.trim());
	}

	/* ---------------- text to typed values ---------------- */

	/**
	 * Converts text to the Java object used for a value of the given type (a
	 * java.sql.Types code, as Attribute uses). Dates, times and timestamps are
	 * read in the JDBC escape forms (yyyy-MM-dd, HH:mm:ss, yyyy-MM-dd
	 * HH:mm:ss[.f...]) or any form StringFunc.convertStringToDate knows.
	 * 
	 * @param val	the text, may be null
	 * @param type	java.sql.Types code of the value
	 * @return the value, or null for null text or empty text of a non-string type
	 * @throws SQLException if the text is not a value of that type
	 */
	public static Object convertStringToObject(String val, int type) throws SQLException {
		return convertStringToObject(val, type, "yyyy-MM-dd", "HH:mm:ss", "yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * Converts text to the Java object used for a value of the given type (a
	 * java.sql.Types code, as Attribute uses), reading dates, times and
	 * timestamps with the given SimpleDateFormat patterns first, then in any
	 * form StringFunc.convertStringToDate knows.
	 * 
	 * @param val		the text, may be null
	 * @param type		java.sql.Types code of the value
	 * @param dateFormat		pattern for DATE values
	 * @param timeFormat		pattern for TIME values
	 * @param timestampFormat	pattern for TIMESTAMP values
	 * @return the value, or null for null text or empty text of a non-string type
	 * @throws SQLException if the text is not a value of that type
	 */
	public static Object convertStringToObject(String val, int type, String dateFormat,
			String timeFormat, String timestampFormat) throws SQLException {
		if (val == null) {
			return null;
		}
		// Character data keeps its text as it is, spaces included.
		if (type == Types.CHAR || type == Types.VARCHAR || type == Types.LONGVARCHAR
				|| type == Types.NCHAR || type == Types.NVARCHAR || type == Types.LONGNVARCHAR
				|| type == Types.CLOB || type == Types.NCLOB) {
			return val;
		}
		String text = val.trim();
		if (text.length() == 0) {
			return null;
		}
		try {
			switch (type) {
			case Types.INTEGER:
			case Types.TINYINT:
				return Integer.valueOf(text);
			case Types.SMALLINT:
				return Short.valueOf(text);
			case Types.BIGINT:
				return Long.valueOf(text);
			case Types.DECIMAL:
			case Types.NUMERIC:
				return new BigDecimal(text);
			case Types.FLOAT:
			case Types.REAL:
				return Float.valueOf(text);
			case Types.DOUBLE:
				return Double.valueOf(text);
			case Types.BOOLEAN:
			case Types.BIT:
				if (text.equalsIgnoreCase("true") || text.equals("1") || text.equalsIgnoreCase("yes")
						|| text.equalsIgnoreCase("t") || text.equalsIgnoreCase("y")) {
					return Boolean.TRUE;
				}
				if (text.equalsIgnoreCase("false") || text.equals("0") || text.equalsIgnoreCase("no")
						|| text.equalsIgnoreCase("f") || text.equalsIgnoreCase("n")) {
					return Boolean.FALSE;
				}
				throw new IllegalArgumentException("not a boolean");
			case Types.DATE: {
				java.util.Date d = parseDate(text, dateFormat);
				if (d == null) {
					break;
				}
				return new java.sql.Date(d.getTime());
			}
			case Types.TIME: {
				java.util.Date d = parseDate(text, timeFormat);
				if (d == null) {
					break;
				}
				return new java.sql.Time(d.getTime());
			}
			case Types.TIMESTAMP: {
				java.util.Date d = parseDate(text, timestampFormat);
				if (d == null) {
					break;
				}
				if (d instanceof java.sql.Timestamp) {
					return d;
				}
				return new java.sql.Timestamp(d.getTime());
			}
			default:
				return val;
			}
		} catch (IllegalArgumentException e) {
			// NumberFormatException is an IllegalArgumentException
		}
		throw new SQLException("Cannot convert '" + val + "' to a value of SQL type " + type);
	}

	/**
	 * Parses a date, time or timestamp with the pattern (the whole text must
	 * match), else with StringFunc.convertStringToDate.
	 * 
	 * @return the date, or null if neither way reads it
	 */
	private static java.util.Date parseDate(String text, String pattern) {
		if (pattern != null) {
			try {
				SimpleDateFormat fmt = new SimpleDateFormat(pattern);
				fmt.setLenient(false);
				ParsePosition pos = new ParsePosition(0);
				java.util.Date d = fmt.parse(text, pos);
				if (d != null && pos.getIndex() == text.length()) {
					return d;
				}
			} catch (IllegalArgumentException e) {
				// a bad pattern: try the known forms
			}
		}
		TypeValue tv = StringFunc.convertStringToDate(text);
		if (tv.value instanceof java.util.Date) {
			return (java.util.Date) tv.value;
		}
		return null;
	}
}
