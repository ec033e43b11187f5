package unity.functions;

import java.sql.SQLException;
import java.sql.Types;
import java.util.regex.Pattern;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * [NOT] LIKE with an optional ESCAPE character: % matches any text and _ any one character.
 */
public class F_Like extends Expression {

	private static final long serialVersionUID = 1L;

	private Expression value, pattern, escape;
	private boolean not;

	/** the last pattern text (with its escape) and its regular expression */
	private transient String lastPattern;
	private transient Pattern regex;

	public F_Like(Expression value, Expression pattern, Expression escape, boolean not) {
		this.value = value;
		this.pattern = pattern;
		this.escape = escape;
		this.not = not;
		returnType = Types.BOOLEAN;
	}

	public Object evaluate(Tuple t) throws SQLException {
		Object v = value.evaluate(t), p = pattern.evaluate(t);
		Object e = (escape == null) ? "" : escape.evaluate(t);
		if (v == null || p == null || e == null) {
			return null;
		}
		String key = e + "\u0000" + p;
		if (!key.equals(lastPattern)) {
			String s = p.toString(), esc = e.toString();
			StringBuilder re = new StringBuilder();
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (esc.length() > 0 && c == esc.charAt(0) && i + 1 < s.length()) {
					c = s.charAt(++i);
				} else if (c == '%' || c == '_') {
					re.append(c == '%' ? ".*" : ".");
					continue;
				}
				re.append(Character.isLetterOrDigit(c) ? "" : "\\").append(c);
			}
			regex = Pattern.compile(re.toString(), Pattern.DOTALL);
			lastPattern = key;
		}
		return regex.matcher(v.toString()).matches() != not;
	}

	public String toString() {
		return toString(null);
	}

	public String toString(Relation r) {
		return value.toString(r) + (not ? " NOT LIKE " : " LIKE ") + pattern.toString(r)
				+ (escape == null ? "" : " ESCAPE " + escape.toString(r));
	}
}
