package unity.query;

import java.sql.SQLException;

import unity.operators.Operator;

/**
 * LQNPNode holds a statement of a "#np database statement" command: the statement is not
 * parsed and is passed as written to the named source database.
 */
public class LQNPNode extends LQNode {

	private static final long serialVersionUID = 1L;

	/** The name of the database that executes the statement. */
	protected String databaseName;

	/** The statement text. */
	protected String text;

	public LQNPNode(String databaseName, String text) {
		super();
		type = NONPARSE;
		this.databaseName = databaseName;
		this.text = text;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public String getText() {
		return text;
	}

	/**
	 * The statement is sent unchanged.
	 */
	public String generateSQL() {
		// The text is unparsed, so it is sent without quoting or rewriting.
		return text;
	}

	public String toString() {
		return "#NP " + databaseName + ": " + text + super.toString();
	}

	public Operator buildOperator(Operator[] operators, GlobalQuery query, SubQuery subQuery) throws SQLException {
		// The statement runs as a local query, scanned by a ResultSetScan.
		return null;
	}

	public void computeCost() {
		// The statement is not parsed, so its result size is unknown and fixed default values
		// stand in for rows and cost.
		rows = DEFAULT_ROW_COUNT;
		cost = FIXED_REMOTE_COST;
	}
}
