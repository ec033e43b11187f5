package unity.query;

import java.sql.SQLException;
import java.util.BitSet;

import unity.engine.Relation;
import unity.operators.NestedLoopJoin;
import unity.operators.Operator;
import unity.predicates.JoinPredicate;

/**
 * Logical query plan node for a cross product of its two children. The optimizer may
 * replace it with a join when a selection above it equates fields of both sides.
 */
public class LQProductNode extends LQNode {

	private static final long serialVersionUID = 1L;

	/** tables below the left and the right child */
	protected BitSet leftTables, rightTables;

	/** true once the optimizer has replaced this product with a join */
	protected boolean replaced;

	public LQProductNode() {
		super();
		type = CROSSPRODUCT;
		replaced = false;
	}

	public BitSet getLeftTables() {
		return leftTables;
	}

	public void setLeftTables(BitSet left) {
		leftTables = left;
	}

	public BitSet getRightTables() {
		return rightTables;
	}

	public void setRightTables(BitSet right) {
		rightTables = right;
	}

	public boolean isReplaced() {
		return replaced;
	}

	/**
	 * Marks this product as replaced by a join.
	 */
	public void replace() {
		// This only sets a flag. The node stays in the tree and the caller must act on
		// isReplaced().
		replaced = true;
	}

	/**
	 * The tables of a product are listed in the FROM clause, so the node adds no text.
	 */
	public String generateSQL() {
		return "";
	}

	public String toString() {
		return "CROSS PRODUCT" + super.toString();
	}

	public Operator buildOperator(Operator[] childrenOperators, GlobalQuery gq, SubQuery sq) throws SQLException {
		// The output attributes are the left child's, followed by the right child's.
		outputRelation = new Relation(childrenOperators[0].getOutputRelation());
		outputRelation.mergeRelation(childrenOperators[1].getOutputRelation());
		// Every pair of tuples matches the empty predicate.
		NestedLoopJoin nlj = new NestedLoopJoin(childrenOperators, new JoinPredicate(), MINIMUM_JOIN_BUFFER_SIZE, this);
		nlj.setOutputRelation(outputRelation);
		setOperator(nlj);
		return nlj;
	}

	public int numTuples() {
		// Every left tuple pairs with every right tuple. For example, 20 and 30 tuples give 600.
		return children.get(0).numTuples() * children.get(1).numTuples();
	}

	public int tupleSize() {
		// Each output tuple is a left tuple joined to a right tuple, so the widths add.
		return children.get(0).tupleSize() + children.get(1).tupleSize();
	}

	public void computeCost() {
		long lrows = getChild(0).getRows();
		long rrows = getChild(1).getRows();
		// For example, 1000 and 200 rows give 200000 rows. The cost adds both child costs and one
		// predicate evaluation per output pair.
		rows = lrows * rrows;
		cost = getChild(0).getCost() + getChild(1).getCost() + rows * PREDICATE_EVALUATE_COST;
	}
}
