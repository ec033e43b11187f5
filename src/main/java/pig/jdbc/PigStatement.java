package pig.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import pig.conn.ServerConnection;
import pig.query.PigQuery;

import unity.engine.IServerConnection;
import unity.generic.jdbc.ConnectionImpl;
import unity.generic.jdbc.StatementImpl;

/**
 * Statement of the Pig connector. It keeps the Pig query of its last execution, whose output
 * files hold the rows of its result set.
 */
public class PigStatement extends StatementImpl
{
	/** Pig query of the last execution */
	private PigQuery query;

	public PigStatement(ConnectionImpl conn, IServerConnection sc, int resultSetType, int resultSetConcurrency)
	{
		super(conn, sc, resultSetType, resultSetConcurrency);
	}

	/**
	 * Sets the Pig query of the current execution.
	 */
	public void setQuery(PigQuery query)
	{
		this.query = query;
	}

	/**
	 * Returns the path of the output of the last Pig query, or an empty string if none ran.
	 */
	public String getOutputPath()
	{
		// Empty when no query has run, or after close.
		if (query != null)
			return query.getOutputPath();
		return "";
	}

	/**
	 * Also deletes the output files of the last Pig query.
	 */
	@Override
	public void close() throws SQLException
	{
		// Closes the statement first, then deletes the query's output files. Clearing query makes
		// a second close delete nothing more.
		super.close();
		if (query != null)
			query.close();
		query = null;
	}

	@Override
	public ResultSet executeQuery(String sql) throws SQLException
	{
		checkOpen();
		// The server connection must be the Pig ServerConnection, or the cast throws.
		results = ((ServerConnection) serverConnection).executeQuery(sql, resultSetType, this);
		return results;
	}
}
