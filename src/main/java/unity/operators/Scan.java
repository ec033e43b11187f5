package unity.operators;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * A Scan passes the tuples of its input on unchanged, described by its own output relation
 * (for example the columns of a subquery under the names of its alias).
 */
public class Scan extends Operator {

	private static final long serialVersionUID = 1L;

	public Scan(Operator in, Relation outputRelation) {
		super(new Operator[] {in}, 0);
		setOutputRelation(outputRelation);
	}

	public void init() throws SQLException {
		input[0].init();
	}

	public boolean next(Tuple result) throws SQLException {
		if (!input[0].next(result)) {
			return false;
		}
		// The values pass through unchanged and are read by position under the new relation. That
		// relation therefore needs the same number and order of attributes as the input's.
		result.setRelation(outputRelation);
		incrementRowsOut();
		return true;
	}

	public String toString() {
		return "SCAN";
	}

	@Override
	public String getName() {
		return "SCAN";
	}

	@Override
	public String getDescription() {
		return toString();
	}
}
