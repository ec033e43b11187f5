/*
 * Passes each ServiceNow statement's query to the server connection, splitting EXPLAIN requests
 * from ordinary queries and keeping the result set in results.
 */
package snow.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import snow.conn.ServerConnection;

import unity.engine.IServerConnection;
import unity.generic.jdbc.ConnectionImpl;
import unity.generic.jdbc.StatementImpl;

/**
 * Statement of the ServiceNow connector. Queries and EXPLAIN go to the server connection.
 */
public class SNowStatement extends StatementImpl {

	public SNowStatement(ConnectionImpl conn, IServerConnection sc, int resultSetType, int resultSetConcurrency) {
		super(conn, sc, resultSetType, resultSetConcurrency);
	}

	@Override
	public ResultSet executeQuery(String sql) throws SQLException {
		checkOpen();
		ServerConnection sc = (ServerConnection) serverConnection;
		String s = sql.trim();
		// Leading spaces are trimmed before the check, so "  explain select" counts as EXPLAIN;
		// the trimmed text is what the server receives.
		results = s.toUpperCase().startsWith("EXPLAIN ") ? sc.executeExplain(s, this) : sc.executeQuery(s, resultSetType, this);
		return results;
	}
}
