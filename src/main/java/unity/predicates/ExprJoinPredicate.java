package unity.predicates;

import java.io.Serializable;
import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.functions.Expression;
import unity.jdbc.UnityDriver;
import unity.util.HashFunc;

/**
 * This class extends JoinPredicate to join on equality of pairs of expressions, one
 * evaluated on each input (for example a field of one input and a cast of a field of the
 * other input).
 * <p>An optional filter predicate is applied after the expressions match.
 */
public class ExprJoinPredicate extends JoinPredicate implements Serializable {
	private static final long serialVersionUID = 1L;
	private Expression[] expr1;
	private Expression[] expr2;
	/**
	 * Scratch buffer overwritten by every getHashKey call.
	 */
	private Object[] vals;

	public ExprJoinPredicate(Expression[] e1, Expression[] e2, SelectionPredicate filterPredicate) {
		super();
		expr1 = e1;
		expr2 = e2;
		this.filterPredicate = filterPredicate;
		// The buffer is sized by the first input's expressions but getHashKey fills it for either
		// input, so both arrays are expected to have the same length.
		vals = new Object[expr1.length];
	}

	/**
	 * Returns the expression at position idx of input num (1 for the first input, any other value
	 * for the second).
	 */
	public Expression getExpression(int num, int idx) throws SQLException {
		Expression[] e = (num == 1) ? expr1 : expr2;
		if (idx < 0 || idx >= e.length) {
			throw new SQLException("No join expression " + idx + " for input " + num);
		}
		return e[idx];
	}

	/**
	 * Swaps the expression arrays so the inputs trade places. The query node and filter are
	 * carried over unchanged, and the copy is marked inverse.
	 */
	public JoinPredicate inversePredicate() {
		ExprJoinPredicate pred = new ExprJoinPredicate(expr2, expr1, filterPredicate);
		pred.queryNode = queryNode;
		pred.inverse = true;
		return pred;
	}

	/**
	 * A null value on either side never matches, as NULL = NULL is not true in SQL. The right
	 * expression is evaluated only after the left one gave a value, and the filter runs only after
	 * every key pair matched.
	 */
	public boolean isEqual(Tuple t1, Tuple t2) throws SQLException {
		try {
			for (int i = 0; i < expr1.length; i++) {
				Object c1 = expr1[i].evaluate(t1);
				if (c1 == null) {
					return false;
				}
				Object c2 = expr2[i].evaluate(t2);
				if (c2 == null) {
					return false;
				}
				if (!compare(c1, c2)) {
					return false;
				}
			}
			if (filterPredicate == null) {
				return true;
			}
			return evaluateFilter(t1, t2);
		} catch (Exception e) {
			throw new SQLException(UnityDriver.i18n.getString("AttrJoinPredicate.JoinError") + e);
		}
	}

	@SuppressWarnings("unchecked")
	public boolean isLessThan(Tuple t1, Tuple t2) throws SQLException {
		try {
			for (int i = 0; i < expr1.length; i++) {
				Comparable<Object> c1 = (Comparable<Object>) expr1[i].evaluate(t1);
				Comparable<Object> c2 = (Comparable<Object>) expr2[i].evaluate(t2);
				if (c1 != null && c2 != null) {
					int val = c1.compareTo(c2);
					if (val != 0) {
						return (val < 0);
					}
				} else if (c1 == null && c2 != null) {
					return true;
				} else if (c1 != null && c2 == null) {
					return false;
				}
			}
			return false;
		} catch (Exception e) {
			throw new SQLException(UnityDriver.i18n.getString("AttrJoinPredicate.JoinError") + e);
		}
	}

	public String toString(Relation relation1, Relation relation2) {
		StringBuilder sb = new StringBuilder(250);
		for (int i = 0; i < expr1.length; i++) {
			if (i > 0) {
				sb.append(" AND ");
			}
			sb.append(expr1[i].toString(relation1) + " = " + expr2[i].toString(relation2));
		}
		if (filterPredicate != null) {
			Relation joined = new Relation(relation1);
			joined.mergeRelation(relation2);
			if (sb.length() > 0) {
				sb.append(" AND ");
			}
			sb.append(filterPredicate.toString(joined));
		}
		return sb.toString();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(250);
		for (int i = 0; i < expr1.length; i++) {
			if (i > 0) {
				sb.append(" AND ");
			}
			sb.append(expr1[i] + " = " + expr2[i]);
		}
		if (filterPredicate != null) {
			if (sb.length() > 0) {
				sb.append(" AND ");
			}
			sb.append(filterPredicate.toString());
		}
		return sb.toString();
	}

	public int getHashKeyInput1(Tuple t) throws SQLException {
		return getHashKey(t, expr1);
	}

	public int getHashKeyInput2(Tuple t) throws SQLException {
		return getHashKey(t, expr2);
	}

	// status 1 marks a tuple with a null join value, 0 a hashable one
	private int getHashKey(Tuple t, Expression[] expr) throws SQLException {
		for (int i = 0; i < expr.length; i++) {
			vals[i] = expr[i].evaluate(t);
			if (vals[i] == null) {
				t.setStatus(Tuple.STATUS_WAS_NULL);
				return 0;
			}
		}
		t.setStatus(Tuple.STATUS_CLEAR);
		return HashFunc.hash(vals);
	}

	/**
	 * Every key is an equality, so both hash keys and sorting on the keys are usable.
	 */
	public boolean isEquiJoin() {
		return true;
	}
}
