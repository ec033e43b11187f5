package unity.operators;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.PriorityQueue;

import unity.engine.Tuple;
import unity.io.FileManager;
import unity.predicates.SortComparator;
import unity.query.LQNode;

/**
 * Sorts the tuples of its input with a sort comparator. The sort is stable, so tuples that
 * compare equal keep their input order. When the input does not fit in MEMORY_SIZE_IN_BYTES,
 * sorted runs are written to temporary files and merged.
 */
public class MergeSort extends Operator {

	private static final long serialVersionUID = 1L;

	private SortComparator sorter;
	private ArrayList<Tuple> tuples;
	private int pos;

	/** the files of the sorted runs, their streams and the next tuple of each run */
	private ArrayList<String> files = new ArrayList<String>();
	private BufferedInputStream[] ins;
	private Tuple[] heads;

	/** the runs with a next tuple, smallest tuple first (the earlier run on ties) */
	private PriorityQueue<Integer> heap;

	public MergeSort(Operator in, long memSizeInBytes, SortComparator sorter, LQNode queryNode) {
		super(new Operator[] {in}, memSizeInBytes);
		this.sorter = sorter;
		this.queryNode = queryNode;
		setOutputRelation(in.getOutputRelation());
	}

	public void init() throws SQLException {
		input[0].init();
		// Deletes the run files of an earlier init, so a second init starts from no runs.
		cleanup();
		tuples = new ArrayList<Tuple>();
		// Each buffered tuple is counted as getRowSize() + 32 bytes. With MEMORY_SIZE_IN_BYTES of
		// 0 or less nothing is ever spilled.
		long rowSize = getRowSize() + 32, size = 0;
		Tuple t = new Tuple();
		while (input[0].next(t)) {
			Object[] vals = t.getValues();
			// The same t is passed to every next call, so the values array is cloned to keep each
			// buffered tuple's values after the following read.
			tuples.add(new Tuple(vals == null ? null : vals.clone(), outputRelation));
			size += rowSize;
			if (MEMORY_SIZE_IN_BYTES > 0 && size > MEMORY_SIZE_IN_BYTES) {
				spill();
				size = 0;
			}
		}
		// With no run written the sort is done in memory and heap stays null, which is how next
		// tells the two modes apart.
		if (files.isEmpty()) {
			Collections.sort(tuples, sorter);
			pos = 0;
			return;
		}
		// The tuples still in memory become the last run. If there are none, the run is empty and
		// never enters the heap.
		spill();
		int n = files.size();
		ins = new BufferedInputStream[n];
		heads = new Tuple[n];
		heap = new PriorityQueue<Integer>(n, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				int c = sorter.compare(heads[a], heads[b]);
				// Equal tuples come from the earlier run first. Earlier runs hold earlier input
				// and Collections.sort is stable, so the merge keeps the sort stable.
				return c != 0 ? c : a - b;
			}
		});
		try {
			for (int i = 0; i < n; i++) {
				ins[i] = FileManager.openInputFile(files.get(i));
				advance(i);
			}
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}

	/**
	 * Sorts the tuples in memory and writes them to a new run file.
	 */
	private void spill() throws SQLException {
		Collections.sort(tuples, sorter);
		try {
			String f = FileManager.createTempFileName("sort");
			files.add(f);
			BufferedOutputStream out = FileManager.openOutputFile(f);
			for (Tuple t : tuples) {
				t.write(out);
				incrementIOBytes(t.getSize());
			}
			FileManager.closeFile(out);
		} catch (IOException e) {
			throw new SQLException(e);
		}
		tuples.clear();
	}

	/**
	 * Reads the next tuple of run i and puts the run back in the heap, if it has one.
	 */
	private void advance(int i) throws SQLException {
		// A new Tuple per read, so the head just handed out by next keeps its values.
		heads[i] = new Tuple(outputRelation);
		if (heads[i].read(ins[i])) {
			heap.add(i);
		}
	}

	public boolean next(Tuple result) throws SQLException {
		Tuple t;
		if (heap != null) {
			Integer r = heap.poll();
			if (r == null) {
				return false;
			}
			// The head is taken before advance replaces it.
			t = heads[r];
			advance(r);
		} else {
			if (tuples == null || pos >= tuples.size()) {
				return false;
			}
			t = tuples.get(pos);
			// the buffered tuple is no longer needed once returned
			tuples.set(pos++, null);
		}
		result.setValues(t.getValues());
		result.setRelation(outputRelation);
		incrementRowsOut();
		return true;
	}

	public void close() throws SQLException {
		super.close();
		cleanup();
	}

	/**
	 * Closes and deletes the run files.
	 */
	private void cleanup() {
		for (int i = 0; ins != null && i < ins.length; i++) {
			FileManager.closeStream(ins[i]);
		}
		for (String f : files) {
			FileManager.deleteFile(f);
		}
		files.clear();
		ins = null;
		heap = null;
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
		// n log2 n comparisons: 8 rows cost 8 * 3 = 24.
		return n * (Math.log(n) / Math.log(2));
	}
}
