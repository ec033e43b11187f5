package unity.operators;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.predicates.SortComparator;

/**
 * Union without duplicates of two inputs that are sorted with the same comparator: the inputs
 * are merged, and a tuple equal to the one returned before it is skipped.
 * <p>It also merges two sorted inputs for INTERSECT and EXCEPT: a group of equal tuples of the
 * first input is returned as often as it occurs in both inputs (INTERSECT) or more often in the
 * first input than in the second (EXCEPT ALL), at most once unless duplicates are kept (ALL);
 * EXCEPT returns it once when the second input has none of it.
 */
public class SetUnion extends Operator {

	private static final long serialVersionUID = 1L;

	private SortComparator sorter;

	/** the next tuple of each input, null when that input is exhausted */
	private Tuple[] heads;

	/** the last tuple returned */
	private Tuple last;

	public static final int UNION = 0, INTERSECT = 1, EXCEPT = 2;

	private int kind;
	private boolean all;

	/** how many more times the last tuple is returned (INTERSECT, EXCEPT) */
	private int pending;

	public SetUnion(Operator[] in, SortComparator sorter, Relation outputRelation) {
		this(in, sorter, outputRelation, UNION, false);
	}

	public SetUnion(Operator[] in, SortComparator sorter, Relation outputRelation, int kind, boolean all) {
		super(in, 0);
		this.sorter = sorter;
		this.kind = kind;
		this.all = all;
		setOutputRelation(outputRelation);
	}

	public void init() throws SQLException {
		heads = new Tuple[numInputs];
		for (int i = 0; i < numInputs; i++) {
			input[i].init();
			heads[i] = read(i);
		}
		last = null;
		pending = 0;
	}

	private Tuple read(int i) throws SQLException {
		// A new Tuple per read, because heads and last keep references to the tuples read before.
		Tuple t = new Tuple();
		if (input[i].next(t)) {
			return t;
		}
		return null;
	}

	public boolean next(Tuple result) throws SQLException {
		// For INTERSECT and EXCEPT, each pass reads one group of equal tuples of input 0 and
		// counts it in both inputs. Groups whose count comes out 0 are skipped.
		while (kind != UNION && pending == 0) {
			if (heads[0] == null) {
				return false;
			}
			last = heads[0];
			int ca = 0, cb = 0;
			while (heads[0] != null && sorter.compare(heads[0], last) == 0) {
				ca++;
				heads[0] = read(0);
			}
			// Tuples of input 1 smaller than the group have no equal in input 0 and are dropped.
			// This needs both inputs in the sorter's order.
			while (heads[1] != null && sorter.compare(heads[1], last) < 0) {
				heads[1] = read(1);
			}
			while (heads[1] != null && sorter.compare(heads[1], last) == 0) {
				cb++;
				heads[1] = read(1);
			}
			// With 3 copies in input 0 and 1 in input 1, INTERSECT ALL returns 1 and EXCEPT ALL
			// returns 2. Plain EXCEPT returns none, or 1 if input 1 had none; without ALL the
			// count is at most 1.
			pending = (kind == INTERSECT) ? Math.min(ca, cb) : (all || cb == 0) ? Math.max(ca - cb, 0) : 0;
			pending = all ? pending : Math.min(pending, 1);
		}
		if (kind != UNION) {
			pending--;
			// last is the group's first tuple, returned pending times.
			result.setValues(last.getValues());
			result.setRelation(outputRelation);
			incrementRowsOut();
			return true;
		}
		while (true) {
			int min = -1;
			for (int i = 0; i < numInputs; i++) {
				// The smallest head wins; on ties the lower input index wins.
				if (heads[i] != null && (min < 0 || sorter.compare(heads[i], heads[min]) < 0)) {
					min = i;
				}
			}
			if (min < 0) {
				return false;
			}
			Tuple t = heads[min];
			heads[min] = read(min);
			// Equal tuples are adjacent in the merged order, so comparing with the last one
			// returned drops duplicates within and across inputs.
			if (last != null && sorter.compare(last, t) == 0) {
				continue;
			}
			last = t;
			result.setValues(t.getValues());
			result.setRelation(outputRelation);
			incrementRowsOut();
			return true;
		}
	}

	public String toString() {
		return getName();
	}

	@Override
	public String getName() {
		// kind indexes this array, so it must be UNION, INTERSECT or EXCEPT.
		return new String[] {"UNION", "INTERSECT", "EXCEPT"}[kind] + (all ? " ALL" : "");
	}

	@Override
	public String getDescription() {
		return toString();
	}

	@Override
	public double getCost() {
		double total = 0;
		for (int i = 0; i < numInputs; i++) {
			total += input[i].getRows();
		}
		return total;
	}
}
