package unity.query;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.functions.Expression;
import unity.operators.MergeSort;
import unity.operators.Operator;
import unity.operators.Projection;
import unity.operators.SetUnion;
import unity.predicates.SortComparator;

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
		// INTERSECT and EXCEPT share this builder; the kind value tells SetUnion which of the two
		// it computes, and keepDuplicates selects the ALL form.
		return buildSetOperator(this, childrenOperators, SetUnion.INTERSECT, keepDuplicates);
	}

	/**
	 * Builds INTERSECT or EXCEPT of the two inputs: both are sorted on all columns (after casts
	 * that make their columns union-compatible) and merged.
	 */
	static Operator buildSetOperator(LQNode node, Operator[] in, int kind, boolean all) throws SQLException {
		Relation left = in[0].getOutputRelation(), right = in[1].getOutputRelation();
		Expression[] leftExpr = new Expression[left.getNumAttributes()];
		Expression[] rightExpr = new Expression[right.getNumAttributes()];
		// unionCompatible sets convert[0] or convert[1] when that input needs casts. Only then is
		// a Projection placed under its sort.
		boolean[] convert = new boolean[2];
		Relation out = Relation.unionCompatible(left, right, leftExpr, rightExpr, convert);
		// The sort key is every column in order, all ascending. Both inputs use the same
		// comparator, so equal rows come out in the same order on both sides for the merge.
		int[] locs = new int[leftExpr.length];
		boolean[] asc = new boolean[locs.length];
		for (int i = 0; i < locs.length; i++) {
			locs[i] = i;
			asc[i] = true;
		}
		SortComparator sorter = new SortComparator(locs, asc);
		Operator[] sorted = new Operator[2];
		for (int i = 0; i < 2; i++) {
			Operator op = convert[i] ? new Projection(in[i], i == 0 ? leftExpr : rightExpr, out, node) : in[i];
			sorted[i] = new MergeSort(op, node.getMemorySize(), sorter, node);
		}
		node.setOutputRelation(out);
		Operator op = new SetUnion(sorted, sorter, out, kind, all);
		op.setQueryNode(node);
		node.setOperator(op);
		return op;
	}

	public void computeCost() {
		long inputRows1 = getChild(0).getRows();
		long inputRows2 = getChild(1).getRows();
		// Cost counts one comparison per input row and leaves out the child costs. For example,
		// 1000 and 500 rows give 1500 * PREDICATE_EVALUATE_COST.
		cost = (inputRows1 + inputRows2) * PREDICATE_EVALUATE_COST;
		// The result never has more rows than the left input, so its count is the estimate.
		rows = inputRows1;
	}
}
