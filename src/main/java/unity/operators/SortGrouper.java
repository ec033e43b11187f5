package unity.operators;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.functions.Aggregate_Function;
import unity.functions.Expression;
import unity.predicates.SortComparator;
import unity.query.LQNode;

/**
 * Groups an input that is sorted on the grouping expressions: adjacent tuples that the
 * comparator finds equal form a group. Each group gives one tuple holding the values of the
 * grouping expressions followed by the values of the aggregate functions.
 * <p>With no comparator the whole input is one group; it gives one tuple even for an empty
 * input (as COUNT(*) over no rows gives 0).
 */
public class SortGrouper extends Operator {

	private static final long serialVersionUID = 1L;

	private SortComparator sorter;
	private Expression[] groupExprs;
	private Aggregate_Function[] aggregates;

	/** the first tuple of the next group, valid when hasNext is true */
	private Tuple current;
	private boolean hasNext;
	private boolean done;
	private boolean emitted;

	public SortGrouper(Operator in, SortComparator sorter, Expression[] groupExprs, Aggregate_Function[] aggregates,
			Relation outputRelation, LQNode queryNode) {
		super(new Operator[] {in}, 0);
		this.sorter = sorter;
		this.groupExprs = (groupExprs == null) ? new Expression[0] : groupExprs;
		this.aggregates = (aggregates == null) ? new Aggregate_Function[0] : aggregates;
		this.queryNode = queryNode;
		setOutputRelation(outputRelation);
	}

	public void init() throws SQLException {
		input[0].init();
		current = new Tuple();
		// One tuple is read ahead: current is the first tuple of the group the next call returns.
		hasNext = input[0].next(current);
		done = false;
		emitted = false;
	}

	public boolean next(Tuple result) throws SQLException {
		if (done) {
			return false;
		}
		if (!hasNext) {
			done = true;
			// With a comparator an empty input has no groups. Without one it still gives one
			// tuple, holding the aggregates of no rows.
			if (sorter == null && !emitted) {
				// no grouping: the aggregates of an empty input
				for (int i = 0; i < aggregates.length; i++) {
					aggregates[i].reset();
				}
				output(null, result);
				return true;
			}
			return false;
		}

		// first starts the group and is accumulated before the loop reads the rest.
		Tuple first = current;
		for (int i = 0; i < aggregates.length; i++) {
			aggregates[i].reset();
			aggregates[i].accumulate(first);
		}
		while (true) {
			// A new Tuple per read, since the tuple that ends a group becomes current and must
			// keep its values.
			Tuple t = new Tuple();
			hasNext = input[0].next(t);
			if (!hasNext) {
				break;
			}
			// With no comparator no tuple ends the group, so the loop reads the whole input.
			if (sorter != null && sorter.compare(first, t) != 0) {
				current = t;
				break;
			}
			for (int i = 0; i < aggregates.length; i++) {
				aggregates[i].accumulate(t);
			}
		}
		output(first, result);
		// Without grouping, the one group used the whole input.
		if (sorter == null) {
			done = true;
		}
		return true;
	}

	/**
	 * Writes the grouping values (taken from the first tuple of the group) and the aggregate values.
	 */
	private void output(Tuple first, Tuple result) throws SQLException {
		// Grouping values come first, then aggregate values.
		Object[] vals = new Object[groupExprs.length + aggregates.length];
		for (int i = 0; i < groupExprs.length; i++) {
			// Every tuple of the group compares equal, so the first gives the grouping values.
			// With no group (empty input) they are null.
			vals[i] = (first == null) ? null : groupExprs[i].evaluate(first);
		}
		for (int i = 0; i < aggregates.length; i++) {
			vals[groupExprs.length + i] = aggregates[i].getResult();
		}
		result.setValues(vals);
		result.setRelation(outputRelation);
		emitted = true;
		incrementRowsOut();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(250);
		sb.append("GROUP BY: ");
		Relation in = input[0].getOutputRelation();
		for (int i = 0; i < groupExprs.length; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(groupExprs[i].toString(in));
		}
		sb.append("  Functions: ");
		for (int i = 0; i < aggregates.length; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(aggregates[i].toString(in));
		}
		return sb.toString();
	}

	@Override
	public String getName() {
		return "GROUP BY";
	}

	@Override
	public String getDescription() {
		return toString();
	}

	@Override
	public double getCost() {
		return input[0].getRows();
	}
}
