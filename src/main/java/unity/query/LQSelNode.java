package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;

import unity.engine.Relation;
import unity.jdbc.UnityDriver;
import unity.operators.Operator;
import unity.operators.Selection;
import unity.predicates.SelectionPredicate;

/**
 * LQSelNode is the logical query node of a selection (a WHERE or HAVING condition).
 * Its only child is the input; the condition is held separately.
 */
public class LQSelNode extends LQNode {

	private static final long serialVersionUID = 1L;

	/** the condition of the selection */
	protected LQCondNode condition;

	/** true if the condition is a HAVING condition */
	public boolean bHavingCondition;

	/** the join built from this selection when it is a complex join condition, else null */
	protected LQJoinNode complexJoin;

	/** tables referenced by the two sides of the condition (used by the optimizer) */
	protected BitSet leftTables, rightTables;

	public LQSelNode() {
		super();
		type = SELECTION;
		// A new selection is a WHERE condition until it is marked as HAVING.
		bHavingCondition = false;
	}

	public LQCondNode getCondition() {
		return condition;
	}

	public void setCondition(LQCondNode cond) {
		condition = cond;
	}

	public LQJoinNode getComplexJoin() {
		return complexJoin;
	}

	public void setComplexJoin(LQJoinNode jn) {
		// The join keeps a link back to the selection it was built from. Passing null clears the
		// join but leaves the old join's link in place.
		complexJoin = jn;
		if (jn != null) {
			jn.setSelNode(this);
		}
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

	/**
	 * Returns true if the condition contains an OR, so that it must be put in parentheses when it
	 * is AND-ed with other conditions.
	 */
	public boolean hasOR() {
		// A missing condition counts as having no OR.
		return condition != null && condition.contains(OR);
	}

	public String generateSQL() {
		if (condition == null) {
			return "";
		}
		return condition.generateSQL();
	}

	public String generatePig(Relation inputRelation) {
		if (condition == null) {
			return "";
		}
		return condition.generatePig(inputRelation);
	}

	public String toString() {
		StringBuilder buf = new StringBuilder(100);
		buf.append(bHavingCondition ? "HAVING: " : "SELECT: ");
		if (condition != null) {
			buf.append(condition.toString());
		}
		buf.append(super.toString());
		return buf.toString();
	}

	/**
	 * The fields used by the condition.
	 */
	public ArrayList<Object> getRequiredFields() {
		// A new empty list is returned instead of null, so callers can iterate without a check.
		if (condition == null) {
			return new ArrayList<Object>();
		}
		return condition.getRequiredFields();
	}

	public Operator buildOperator(Operator[] childrenOperators, GlobalQuery gq, SubQuery sq) throws SQLException {
		Relation inputRelation = childrenOperators[0].getOutputRelation();
		// The child operator may not have an output relation yet, so the logical child's relation
		// is used as a fallback.
		if (inputRelation == null && getChild(0) != null) {
			inputRelation = getChild(0).getOutputRelation();
		}
		if (inputRelation == null) {
			throw new SQLException(UnityDriver.i18n.getString("LQProjNode.NoInputRelation") + this);
		}
		// Unlike the text methods, this needs a non-null condition.
		SelectionPredicate pred = condition.buildSelectionPredicate(inputRelation, gq, sq, null);
		Selection sel = new Selection(childrenOperators[0], pred, this);
		// A selection drops rows but not columns, so the output schema is the input schema.
		outputRelation = inputRelation;
		setOperator(sel);
		return sel;
	}

	/**
	 * The condition is placed on the database of the node; with the selection supported by the
	 * database, its expressions decide where it runs.
	 */
	protected HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef parentDB, boolean localExecution) {
		HashSet<GQDatabaseRef> refs = new HashSet<GQDatabaseRef>(2);
		if (condition != null) {
			// setDatabase may return null. In that case, and when there is no condition, the set
			// is empty.
			GQDatabaseRef ref = condition.setDatabase(getDatabase(), localExecution);
			if (ref != null) {
				refs.add(ref);
			}
		}
		return refs;
	}

	@Override
	public int numTuples() {
		// Returns 0 unless the node has exactly one non-null child. The same rule applies to
		// tupleSize().
		if (getNumChildren() == 1 && getChild(0) != null) {
			return getChild(0).numTuples();
		}
		return 0;
	}

	@Override
	public int tupleSize() {
		if (getNumChildren() == 1 && getChild(0) != null) {
			return getChild(0).tupleSize();
		}
		return 0;
	}

	@Override
	public void computeCost() {
		long inputRows = getChild(0).getRows();
		// Every input row is assumed to pass (selectivity 1). For example, 500 input rows cost the
		// child's cost plus 500 * PREDICATE_EVALUATE_COST.
		cost = getChild(0).getCost() + inputRows * PREDICATE_EVALUATE_COST;
		rows = inputRows;
	}
}
