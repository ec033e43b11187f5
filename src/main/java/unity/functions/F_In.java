package unity.functions;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * A comparison of a value with the values of a list or of a subquery that must hold for one of
 * them (x op ANY, and IN as = ANY) or for all of them (x op ALL, and NOT IN as <> ALL). As in SQL,
 * the value is null when the result depends on a null.
 */
public class F_In extends Expression {

	private static final long serialVersionUID = 1L;

	private Expression value;
	private Expression[] list;
	private F_SubQuery subquery;
	private String op;
	private boolean all;

	public F_In(Expression value, Expression[] list, F_SubQuery subquery, String op, boolean all) {
		this.value = value;
		this.list = list;
		this.subquery = subquery;
		this.op = op;
		this.all = all;
		returnType = Types.BOOLEAN;
	}

	public Object evaluate(Tuple t) throws SQLException {
		ArrayList<Object> vals;
		if (subquery != null) {
			vals = subquery.values(t);
		} else {
			vals = new ArrayList<Object>(list.length);
			for (Expression e : list) {
				vals.add(e.evaluate(t));
			}
		}
		Object v = value.evaluate(t);
		// With an empty list, ANY is false and ALL is true, even when the value is null.
		if (vals.isEmpty() || v == null) {
			return vals.isEmpty() ? all : null;
		}
		boolean unknown = false;
		for (Object x : vals) {
			if (x == null) {
				unknown = true;
			} else if (F_Compare.test(op, F_Compare.compare(v, x)) != all) {
				return !all;
			}
		}
		// 1 IN (2, NULL) is null, while 1 IN (1, NULL) is true.
		return unknown ? null : all;
	}

	public String toString() {
		return toString(null);
	}

	public String toString(Relation r) {
		StringBuilder sb = new StringBuilder(value.toString(r)).append(' ').append(op).append(all ? " ALL (" : " ANY (");
		if (subquery != null) {
			sb.append(subquery);
		} else {
			for (int i = 0; i < list.length; i++) {
				sb.append(i > 0 ? ", " : "").append(list[i].toString(r));
			}
		}
		return sb.append(')').toString();
	}
}
