package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.functions.Expression;
import unity.operators.Operator;
import unity.operators.Projection;
import unity.predicates.AttrJoinPredicate;
import unity.predicates.JoinPredicate;
import unity.predicates.SelectionPredicate;

/**
 * LQCondNode is the root (or an inner node) of a condition of a selection or a join.
 * AND (111), OR (110) and NOT (112) nodes have conditions as children; a comparison
 * (114, content the operator such as "=") has the compared expressions as children.
 * A condition is an expression of boolean value, so it shares the generation of SQL
 * and the required fields with LQExprNode.
 */
public class LQCondNode extends LQExprNode {

	private static final long serialVersionUID = 1L;

	public LQCondNode() {
		super();
	}

	/**
	 * Returns true if the condition is not only a conjunction of equalities between two fields,
	 * i.e. the join it belongs to is not a plain equi-join.
	 */
	public boolean hasExpression() {
		ArrayList<LQNode> conjuncts = new ArrayList<LQNode>();
		collectConjuncts(this, conjuncts);
		for (LQNode c : conjuncts) {
			if (!isFieldEquality(c)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Splits a condition into its AND-ed parts.
	 */
	private static void collectConjuncts(LQNode node, ArrayList<LQNode> conjuncts) {
		if (node == null) {
			return;
		}
		if (node.getType() == AND) {
			for (int i = 0; i < node.getNumChildren(); i++) {
				collectConjuncts(node.getChild(i), conjuncts);
			}
		} else {
			conjuncts.add(node);
		}
	}

	/**
	 * True for a comparison "=" whose two operands are field references.
	 */
	private static boolean isFieldEquality(LQNode node) {
		if (node.getType() != COMPARISON_OP || !"=".equals(node.getContent()) || node.getNumChildren() != 2) {
			return false;
		}
		LQNode left = node.getChild(0);
		LQNode right = node.getChild(1);
		return left != null && right != null && left.getType() == IDENTIFIER && right.getType() == IDENTIFIER
				&& left.getContent() instanceof GQFieldRef && right.getContent() instanceof GQFieldRef;
	}

	/**
	 * Builds the predicate that evaluates this condition on tuples of the given relation.
	 *
	 * @param inputRelation relation of the tuples (null for a condition without fields)
	 * @param gq the global query
	 * @param sq the subquery of the condition
	 * @param proj the projection operator the condition is evaluated under, or null
	 * @return the selection predicate
	 * @throws SQLException if the condition cannot be evaluated by Unity
	 */
	public SelectionPredicate buildSelectionPredicate(Relation inputRelation, GlobalQuery gq, SubQuery sq,
			Projection proj) throws SQLException {
		Expression e = buildExpression(inputRelation, new Attribute(), gq, sq, proj);
		SelectionPredicate pred = new SelectionPredicate(e);
		return pred;
	}

	/**
	 * Builds the join predicate of a join of the outputs of the two children operators. The
	 * equalities between a field of each input become the join keys; the other parts of the
	 * condition are evaluated as a filter on the joined tuples.
	 *
	 * @return the join predicate, or null if the condition has no equality between the inputs
	 */
	public JoinPredicate buildJoinPredicate(Operator[] childrenOperators, LQJoinNode jn, GlobalQuery gq, SubQuery sq)
			throws SQLException {
		Relation left = childrenOperators[0].getOutputRelation();
		Relation right = childrenOperators[1].getOutputRelation();
		if (left == null || right == null) {
			return null;
		}

		ArrayList<LQNode> conjuncts = new ArrayList<LQNode>();
		collectConjuncts(this, conjuncts);

		ArrayList<Integer> leftLocs = new ArrayList<Integer>();
		ArrayList<Integer> rightLocs = new ArrayList<Integer>();
		ArrayList<GQFieldRef> leftFields = new ArrayList<GQFieldRef>();
		ArrayList<GQFieldRef> rightFields = new ArrayList<GQFieldRef>();
		ArrayList<LQNode> rest = new ArrayList<LQNode>();

		for (LQNode c : conjuncts) {
			if (isFieldEquality(c)) {
				Object f1 = c.getChild(0).getContent();
				Object f2 = c.getChild(1).getContent();
				int l1 = left.getAttributeIndex(f1);
				int r2 = right.getAttributeIndex(f2);
				if (l1 >= 0 && r2 >= 0) {
					leftLocs.add(l1);
					rightLocs.add(r2);
					leftFields.add((GQFieldRef) f1);
					rightFields.add((GQFieldRef) f2);
					continue;
				}
				int l2 = left.getAttributeIndex(f2);
				int r1 = right.getAttributeIndex(f1);
				if (l2 >= 0 && r1 >= 0) {
					leftLocs.add(l2);
					rightLocs.add(r1);
					leftFields.add((GQFieldRef) f2);
					rightFields.add((GQFieldRef) f1);
					continue;
				}
			}
			rest.add(c);
		}

		if (leftLocs.size() == 0) {
			return null;
		}

		SelectionPredicate filter = null;
		if (rest.size() > 0) {
			LQCondNode filterCond;
			if (rest.size() == 1 && rest.get(0) instanceof LQCondNode) {
				filterCond = (LQCondNode) rest.get(0);
			} else {
				// The remaining parts are AND-ed under a new node. They keep their parents, so the
				// tree of this condition is unchanged.
				filterCond = new LQCondNode();
				filterCond.setType(AND);
				filterCond.setContent("AND");
				for (LQNode n : rest) {
					filterCond.addChildNoParent(n);
				}
			}
			Relation joined = new Relation(left);
			joined.mergeRelation(right);
			filter = filterCond.buildSelectionPredicate(joined, gq, sq, null);
		}

		int[] idx1 = new int[leftLocs.size()];
		int[] idx2 = new int[rightLocs.size()];
		for (int i = 0; i < idx1.length; i++) {
			idx1[i] = leftLocs.get(i);
			idx2[i] = rightLocs.get(i);
		}
		JoinPredicate pred = new AttrJoinPredicate(idx1, idx2, filter);
		pred.setQueryNode(this);
		if (jn != null) {
			jn.setLeftFields(leftFields);
			jn.setRightFields(rightFields);
		}
		return pred;
	}
}
