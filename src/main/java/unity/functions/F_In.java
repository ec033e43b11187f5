package unity.functions;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * [NOT] IN of a value in a list of expressions or in the values of a subquery. As in SQL, the
 * value is null when no element is equal but some element (or the value) is null.
 */
public class F_In extends Expression {

	private static final long serialVersionUID = 1L;

	private Expression value;
	private Expression[] list;
	private F_SubQuery subquery;
	private boolean not;

	public F_In(Expression value, Expression[] list, F_SubQuery subquery, boolean not) {
		this.value = value;
		this.list = list;
		this.subquery = subquery;
		this.not = not;
		returnType = Types.BOOLEAN;
	}

	public Object evaluate(Tuple t) throws SQLException {
		Object v = value.evaluate(t);
		if (v == null) {
			return null;
		}
		ArrayList<Object> vals;
		if (subquery != null) {
			vals = subquery.values(t);
		} else {
			vals = new ArrayList<Object>(list.length);
			for (Expression e : list) {
				vals.add(e.evaluate(t));
			}
		}
		boolean unknown = false;
		for (Object x : vals) {
			if (x == null) {
				unknown = true;
			} else if (F_Compare.compare(v, x) == 0) {
				return !not;
			}
		}
		return unknown ? null : not;
	}

	public String toString() {
		return toString(null);
	}

	public String toString(Relation r) {
		StringBuilder sb = new StringBuilder(value.toString(r)).append(not ? " NOT IN (" : " IN (");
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
