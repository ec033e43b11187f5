package unity.parser;

import java.sql.SQLException;

import unity.annotation.GlobalSchema;
import unity.query.GlobalQuery;
import unity.query.GlobalUpdate;

/**
 * Parses an SQL statement over the global schema and builds its global query (or global
 * update) with the logical query tree.
 */
public class GlobalParser {

	/** true if the whole query is executed by Unity (no push-down to the sources) */
	private boolean localExecution;

	/** true if table and field names are checked against the schema */
	private boolean schemaValidation;

	/**
	 * @param localExecution true if the whole query is executed by Unity
	 * @param schemaValidation true if table and field names are checked against the schema
	 */
	public GlobalParser(boolean localExecution, boolean schemaValidation) {
		this.localExecution = localExecution;
		this.schemaValidation = schemaValidation;
	}

	/**
	 * Parses a query (SELECT, EXPLAIN'd SELECT or #np statement).
	 *
	 * @param sql the statement, ending with ';'
	 * @param schema the global schema that resolves the names
	 * @return the global query
	 * @throws SQLException if the statement is invalid
	 */
	public GlobalQuery parse(String sql, GlobalSchema schema) throws SQLException {
		// TODO(issue 3): run the uql parser and walk its tree to build the GlobalQuery.
		throw new SQLException("The SQL parser is not available yet (localExecution=" + localExecution
				+ ", schemaValidation=" + schemaValidation + "): " + sql);
	}

	/**
	 * Parses an update (INSERT, UPDATE, DELETE, CREATE VIEW, DDL).
	 *
	 * @param sql the statement, ending with ';'
	 * @param schema the global schema that resolves the names
	 * @return the global update
	 * @throws SQLException if the statement is invalid
	 */
	public GlobalUpdate parseUpdate(String sql, GlobalSchema schema) throws SQLException {
		// TODO(issue 3): run the uql parser and walk its tree to build the GlobalUpdate.
		throw new SQLException("The SQL parser is not available yet (localExecution=" + localExecution
				+ ", schemaValidation=" + schemaValidation + "): " + sql);
	}
}
