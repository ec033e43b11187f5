package snow.conn;

import java.sql.ResultSet;
import java.sql.SQLException;

import snow.jdbc.SNowStatement;
import snow.query.SNowBuilder;
import snow.query.SNowQuery;

import unity.annotation.GlobalSchema;
import unity.engine.TableData;
import unity.engine.Tuple;
import unity.generic.jdbc.ResultSetImpl;
import unity.operators.Operator;
import unity.query.GlobalQuery;

/**
 * Runs one query of a statement on ServiceNow: parses it, builds the getRecords request with
 * SNowBuilder, runs it and hands the rows out through next(). A query the builder cannot
 * translate throws SQLException, so the server connection gives it to Unity.
 */
public class SNowExecutor {

	private String url;
	private long stmtId;
	private GlobalQuery gq;
	private Operator op;

	public SNowExecutor(String url, long stmtId) {
		this.url = url;
		this.stmtId = stmtId;
	}

	public ResultSet execute(String sql, int resultSetType, SNowStatement stmt, GlobalSchema schema, ServerConnection conn) throws SQLException {
		gq = conn.parseQuery(sql);
		return execute(gq, resultSetType, stmt, schema, conn);
	}

	public ResultSet execute(GlobalQuery gq, int resultSetType, SNowStatement stmt, GlobalSchema schema, ServerConnection conn) throws SQLException {
		this.gq = gq;
		SNowQuery q = new SNowBuilder(url, gq.getLogicalQueryTree().getRoot()).toQuery();
		q.setProperties(conn.getProperties());
		op = q.run();
		op.init();
		TableData rows = new TableData(conn, resultSetType != ResultSet.TYPE_FORWARD_ONLY, stmtId);
		return new ResultSetImpl(op.getOutputRelation(), resultSetType, stmt) {
			@Override
			protected boolean fetch(int row, Tuple t) throws SQLException {
				return rows.get(row, t);
			}
		};
	}

	public boolean next(Tuple t) throws SQLException {
		return op != null && op.next(t);
	}

	public void close() throws SQLException {
		if (op != null) {
			op.close();
		}
	}

	public GlobalQuery getGlobalQuery() {
		return gq;
	}
}
