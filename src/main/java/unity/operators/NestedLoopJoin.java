package unity.operators;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.predicates.JoinPredicate;
import unity.query.LQJoinNode;
import unity.query.LQNode;

/**
 * Nested loop join: the tuples of input 1 are read into memory, and every tuple of input 0 is
 * matched against all of them with the join predicate. It evaluates any join condition,
 * including a cross product, and the outer joins of its join node.
 */
public class NestedLoopJoin extends Operator {

	private static final long serialVersionUID = 1L;

	private JoinPredicate pred;

	/** initial capacity of the buffer of input 1, in tuples */
	private int bufferSizeTuples;

	/** the tuples of input 1, and which of them matched (for a right outer join) */
	private ArrayList<Tuple> buffer;
	private boolean[] matched;

	private boolean leftOuter, rightOuter;

	/** the current tuple of input 0, whether it matched, and the next buffered tuple to test */
	private Tuple outerTuple;
	private boolean hasOuter, outerMatched, outerDone;
	private int pos;

	public NestedLoopJoin(Operator[] in, JoinPredicate p, int bufferSizeTuples, LQNode queryNode) {
		super(in, 0);
		pred = p;
		this.bufferSizeTuples = bufferSizeTuples;
		this.queryNode = queryNode;
		if (queryNode instanceof LQJoinNode) {
			leftOuter = ((LQJoinNode) queryNode).isLeftOuterJoin();
			rightOuter = ((LQJoinNode) queryNode).isRightOuterJoin();
		}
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
		// Input 1 is read whole; bufferSizeTuples only sets the initial capacity, at least 16.
		buffer = new ArrayList<Tuple>(Math.max(bufferSizeTuples, 16));
		Tuple t = new Tuple();
		while (input[1].next(t)) {
			// t is reused by every read, so each buffered tuple needs its own copy.
			buffer.add(copyTuple(t));
		}
		// matched[i] belongs to buffer.get(i).
		matched = new boolean[buffer.size()];
		outerTuple = new Tuple();
		hasOuter = outerDone = false;
		pos = 0;
	}

	public boolean next(Tuple result) throws SQLException {
		// The state lives in fields, so one tuple of input 0 may give several results over
		// successive calls, resuming at pos.
		while (!outerDone) {
			if (!hasOuter) {
				if (!input[0].next(outerTuple)) {
					outerDone = true;
					// pos is reset so the right outer pass below scans the buffer from its start.
					pos = 0;
					break;
				}
				hasOuter = true;
				outerMatched = false;
				pos = 0;
			}
			while (pos < buffer.size()) {
				Tuple inner = buffer.get(pos++);
				if (pred.isEqual(outerTuple, inner)) {
					// pos was already advanced, so pos - 1 is the index of inner.
					matched[pos - 1] = outerMatched = true;
					return output(outerTuple, inner, result);
				}
			}
			hasOuter = false;
			// A tuple of input 0 that matched nothing is returned once, with nulls for input 1,
			// after its whole buffer scan.
			if (leftOuter && !outerMatched) {
				return output(outerTuple, nulls(input[1]), result);
			}
		}
		// the tuples of input 1 that matched no tuple of input 0
		while (rightOuter && pos < buffer.size()) {
			// This runs only after input 0 is exhausted, since only then is matched final.
			if (!matched[pos++]) {
				return output(nulls(input[0]), buffer.get(pos - 1), result);
			}
		}
		return false;
	}

	private boolean output(Tuple left, Tuple right, Tuple result) throws SQLException {
		result.mergeTuple(left, right, outputRelation, true);
		incrementRowsOut();
		return true;
	}

	private static Tuple nulls(Operator in) {
		// One null per attribute of the input's relation.
		return new Tuple(new Object[in.getOutputRelation().getNumAttributes()], in.getOutputRelation());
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
		sb.append(leftOuter ? (rightOuter ? "FULL OUTER " : "LEFT OUTER ") : rightOuter ? "RIGHT OUTER " : "");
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
		// Every pair is tested: 100 and 50 rows cost 5000.
		return tuples1 * tuples2 * 1.0;
	}
}
