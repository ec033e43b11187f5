package unity.annotation;

/**
 * A mapping rule resolves a table name that two or more sources share: for the given operation,
 * an unqualified reference to the table goes to the named database.  Rules come from MAPPING
 * elements of schema files and from the JSON connection property "mappings".
 * @see GlobalSchema#getMapping(String, MappingRule.Operation)
 */
public class MappingRule {

	/**
	 * The operations a rule applies to.  WRITE stands for INSERT, UPDATE and DELETE together.
	 */
	public enum Operation {SELECT, WRITE, INSERT, UPDATE, DELETE}

	/** The table name the rule is for. */
	private String tableName;

	/** The database that holds the table for this rule. */
	private String databaseName;

	/** The operation the rule applies to. */
	private Operation op;

	/**
	 * Create an empty mapping rule.
	 */
	public MappingRule() {
	}

	public String getTableName() { return tableName; }
	public void setTableName(String name) { tableName = name; }

	public String getDatabaseName() { return databaseName; }
	public void setDatabaseName(String name) { databaseName = name; }

	public Operation getOp() { return op; }
	public void setOp(Operation op) { this.op = op; }

	/**
	 * Check if this rule applies to an operation.  A WRITE rule applies to INSERT, UPDATE and
	 * DELETE.
	 * @param operation the operation
	 * @return true if the rule applies
	 */
	public boolean appliesTo(Operation operation) {
		// A rule with no op applies to nothing.
		if (op == null || operation == null)
			return false;
		if (op == operation)
			return true;
		// The widening goes one way only: a WRITE rule covers INSERT, UPDATE and DELETE, but an
		// INSERT rule does not cover WRITE.
		return op == Operation.WRITE && (operation == Operation.INSERT || operation == Operation.UPDATE
				|| operation == Operation.DELETE);
	}

	@Override
	public String toString() {
		return tableName + " -> " + databaseName + " (" + op + ")";
	}
}
