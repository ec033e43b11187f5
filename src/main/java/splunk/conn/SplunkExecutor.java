package splunk.conn;

import java.sql.ResultSet;
import java.sql.SQLException;

import splunk.query.SplunkBuilder;
import splunk.query.SplunkQuery;

import unity.annotation.GlobalSchema;
import unity.generic.jdbc.StatementImpl;
import unity.generic.query.QueryExecutor;
import unity.query.GlobalQuery;

/**
 * Runs the query of one statement as a Splunk search. The result set pulls the rows through
 * ServerConnection.next, which reads them from this executor's operator.
 */
public class SplunkExecutor extends QueryExecutor
{
	public SplunkExecutor(String url, long stmtId)
	{
		super(url, stmtId);
	}

	/**
	 * Parses the query (without checking the field names if they are not all in the schema: Splunk
	 * events may have fields the schema sample did not) and runs it.
	 */
	public ResultSet execute(String sql, int resultSetType, StatementImpl stmt, GlobalSchema schema, ServerConnection conn) throws SQLException
	{
		return execute(parse(sql, schema), resultSetType, stmt, schema, conn);
	}

	/**
	 * Turns the parsed query into a search and runs it. A SQLException means the query could not be
	 * translated or run, and Unity may run it instead.
	 */
	public ResultSet execute(GlobalQuery gq, int resultSetType, StatementImpl stmt, GlobalSchema schema, ServerConnection conn) throws SQLException
	{
		// This is stored before building, so the executor holds the query even when translation
		// fails.
		this.gq = gq;
		try {
			SplunkQuery q = new SplunkBuilder(url, conn.getUserName(), gq.getLogicalQueryTree().getRoot()).toQuery();
			q.setProperties(conn.getProperties());
			// The operator kept in op is what the results and ServerConnection.next read rows
			// from.
			op = q.run(conn, url);
		} catch (RuntimeException e) {
			// Unchecked failures are rewrapped with their cause, so the caller only sees
			// SQLException and can hand the query to Unity.
			throw new SQLException(e.toString(), e);
		}
		return results(resultSetType, stmt, conn);
	}
}
