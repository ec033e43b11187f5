package unity.operators;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.predicates.JoinPredicate;
import unity.query.LQNode;

/**
 * Nested loop join: the tuples of input 1 are read into memory, and every tuple of input 0 is
 * matched against all of them with the join predicate. It evaluates any join condition,
 * including a cross product.
 */
public class NestedLoopJoin extends Operator {

	private static final long serialVersionUID = 1L;

	private JoinPredicate pred;

	/** initial capacity of the buffer of input 1, in tuples */
	private int bufferSizeTuples;

	/** the tuples of input 1 */
	private ArrayList<Tuple> buffer;

	/** the current tuple of input 0 and the next buffered tuple to test against it */
	private Tuple outerTuple;
	private boolean hasOuter;
	private int pos;

	public NestedLoopJoin(Operator[] in, JoinPredicate p, int bufferSizeTuples, LQNode queryNode) {
		super(in, 0);
		pred = p;
		this.bufferSizeTuples = bufferSizeTuples;
		this.queryNode = queryNode;
		Relation left = input[0].getOutputRelation();
		Relation right = input[1].getOutputRelation();
		if (left != null && right != null) {
			Relation out = new Relation(left);
			out.mergeRelation(right);
			setOutputRelation(out);
		}
	}

	public void init() throws SQLException {
		input[0].init();
		input[1].init();
		buffer = new ArrayList<Tuple>(Math.max(bufferSizeTuples, 16));
		Tuple t = new Tuple();
		while (input[1].next(t)) {
			buffer.add(copyTuple(t));
		}
		outerTuple = new Tuple();
		hasOuter = false;
		pos = 0;
	}

	public boolean next(Tuple result) throws SQLException {
		while (true) {
			if (!hasOuter) {
				if (!input[0].next(outerTuple)) {
					return false;
				}
				hasOuter = true;
				pos = 0;
			}
			while (pos < buffer.size()) {
				Tuple inner = buffer.get(pos++);
				if (pred.isEqual(outerTuple, inner)) {
					result.mergeTuple(outerTuple, inner, outputRelation, true);
					incrementRowsOut();
					return true;
				}
			}
			hasOuter = false;
		}
	}

	public void close() throws SQLException {
		super.close();
		buffer = null;
	}

	/**
	 * A copy whose values do not change when the input reads its next tuple.
	 */
	private static Tuple copyTuple(Tuple t) throws SQLException {
		Object[] vals = t.getValues();
		return new Tuple(vals == null ? null : vals.clone(), t.getRelation());
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(250);
		sb.append("NESTED LOOP JOIN: ");
		sb.append(pred.toString(input[0].getOutputRelation(), input[1].getOutputRelation()));
		return sb.toString();
	}

	@Override
	public String getName() {
		return "NESTED LOOP JOIN";
	}

	@Override
	public String getDescription() {
		return toString();
	}

	@Override
	public double getCost() {
		long tuples1 = input[0].getRows();
		long tuples2 = input[1].getRows();
		return tuples1 * tuples2 * 1.0;
	}
}
