package unity.operators;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.predicates.SortComparator;

/**
 * Union without duplicates of two inputs that are sorted with the same comparator: the inputs
 * are merged, and a tuple equal to the one returned before it is skipped.
 */
public class SetUnion extends Operator {

	private static final long serialVersionUID = 1L;

	private SortComparator sorter;

	/** the next tuple of each input, null when that input is exhausted */
	private Tuple[] heads;

	/** the last tuple returned */
	private Tuple last;

	public SetUnion(Operator[] in, SortComparator sorter, Relation outputRelation) {
		super(in, 0);
		this.sorter = sorter;
		setOutputRelation(outputRelation);
	}

	public void init() throws SQLException {
		heads = new Tuple[numInputs];
		for (int i = 0; i < numInputs; i++) {
			input[i].init();
			heads[i] = read(i);
		}
		last = null;
	}

	private Tuple read(int i) throws SQLException {
		Tuple t = new Tuple();
		if (input[i].next(t)) {
			return t;
		}
		return null;
	}

	public boolean next(Tuple result) throws SQLException {
		while (true) {
			int min = -1;
			for (int i = 0; i < numInputs; i++) {
				if (heads[i] != null && (min < 0 || sorter.compare(heads[i], heads[min]) < 0)) {
					min = i;
				}
			}
			if (min < 0) {
				return false;
			}
			Tuple t = heads[min];
			heads[min] = read(min);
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
		return "UNION";
	}

	@Override
	public String getName() {
		return "UNION";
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
