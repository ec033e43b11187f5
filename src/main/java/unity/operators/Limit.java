/*
 * Passes on a window of its input's tuples, counting skipped and returned tuples across next
 * calls, which init resets.
 */
package unity.operators;

import java.sql.SQLException;

import unity.engine.Tuple;

/**
 * Skips the first start tuples of its input and returns at most count of the following ones
 * (LIMIT count OFFSET start).
 */
public class Limit extends Operator {

	private static final long serialVersionUID = 1L;

	private int start;
	private int count;
	private int skipped;
	private int returned;

	public Limit(Operator in, int start, int count) {
		super(new Operator[] {in}, 0);
		this.start = start;
		this.count = count;
		setOutputRelation(in.getOutputRelation());
	}

	public void init() throws SQLException {
		input[0].init();
		skipped = 0;
		returned = 0;
	}

	public boolean next(Tuple result) throws SQLException {
		// Skipped persists, so skipping happens only on the first call; with start 2 and count 3
		// over ten tuples, tuples 3 to 5 are returned.
		while (skipped < start) {
			if (!input[0].next(result)) {
				return false;
			}
			skipped++;
		}
		// Checked before reading, so the input is not read past the window.
		if (returned >= count) {
			return false;
		}
		if (!input[0].next(result)) {
			return false;
		}
		returned++;
		incrementRowsOut();
		return true;
	}

	public String toString() {
		return "LIMIT: " + count + " OFFSET: " + start;
	}

	@Override
	public String getName() {
		return "LIMIT";
	}

	@Override
	public String getDescription() {
		return toString();
	}
}
