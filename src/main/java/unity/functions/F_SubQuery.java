package unity.functions;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.operators.Operator;
import unity.query.SubQuery;

/**
 * The value of a subquery that the Unity engine runs: its only value (a scalar subquery), whether
 * it has a row (EXISTS), or the values of its first column (for IN). The outer tuple is the
 * parent tuple of the subquery while it runs, so a correlated subquery reads the outer fields
 * from it. A subquery that is not correlated runs once.
 */
public class F_SubQuery extends Expression {

	private static final long serialVersionUID = 1L;

	/**
	 * LIST must stay the largest, and 2 - mode gives the row limit for the others.
	 */
	public static final int SCALAR = 0, EXISTS = 1, LIST = 2;

	private Operator op;
	private SubQuery sq;
	private int mode;

	/** the values of a subquery that is not correlated, once it has run */
	private transient ArrayList<Object> cache;

	public F_SubQuery(Operator op, SubQuery sq, int mode, int type) {
		this.op = op;
		this.sq = sq;
		this.mode = mode;
		// EXISTS is always BOOLEAN, whatever type is given.
		returnType = (mode == EXISTS) ? Types.BOOLEAN : type;
	}

	public Object evaluate(Tuple t) throws SQLException {
		ArrayList<Object> v = values(t);
		if (mode == EXISTS) {
			// A single row makes EXISTS true, even if its value is null.
			return !v.isEmpty();
		}
		if (v.size() > 1) {
			throw new SQLException("A subquery used as a value returned more than one row: " + sq);
		}
		// A scalar subquery with no rows gives null.
		return v.isEmpty() ? null : v.get(0);
	}

	/**
	 * Runs the subquery for the outer tuple t and returns the values of its first column (only
	 * as many as the mode needs).
	 */
	public ArrayList<Object> values(Tuple t) throws SQLException {
		if (cache != null) {
			// The same list is returned on every call, so callers must not change it.
			return cache;
		}
		ArrayList<Object> vals = new ArrayList<Object>();
		Tuple parent = sq.getParentTuple();
		// The outer tuple is restored in finally, so an enclosing run keeps its own tuple even
		// when this one throws.
		sq.setParentTuple(t);
		try {
			op.init();
			Tuple r = new Tuple();
			// SCALAR reads at most 2 rows (enough to detect a second one), EXISTS at most 1, and
			// LIST reads them all.
			while ((mode == LIST || vals.size() < 2 - mode) && op.next(r)) {
				vals.add(r.getObject(0));
			}
			op.close();
		} finally {
			sq.setParentTuple(parent);
		}
		if (!sq.isCorrelated()) {
			// A correlated subquery runs again for each outer tuple. The cache is transient, so it
			// also runs again after deserialization.
			cache = vals;
		}
		return vals;
	}

	public String toString() {
		return (mode == EXISTS ? "EXISTS " : "") + sq;
	}

	/**
	 * A field of an outer query read by a correlated subquery: its value is taken from the parent
	 * tuple of the nearest enclosing subquery whose tuple has the field.
	 */
	public static class OuterField extends Expression {

		private static final long serialVersionUID = 1L;

		private SubQuery sq;
		private Object field;

		public OuterField(SubQuery sq, Object field, int type) {
			this.sq = sq;
			this.field = field;
			returnType = type;
		}

		public Object evaluate(Tuple t) throws SQLException {
			// Searches from the innermost subquery outward, so an inner field hides an outer one
			// with the same name. Null parent tuples are skipped.
			for (SubQuery s = sq; s != null; s = s.getParent()) {
				Tuple p = s.getParentTuple();
				Relation r = (p == null) ? null : p.getRelation();
				int i = (r == null) ? -1 : r.getAttributeIndex(field);
				if (i >= 0) {
					return p.getObject(i);
				}
			}
			throw new SQLException("Field " + field + " not found in input relation.");
		}

		public String toString() {
			return "OUTER " + field;
		}
	}
}
