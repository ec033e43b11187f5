package splunk.conn;

import java.sql.ResultSet;
import java.sql.SQLException;

import splunk.jdbc.SplunkStatement;
import splunk.query.SplunkBuilder;
import splunk.query.SplunkQuery;

import unity.annotation.GlobalSchema;
import unity.engine.Relation;
import unity.engine.TableData;
import unity.engine.Tuple;
import unity.generic.jdbc.ResultSetImpl;
import unity.operators.Operator;
import unity.parser.GlobalParser;
import unity.query.GlobalQuery;
import unity.query.Optimizer;
import unity.util.StringFunc;

/**
 * Runs the query of one statement as a Splunk search. The result set pulls the rows through
 * ServerConnection.next, which reads them from this executor's operator.
 */
public class SplunkExecutor
{
	private String url;
	private long stmtId;
	private GlobalQuery gq;
	private Operator op;

	public SplunkExecutor(String url, long stmtId)
	{
		this.url = url;
		this.stmtId = stmtId;
	}

	/**
	 * Parses the query (without checking the field names if they are not all in the schema: Splunk
	 * events may have fields the schema sample did not) and runs it.
	 */
	public ResultSet execute(String sql, int resultSetType, SplunkStatement stmt, GlobalSchema schema, ServerConnection conn) throws SQLException
	{
		String query = StringFunc.verifyTerminator(sql);
		try {
			gq = new GlobalParser(false, true).parse(query, schema);
		} catch (SQLException e) {
			gq = new GlobalParser(false, false).parse(query, schema);
		}
		gq.setQueryString(query);
		Optimizer.basicOptimization(gq);
		return execute(gq, resultSetType, stmt, schema, conn);
	}

	/**
	 * Turns the parsed query into a search and runs it. A SQLException means the query could not be
	 * translated or run, and Unity may run it instead.
	 */
	public ResultSet execute(GlobalQuery gq, int resultSetType, SplunkStatement stmt, GlobalSchema schema, ServerConnection conn) throws SQLException
	{
		this.gq = gq;
		try {
			SplunkQuery q = new SplunkBuilder(url, conn.getUserName(), gq.getLogicalQueryTree().getRoot()).toQuery();
			q.setProperties(conn.getProperties());
			op = q.run(conn, url);
		} catch (RuntimeException e) {
			throw new SQLException(e.toString(), e);
		}
		op.init();
		Relation relation = op.getOutputRelation();
		TableData rows = new TableData(conn, resultSetType != ResultSet.TYPE_FORWARD_ONLY, stmtId);
		rows.setRelation(relation);
		return new ResultSetImpl(relation, resultSetType, stmt) {
			protected boolean fetch(int row, Tuple t) throws SQLException
			{
				return rows.get(row, t);
			}

			protected int size() throws SQLException
			{
				return rows.size();
			}
		};
	}

	public boolean next(Tuple t) throws SQLException
	{
		return op != null && op.next(t);
	}

	public void close() throws SQLException
	{
		if (op != null)
			op.close();
		op = null;
	}

	public GlobalQuery getGlobalQuery()
	{
		return gq;
	}
}
