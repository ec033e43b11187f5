package snow.conn;

import java.sql.ResultSet;
import java.sql.SQLException;

import snow.query.SNowBuilder;
import snow.query.SNowQuery;

import unity.annotation.GlobalSchema;
import unity.generic.jdbc.StatementImpl;
import unity.generic.query.QueryExecutor;
import unity.query.GlobalQuery;

/**
 * Runs one query of a statement on ServiceNow: parses it, builds the getRecords request with
 * SNowBuilder, runs it and hands the rows out through next(). A query the builder cannot
 * translate throws SQLException, so the server connection gives it to Unity.
 */
public class SNowExecutor extends QueryExecutor {

	public SNowExecutor(String url, long stmtId) {
		super(url, stmtId);
	}

	public ResultSet execute(String sql, int resultSetType, StatementImpl stmt, GlobalSchema schema, ServerConnection conn) throws SQLException {
		// Parsed by the connection; gq is set again in the overload.
		gq = conn.parseQuery(sql);
		return execute(gq, resultSetType, stmt, schema, conn);
	}

	public ResultSet execute(GlobalQuery gq, int resultSetType, StatementImpl stmt, GlobalSchema schema, ServerConnection conn) throws SQLException {
		this.gq = gq;
		// A SQLException from toQuery propagates as is; runtime exceptions are not wrapped here.
		SNowQuery q = new SNowBuilder(url, gq.getLogicalQueryTree().getRoot()).toQuery();
		q.setProperties(conn.getProperties());
		op = q.run();
		return results(resultSetType, stmt, conn);
	}
}
