package unity.query;

import java.sql.SQLException;

import unity.operators.Operator;

/**
 * LQDeleteNode is the logical query node for a DELETE statement: the table to delete from
 * and the optional condition of the rows to delete.
 */
public class LQDeleteNode extends LQNode {

	private static final long serialVersionUID = 1L;

	/** The table to delete from. */
	protected GQTableRef sourceTable;

	/** The condition of the rows to delete, null to delete every row. */
	protected LQCondNode condition;

	public LQDeleteNode() {
		super();
		type = DELETE;
	}

	public GQTableRef getSourceTable() {
		return sourceTable;
	}

	public void setSourceTable(GQTableRef sourceTable) {
		this.sourceTable = sourceTable;
	}

	public LQCondNode getCondition() {
		return condition;
	}

	public void setCondition(LQCondNode condition) {
		this.condition = condition;
	}

	public String generateSQL() {
		StringBuilder buf = new StringBuilder(100);
		buf.append("DELETE FROM ");
		// Without a table the text ends after "DELETE FROM ".
		if (sourceTable != null) {
			buf.append(sourceTable.getLocalName());
		}
		// With no condition the statement has no WHERE and removes every row.
		if (condition != null) {
			buf.append(" WHERE ");
			buf.append(condition.generateSQL());
		}
		return buf.toString();
	}

	public String toString() {
		return generateSQL();
	}

	/**
	 * The statement has only its SQL text, and no operator tree.
	 */
	public Operator buildOperator(Operator[] operators, GlobalQuery query, SubQuery subQuery) throws SQLException {
		// No executable operator is built for deletes.
		return null;
	}

	public void computeCost() {
		// Deleting is not costed as a row producer.
		rows = 0;
		cost = 0;
	}
}
