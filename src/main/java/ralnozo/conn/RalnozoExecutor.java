package ralnozo.conn;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import ralnozo.jdbc.RalnozoStatement;
import ralnozo.query.RalnozoBuilder;
import ralnozo.query.RalnozoQuery;

import unity.annotation.GlobalSchema;
import unity.engine.TableData;
import unity.engine.Tuple;
import unity.generic.jdbc.ResultSetImpl;
import unity.operators.Operator;
import unity.parser.GlobalParser;
import unity.query.GlobalQuery;
import unity.query.Optimizer;
import unity.util.StringFunc;

/**
 * Runs one query of a statement on Ralnozo: parses it, builds the Ralnozo request with
 * RalnozoBuilder, fetches the rows and hands them out through next(). A query the builder cannot
 * translate throws SQLException, so the server connection gives it to Unity.
 */
public class RalnozoExecutor {

	private String url;
	private long stmtId;
	private GlobalQuery gq;
	private Operator op;

	public RalnozoExecutor(String url, long stmtId) {
		this.url = url;
		this.stmtId = stmtId;
	}

	/**
	 * Parses the query, then runs it. Names not in the schema are let through by a second parse,
	 * so the builder can add an unknown dataset code to the schema.
	 */
	public ResultSet execute(String sql, int resultSetType, RalnozoStatement stmt, GlobalSchema schema, ServerConnection conn) throws SQLException {
		sql = StringFunc.verifyTerminator(sql);
		try {
			gq = new GlobalParser(false, true).parse(sql, schema);
		} catch (SQLException e) {
			gq = new GlobalParser(false, false).parse(sql, schema);
		}
		gq.setQueryString(sql);
		Optimizer.basicOptimization(gq);
		return execute(gq, resultSetType, stmt, schema, conn);
	}

	/**
	 * Runs a parsed query.
	 */
	public ResultSet execute(GlobalQuery gq, int resultSetType, RalnozoStatement stmt, GlobalSchema schema, ServerConnection conn) throws SQLException {
		this.gq = gq;
		Properties p = conn.getProperties();
		RalnozoQuery q = new RalnozoBuilder(url, p.getProperty("password"), conn, gq.getLogicalQueryTree().getRoot()).toQuery();
		q.setProperties(p);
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

	public GlobalQuery getGlobalQuery() {
		return gq;
	}
}
