/*
 * Evaluates LIKE by turning the pattern into a Java regular expression that must match the whole
 * value text. The compiled expression is kept and rebuilt only when the pattern value changes, so
 * a constant pattern compiles once.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;
import java.util.regex.Pattern;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * [NOT] LIKE: % in the pattern matches any text and _ any one character.
 */
public class F_Like extends Expression {

	private static final long serialVersionUID = 1L;

	private Expression value, pattern;
	private boolean not;

	/** the last pattern and its regular expression */
	private transient String lastPattern;
	private transient Pattern regex;

	public F_Like(Expression value, Expression pattern, boolean not) {
		this.value = value;
		this.pattern = pattern;
		this.not = not;
		returnType = Types.BOOLEAN;
	}

	public Object evaluate(Tuple t) throws SQLException {
		Object v = value.evaluate(t), p = pattern.evaluate(t);
		if (v == null || p == null) {
			return null;
		}
		// The transient cache fields are null after deserialization, so the first call always
		// compiles.
		if (!p.equals(lastPattern)) {
			StringBuilder re = new StringBuilder();
			for (char c : p.toString().toCharArray()) {
				// Letters and digits are kept and any other character is escaped so it matches
				// literally; for example "a_%" becomes "a..*".
				re.append(c == '%' ? ".*" : c == '_' ? "." : Character.isLetterOrDigit(c) ? "" + c : "\\" + c);
			}
			// DOTALL lets % and _ match line breaks too.
			regex = Pattern.compile(re.toString(), Pattern.DOTALL);
			lastPattern = p.toString();
		}
		return regex.matcher(v.toString()).matches() != not;
	}

	public String toString() {
		return toString(null);
	}

	public String toString(Relation r) {
		return value.toString(r) + (not ? " NOT LIKE " : " LIKE ") + pattern.toString(r);
	}
}
