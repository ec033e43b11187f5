package unity.operators;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;

import unity.engine.Tuple;
import unity.predicates.SortComparator;
import unity.query.LQNode;

/**
 * Sorts the tuples of its input with a sort comparator. The sort is stable, so tuples that
 * compare equal keep their input order.
 */
public class MergeSort extends Operator {

	private static final long serialVersionUID = 1L;

	private SortComparator sorter;
	private ArrayList<Tuple> tuples;
	private int pos;

	public MergeSort(Operator in, long memSizeInBytes, SortComparator sorter, LQNode queryNode) {
		super(new Operator[] {in}, memSizeInBytes);
		this.sorter = sorter;
		this.queryNode = queryNode;
		setOutputRelation(in.getOutputRelation());
	}

	public void init() throws SQLException {
		input[0].init();
		// TODO(issue 4): write sorted runs to temporary files and merge them when the input does
		// not fit in MEMORY_SIZE_IN_BYTES. The whole input is sorted in memory for now.
		tuples = new ArrayList<Tuple>();
		Tuple t = new Tuple();
		while (input[0].next(t)) {
			Object[] vals = t.getValues();
			tuples.add(new Tuple(vals == null ? null : vals.clone(), t.getRelation()));
		}
		Collections.sort(tuples, sorter);
		pos = 0;
	}

	public boolean next(Tuple result) throws SQLException {
		if (tuples == null || pos >= tuples.size()) {
			return false;
		}
		Tuple t = tuples.get(pos);
		// the buffered tuple is no longer needed once returned
		tuples.set(pos++, null);
		result.setValues(t.getValues());
		result.setRelation(outputRelation);
		incrementRowsOut();
		return true;
	}

	public void close() throws SQLException {
		super.close();
		tuples = null;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(250);
		sb.append("SORT: ");
		if (sorter != null) {
			sb.append(sorter.toString(input[0].getOutputRelation()));
		}
		return sb.toString();
	}

	@Override
	public String getName() {
		return "SORT";
	}

	@Override
	public String getDescription() {
		return toString();
	}

	@Override
	public double getCost() {
		long n = input[0].getRows();
		if (n <= 1) {
			return n;
		}
		return n * (Math.log(n) / Math.log(2));
	}
}
