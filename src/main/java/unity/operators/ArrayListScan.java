package unity.operators;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Returns the tuples of a list held in memory. The list is kept, not copied, so tuples added
 * to it before the scan reaches them are returned too.
 */
public class ArrayListScan extends Operator {

	private static final long serialVersionUID = 1L;

	private ArrayList<Tuple> tuples;
	private int pos;

	public ArrayListScan(ArrayList<Tuple> tuples, Relation outputRelation) {
		super();
		this.tuples = tuples;
		setOutputRelation(outputRelation);
		pos = 0;
	}

	public void init() throws SQLException {
		// Rewinding lets the same list be scanned again after a later init.
		pos = 0;
	}

	public boolean next(Tuple result) throws SQLException {
		if (tuples == null || pos >= tuples.size()) {
			return false;
		}
		Tuple t = tuples.get(pos++);
		// The stored tuple is copied into the caller's tuple, and is not handed out itself.
		result.copy(t);
		// Without an output relation, the result keeps the relation copied from the stored tuple.
		if (outputRelation != null) {
			result.setRelation(outputRelation);
		}
		incrementRowsOut();
		return true;
	}

	public String toString() {
		return "ARRAYLIST SCAN: " + (tuples == null ? 0 : tuples.size()) + " tuples";
	}

	@Override
	public String getName() {
		return "ARRAYLIST SCAN";
	}

	@Override
	public String getDescription() {
		return toString();
	}
}
