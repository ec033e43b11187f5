package unity.query;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.functions.Expression;
import unity.functions.ExtractAttribute;
import unity.operators.Operator;
import unity.operators.Projection;
import unity.predicates.AttrJoinPredicate;
import unity.predicates.ExprJoinPredicate;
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
		// Nested ANDs are flattened first. An OR or NOT at the top is a single conjunct that is
		// not a field equality, so it gives true.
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
		// Only AND is split; an OR stays one conjunct with all its children.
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
		// Equals on the "=" literal, so a null content is simply not an equality.
		if (node.getType() != COMPARISON_OP || !"=".equals(node.getContent()) || node.getNumChildren() != 2) {
			return false;
		}
		LQNode left = node.getChild(0);
		LQNode right = node.getChild(1);
		return left != null && right != null && left.getType() == IDENTIFIER && right.getType() == IDENTIFIER
				&& left.getContent() instanceof GQFieldRef && right.getContent() instanceof GQFieldRef;
	}

	/**
	 * The kind of values of a type that can be compared with each other: 1 numbers, 2 dates and
	 * times, 3 booleans; 0 for strings and unknown types, which compare with any kind.
	 */
	private static int typeKind(int t) {
		// For example INTEGER gives 1 and DATE gives 2, which may not be joined, while VARCHAR
		// gives 0 and may be joined with either.
		return Attribute.isNumberType(t) ? 1 : Attribute.isDateType(t) ? 2 : (t == Types.BOOLEAN || t == Types.BIT) ? 3 : 0;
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
		return new SelectionPredicate(e);
	}

	/**
	 * Builds the join predicate of a join of the outputs of the two children operators. The
	 * equalities between a field (or an expression) of each input become the join keys; the other
	 * parts of the condition are evaluated as a filter on the joined tuples.
	 *
	 * @return the join predicate, or null if the condition has no equality between the inputs
	 * @throws SQLException if the types of the two sides of an equality cannot be compared
	 */
	public JoinPredicate buildJoinPredicate(Operator[] childrenOperators, LQJoinNode jn, GlobalQuery gq, SubQuery sq)
			throws SQLException {
		Relation left = childrenOperators[0].getOutputRelation();
		Relation right = childrenOperators[1].getOutputRelation();
		// Without both output relations no keys can be placed on a side.
		if (left == null || right == null) {
			return null;
		}
		ArrayList<LQNode> conjuncts = new ArrayList<LQNode>();
		collectConjuncts(this, conjuncts);

		ArrayList<Expression> keys1 = new ArrayList<Expression>(), keys2 = new ArrayList<Expression>();
		ArrayList<GQFieldRef> leftFields = new ArrayList<GQFieldRef>(), rightFields = new ArrayList<GQFieldRef>();
		ArrayList<LQNode> rest = new ArrayList<LQNode>();
		boolean fieldsOnly = true;
		for (LQNode c : conjuncts) {
			Attribute a = new Attribute(), b = new Attribute();
			// An equality holding a subquery is never a key; it is evaluated in the filter with
			// the rest.
			Expression[] k = (c.getType() == COMPARISON_OP && "=".equals(c.getContent()) && !c.contains(SUBQUERY))
					? key((LQExprNode) c.getChild(0), (LQExprNode) c.getChild(1), left, right, a, b, gq) : null;
			if (k == null) {
				rest.add(c);
				continue;
			}
			int ka = typeKind(a.getType()), kb = typeKind(b.getType());
			// Only two different known kinds are rejected; a string or unknown type on either side
			// passes.
			if (ka != kb && ka > 0 && kb > 0) {
				throw new SQLException("Type mismatch in join: " + a.getName() + " (" + a.getTypeName() + ") = "
						+ b.getName() + " (" + b.getTypeName() + ")");
			}
			keys1.add(k[0]);
			keys2.add(k[1]);
			// For a field equality the attributes carry the GQFieldRef references set by
			// buildExpression, and a always describes the left input.
			if (isFieldEquality(c)) {
				leftFields.add((GQFieldRef) a.getReference());
				rightFields.add((GQFieldRef) b.getReference());
			} else {
				fieldsOnly = false;
			}
		}
		// Without any key the join is not an equi-join, and the non-key parts are not turned into
		// a filter here.
		if (keys1.size() == 0) {
			return null;
		}

		SelectionPredicate filter = null;
		if (rest.size() > 0) {
			LQCondNode filterCond;
			// A single remaining part is used as is only if it is already a condition node;
			// anything else is wrapped in the new AND.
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
			// The filter sees tuples with the left input's attributes first, followed by the right
			// input's.
			Relation joined = new Relation(left);
			joined.mergeRelation(right);
			filter = filterCond.buildSelectionPredicate(joined, gq, sq, null);
		}

		JoinPredicate pred;
		// Every key is then a field found in its input, so each key expression is an
		// ExtractAttribute and the casts below hold.
		if (fieldsOnly) {
			int[] idx1 = new int[keys1.size()];
			int[] idx2 = new int[keys2.size()];
			for (int i = 0; i < idx1.length; i++) {
				idx1[i] = ((ExtractAttribute) keys1.get(i)).getAttributeLoc();
				idx2[i] = ((ExtractAttribute) keys2.get(i)).getAttributeLoc();
			}
			pred = new AttrJoinPredicate(idx1, idx2, filter);
			// The field lists are recorded only for attribute joins, and only when a join node is
			// given.
			if (jn != null) {
				jn.setLeftFields(leftFields);
				jn.setRightFields(rightFields);
			}
		} else {
			pred = new ExprJoinPredicate(keys1.toArray(new Expression[0]), keys2.toArray(new Expression[0]), filter);
		}
		pred.setQueryNode(this);
		return pred;
	}

	/**
	 * The join keys of an equality x = y: the expression of one side over the left input and of
	 * the other side over the right input, or null if the sides do not split so.
	 */
	private static Expression[] key(LQExprNode x, LQExprNode y, Relation left, Relation right, Attribute a, Attribute b,
			GlobalQuery gq) {
		// First tries x over the left input and y over the right. On failure the sides are swapped
		// for one more try, so "b.id = a.id" with a on the left still gives keys. a and b are
		// overwritten by the attempt that succeeds.
		for (int i = 0; i < 2; i++) {
			try {
				return new Expression[] {x.buildExpression(left, a, gq, null, null), y.buildExpression(right, b, gq, null, null)};
			} catch (SQLException e) {
				LQExprNode t = x;
				x = y;
				y = t;
			}
		}
		return null;
	}
}
