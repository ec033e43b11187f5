/*
 * Runs a plain statement by handing the trimmed SQL to the ServerConnection, either as an EXPLAIN
 * or as a query with this statement's result set type.
 */
package splunk.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import splunk.conn.ServerConnection;

import unity.generic.jdbc.ConnectionImpl;
import unity.generic.jdbc.StatementImpl;

/**
 * Statement of the Splunk connector: SELECT and EXPLAIN SELECT.
 */
public class SplunkStatement extends StatementImpl
{
	public SplunkStatement(ConnectionImpl conn, ServerConnection sc, int resultSetType, int resultSetConcurrency)
	{
		super(conn, sc, resultSetType, resultSetConcurrency);
	}

	@Override
	public ResultSet executeQuery(String sql) throws SQLException
	{
		checkOpen();
		String st = sql.trim();
		ServerConnection sc = (ServerConnection) serverConnection;
		// The prefix test is case-insensitive and includes the space, so "explain select" matches
		// but "EXPLAINX" does not.
		results = st.regionMatches(true, 0, "EXPLAIN ", 0, 8) ? sc.executeExplain(st, this) : sc.executeQuery(st, resultSetType, this);
		return results;
	}
}
