package unity.operators;

import unity.predicates.JoinPredicate;
import unity.query.GQDatabaseRef;
import unity.query.GlobalQuery;

/**
 * Distributed join for a small input that is too large to be sent as a list of values: the
 * join is meant to be done by the database of the large input.
 */
public class DistributedJoinSQL extends DistributedJoin {

	private static final long serialVersionUID = 1L;

	/** the database that runs the join */
	protected GQDatabaseRef database;

	public DistributedJoinSQL(Operator[] in, JoinPredicate p, boolean swap, GlobalQuery gq, GQDatabaseRef database) {
		super(in, p, swap, gq);
		this.database = database;
		// TODO(issue 4): copy the small input into a temporary table of the large input's
		// database and send the join with that table to the database. Until then the large
		// query is filtered with the list of join values, as DistributedJoin does.
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(250);
		sb.append("DISTRIBUTED JOIN (SQL): ");
		if (swap) {
			sb.append(pred.toString(secondRelation, firstRelation));
		} else {
			sb.append(pred.toString(firstRelation, secondRelation));
		}
		return sb.toString();
	}

	@Override
	public String getName() {
		return "DISTRIBUTED JOIN (SQL)";
	}
}
