package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.operators.Operator;

/**
 * LQUpdateNode is the logical query node for an UPDATE statement: the table, the fields
 * to set with their new values and the optional condition of the rows to update.
 * <p>A multi-table update takes its new values from other tables. Its rows come from a
 * query whose columns are the primary key fields followed by the new values, and each
 * row is applied with "UPDATE table SET field= ? ... WHERE key= ? ...". For it,
 * generateSQL returns only the "UPDATE table SET " part.
 */
public class LQUpdateNode extends LQNode {

	private static final long serialVersionUID = 1L;

	/** The table to update. */
	protected GQTableRef table;

	/** The fields to set. */
	protected ArrayList<GQFieldRef> fields;

	/** The new values, one per field. */
	protected ArrayList<LQExprNode> values;

	/** The primary key fields of the table (used by multi-table updates). */
	protected ArrayList<GQFieldRef> pkFields;

	/** The condition of the rows to update, null to update every row. */
	protected LQCondNode condition;

	/** True if the new values come from other tables. */
	protected boolean multiTable;

	public LQUpdateNode() {
		super();
		type = UPDATE;
		fields = new ArrayList<GQFieldRef>();
		values = new ArrayList<LQExprNode>();
		pkFields = new ArrayList<GQFieldRef>();
		multiTable = false;
	}

	public GQTableRef getTable() {
		return table;
	}

	public void setTable(GQTableRef table) {
		this.table = table;
	}

	/**
	 * Adds a field to set and its new value.
	 */
	public void addField(GQFieldRef fref, LQExprNode value) {
		fields.add(fref);
		values.add(value);
	}

	/**
	 * Adds a primary key field of the table.
	 */
	public void addPKField(GQFieldRef fref) {
		pkFields.add(fref);
	}

	public LQCondNode getCondition() {
		return condition;
	}

	public void setCondition(LQCondNode condition) {
		this.condition = condition;
	}

	public boolean isMultiTable() {
		return multiTable;
	}

	public void setMultiTable(boolean multiTable) {
		this.multiTable = multiTable;
	}

	/**
	 * Returns the number of primary key fields.
	 */
	public int getPKFields() {
		return pkFields.size();
	}

	/**
	 * Returns the column name (in the source) of the field to set at the given index.
	 */
	public String getField(int index) {
		return columnName(fields.get(index));
	}

	/**
	 * Returns the column name (in the source) of the primary key field at the given index.
	 */
	public String getPKField(int index) {
		return columnName(pkFields.get(index));
	}

	private static String columnName(GQFieldRef fref) {
		if (fref.getField() != null) {
			return fref.getField().getSQLColumnName();
		}
		return fref.getName();
	}

	public String generateSQL() {
		StringBuilder buf = new StringBuilder(100);
		buf.append("UPDATE ");
		if (table != null) {
			buf.append(table.getLocalName());
		}
		buf.append(" SET ");
		if (multiTable) {
			return buf.toString();
		}
		for (int i = 0; i < fields.size(); i++) {
			if (i > 0) {
				buf.append(", ");
			}
			buf.append(getField(i));
			buf.append(" = ");
			LQExprNode value = values.get(i);
			buf.append(value == null ? "NULL" : value.generateSQL());
		}
		if (condition != null) {
			buf.append(" WHERE ");
			buf.append(condition.generateSQL());
		}
		return buf.toString();
	}

	public String toString() {
		return generateSQL();
	}

	public Operator buildOperator(Operator[] operators, GlobalQuery query, SubQuery subQuery) throws SQLException {
		// No executable operator is built for updates.
		return null;
	}

	public void computeCost() {
		rows = 0;
		cost = 0;
	}
}
