package unity.query;

import java.sql.SQLException;

import unity.operators.Operator;
import unity.operators.SetUnion;

/**
 * This class holds the difference (EXCEPT) node of the query operation tree. The
 * first child is the left query and the second child the right query.
 */
public class LQExceptNode extends LQNode {

	private static final long serialVersionUID = 1L;

	/** If true, duplicates are kept in the result (EXCEPT ALL) */
	private boolean keepDuplicates;

	public LQExceptNode(boolean duplicates) {
		super();
		keepDuplicates = duplicates;
		type = DIFFERENCE;
	}

	public String generateSQL() {
		if (keepDuplicates) {
			return "EXCEPT ALL";
		}
		return "EXCEPT";
	}

	public String toString() {
		StringBuilder buf = new StringBuilder(50);
		buf.append("EXCEPT ");
		if (keepDuplicates) {
			buf.append("ALL ");
		}
		buf.append(super.toString());
		return buf.toString();
	}

	public Operator buildOperator(Operator[] childrenOperators, GlobalQuery gq, SubQuery sq) throws SQLException {
		// Shares the set operator builder with INTERSECT, selected by the EXCEPT mode.
		return LQIntersectNode.buildSetOperator(this, childrenOperators, SetUnion.EXCEPT, keepDuplicates);
	}

	public void computeCost() {
		// Both inputs are read once. The left input's row count is the estimate, as EXCEPT only
		// removes rows from the left side.
		long inputRows1 = getChild(0).getRows();
		long inputRows2 = getChild(1).getRows();
		cost = (inputRows1 + inputRows2) * PREDICATE_EVALUATE_COST;
		rows = inputRows1;
	}
}
