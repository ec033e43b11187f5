package unity.operators;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.engine.Tuple;
import unity.query.LQNode;
import unity.query.LocalQuery;

/**
 * A ResultSetScan that reads the whole ResultSet into memory on its first init, so that it can
 * be read again from the start by a later init (for example for a correlated subquery that is
 * evaluated once per outer tuple).
 */
public class BufferedResultSetScan extends ResultSetScan {

	private static final long serialVersionUID = 1L;

	/** the rows read from the ResultSet, null until the first init */
	private ArrayList<Object[]> rows;
	private int pos;

	public BufferedResultSetScan(LocalQuery lq, LQNode queryNode) {
		super(lq, queryNode);
	}

	public void init() throws SQLException {
		// Only the first init reads the ResultSet. Later inits only rewind, so the source query is
		// read once.
		if (rows == null) {
			super.init();
			ArrayList<Object[]> buffer = new ArrayList<Object[]>();
			Tuple t = new Tuple();
			while (super.next(t)) {
				buffer.add(t.getValues());
			}
			rows = buffer;
		}
		pos = 0;
	}

	public boolean next(Tuple result) throws SQLException {
		// Before the first init, no rows are returned.
		if (rows == null || pos >= rows.size()) {
			return false;
		}
		result.setValues(rows.get(pos++));
		result.setRelation(outputRelation);
		return true;
	}

	public String getName() {
		return "BUFFERED RESULTSET SCAN";
	}
}
