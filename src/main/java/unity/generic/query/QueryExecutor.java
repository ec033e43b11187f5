package unity.generic.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import unity.annotation.GlobalSchema;
import unity.engine.IServerConnection;
import unity.engine.Relation;
import unity.engine.TableData;
import unity.engine.Tuple;
import unity.generic.jdbc.TableResultSet;
import unity.operators.Operator;
import unity.parser.GlobalParser;
import unity.query.GlobalQuery;
import unity.query.Optimizer;
import unity.util.StringFunc;

/**
 * Runs the query of one statement of a web connector: a subclass turns the parsed query into the
 * operator op. The result set pulls the rows through the server connection, which reads them
 * from next().
 */
public abstract class QueryExecutor {

	protected String url;
	protected long stmtId;
	protected GlobalQuery gq;
	protected Operator op;

	public QueryExecutor(String url, long stmtId) {
		this.url = url;
		this.stmtId = stmtId;
	}

	/**
	 * Parses the query into gq. Names not in the schema are let through by a second parse (the
	 * source may know tables or fields the schema does not).
	 */
	protected GlobalQuery parse(String sql, GlobalSchema schema) throws SQLException {
		sql = StringFunc.verifyTerminator(sql);
		try {
			// A failed parse with the second flag true is retried once with it false; an error
			// from that second parse reaches the caller.
			gq = new GlobalParser(false, true).parse(sql, schema);
		} catch (SQLException e) {
			gq = new GlobalParser(false, false).parse(sql, schema);
		}
		gq.setQueryString(sql);
		Optimizer.basicOptimization(gq);
		return gq;
	}

	/**
	 * Starts op and returns the result set of its rows.
	 */
	protected ResultSet results(int resultSetType, Statement stmt, IServerConnection conn) throws SQLException {
		// op must already be built by the subclass; it is initialised before its output relation
		// is read.
		op.init();
		Relation relation = op.getOutputRelation();
		// The flag is true for every scrollable type, and false only for TYPE_FORWARD_ONLY.
		TableData rows = new TableData(conn, resultSetType != ResultSet.TYPE_FORWARD_ONLY, stmtId);
		rows.setRelation(relation);
		return new TableResultSet(rows, relation, resultSetType, stmt);
	}

	public boolean next(Tuple t) throws SQLException {
		// Before op is built or after close, this reports no more rows instead of failing.
		return op != null && op.next(t);
	}

	public void close() throws SQLException {
		if (op != null)
			op.close();
		// Clearing op makes a second close do nothing and later next calls return false.
		op = null;
	}

	public GlobalQuery getGlobalQuery() {
		return gq;
	}
}
