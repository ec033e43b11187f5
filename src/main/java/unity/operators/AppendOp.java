package unity.operators;

import java.sql.SQLException;

import unity.engine.Tuple;

/**
 * Returns all tuples of the first input followed by all tuples of the second input (UNION ALL).
 * The output relation is that of the first input.
 */
public class AppendOp extends Operator {

	private static final long serialVersionUID = 1L;

	private boolean firstDone;

	public AppendOp(Operator first, Operator second) {
		super(new Operator[] {first, second}, 0);
		// The second input's tuples are relabeled with this relation, so both inputs must have the
		// same attribute layout.
		setOutputRelation(first.getOutputRelation());
	}

	public void init() throws SQLException {
		input[0].init();
		input[1].init();
		firstDone = false;
	}

	public boolean next(Tuple result) throws SQLException {
		// Once the first input is exhausted, it is not called again until the next init.
		if (!firstDone) {
			if (input[0].next(result)) {
				incrementRowsOut();
				return true;
			}
			firstDone = true;
		}
		if (input[1].next(result)) {
			result.setRelation(outputRelation);
			incrementRowsOut();
			return true;
		}
		return false;
	}

	public String toString() {
		return "APPEND (UNION ALL)";
	}

	@Override
	public String getName() {
		return "APPEND";
	}

	@Override
	public String getDescription() {
		return toString();
	}

	@Override
	public double getCost() {
		// For example, 100 rows and 50 rows give a cost of 150.
		return input[0].getRows() + input[1].getRows();
	}
}
