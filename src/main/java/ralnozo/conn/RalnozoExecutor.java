package ralnozo.conn;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import ralnozo.query.RalnozoBuilder;
import ralnozo.query.RalnozoQuery;

import unity.annotation.GlobalSchema;
import unity.generic.jdbc.StatementImpl;
import unity.generic.query.QueryExecutor;
import unity.query.GlobalQuery;

/**
 * Runs one query of a statement on Ralnozo: parses it, builds the Ralnozo request with
 * RalnozoBuilder, fetches the rows and hands them out through next(). A query the builder cannot
 * translate throws SQLException, so the server connection gives it to Unity.
 */
public class RalnozoExecutor extends QueryExecutor {

	public RalnozoExecutor(String url, long stmtId) {
		super(url, stmtId);
	}

	/**
	 * Parses the query, then runs it. Names not in the schema are let through by a second parse,
	 * so the builder can add an unknown dataset code to the schema.
	 */
	public ResultSet execute(String sql, int resultSetType, StatementImpl stmt, GlobalSchema schema, ServerConnection conn) throws SQLException {
		return execute(parse(sql, schema), resultSetType, stmt, schema, conn);
	}

	/**
	 * Runs a parsed query.
	 */
	public ResultSet execute(GlobalQuery gq, int resultSetType, StatementImpl stmt, GlobalSchema schema, ServerConnection conn) throws SQLException {
		// This is stored before building, so the executor holds the query even when translation
		// fails below.
		this.gq = gq;
		Properties p = conn.getProperties();
		try {
			// The builder gets the password property, the connection and the root of the logical
			// plan. toQuery throws SQLException for a plan it cannot translate.
			RalnozoQuery q = new RalnozoBuilder(url, p.getProperty("password"), conn, gq.getLogicalQueryTree().getRoot()).toQuery();
			q.setProperties(p);
			op = q.run();
		} catch (RuntimeException e) {
			// Unchecked failures from building or running are rewrapped with their cause, so every
			// failure reaches the caller as SQLException.
			throw new SQLException(e.toString(), e);
		}
		return results(resultSetType, stmt, conn);
	}
}
