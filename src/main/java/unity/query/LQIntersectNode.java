package unity.query;

import java.sql.SQLException;

import unity.operators.Operator;

/**
 * This class holds the intersection (INTERSECT) node of the query operation tree. The
 * first child is the left query and the second child the right query.
 */
public class LQIntersectNode extends LQNode {

	private static final long serialVersionUID = 1L;

	/** If true, duplicates are kept in the result (INTERSECT ALL) */
	private boolean keepDuplicates;

	public LQIntersectNode(boolean duplicates) {
		super();
		keepDuplicates = duplicates;
		type = INTERSECTION;
	}

	public String generateSQL() {
		if (keepDuplicates) {
			return "INTERSECT ALL";
		}
		return "INTERSECT";
	}

	public String toString() {
		StringBuilder buf = new StringBuilder(50);
		buf.append("INTERSECT ");
		if (keepDuplicates) {
			buf.append("ALL ");
		}
		buf.append(super.toString());
		return buf.toString();
	}

	public Operator buildOperator(Operator[] childrenOperators, GlobalQuery gq, SubQuery sq) throws SQLException {
		// TODO(issue 4): build the INTERSECT operator (merge of both sorted inputs) for queries over
		// several sources.
		throw new SQLException("INTERSECT over several sources is not supported by the Unity engine yet.");
	}

	public void computeCost() {
		long inputRows1 = getChild(0).getRows();
		long inputRows2 = getChild(1).getRows();
		cost = (inputRows1 + inputRows2) * PREDICATE_EVALUATE_COST;
		rows = inputRows1;
	}
}
