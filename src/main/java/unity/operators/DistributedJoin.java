package unity.operators;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.predicates.JoinPredicate;
import unity.query.GQFieldRef;
import unity.query.GlobalQuery;
import unity.query.LQCondNode;
import unity.query.LQExprNode;
import unity.query.LQNode;
import unity.query.LQSelNode;
import unity.query.LQTreeConstants;
import unity.query.LocalQuery;
import unity.query.Optimizer;
import unity.util.StringFunc;

/**
 * Distributed join of a small input with a large input that comes from a source database.
 * The small input is read first; the query of the large input, whose execution was delayed,
 * is then sent with an extra condition that keeps only the rows whose join value occurs in
 * the small input (join attribute IN (values)). The two inputs are then joined in memory.
 * <p>After construction, input 0 is the small input and input 1 the large one, whatever
 * the order of the join's children. The output keeps the order of the children.
 */
public class DistributedJoin extends Operator {

	private static final long serialVersionUID = 1L;

	/** largest number of values sent in the IN list; with more, the large query is not filtered */
	private static final int MAX_FILTER_VALUES = 1000;

	/** the join predicate over the children in their original order */
	protected JoinPredicate pred;

	/** true if the small input is the second child (the large input is the first) */
	protected boolean swap;

	protected GlobalQuery gq;

	/** the relation of the small input and of the large input */
	protected Relation firstRelation, secondRelation;

	/** the join attributes in the small input and in the large input (null if not plain attributes) */
	protected int[] firstRelationJoinAttrs, secondRelationJoinAttrs;

	/** the tuples of the small input */
	private ArrayList<Tuple> smallTuples;

	private Tuple largeTuple;
	private boolean hasLarge;
	private int pos;
	private boolean done;

	public DistributedJoin(Operator[] in, JoinPredicate p, boolean swap, GlobalQuery gq) {
		// The inputs are reordered so that input[0] is always the small input.
		super(swap ? new Operator[] {in[1], in[0]} : new Operator[] {in[0], in[1]}, 0);
		pred = p;
		this.swap = swap;
		this.gq = gq;
		firstRelation = input[0].getOutputRelation();
		secondRelation = input[1].getOutputRelation();
		// The predicate's sides follow the children's order. When swapped, the small input is side
		// 2 and the large input is side 1.
		firstRelationJoinAttrs = JoinPredicate.getAttributeLocs(p, swap ? 2 : 1);
		secondRelationJoinAttrs = JoinPredicate.getAttributeLocs(p, swap ? 1 : 2);

		// The output relation is built from the children in their original order, so the columns
		// do not depend on swap.
		Relation out = new Relation(in[0].getOutputRelation());
		out.mergeRelation(in[1].getOutputRelation());
		setOutputRelation(out);
	}

	public void init() throws SQLException {
		input[0].init();
		smallTuples = new ArrayList<Tuple>();
		Tuple t = new Tuple();
		while (input[0].next(t)) {
			Object[] vals = t.getValues();
			// The values are cloned because t is reused for every row read from input[0].
			smallTuples.add(new Tuple(vals == null ? null : vals.clone(), t.getRelation()));
		}
		done = smallTuples.isEmpty();
		hasLarge = false;
		largeTuple = new Tuple();

		// An empty small input joins with nothing, so the large query is not run.
		if (done) {
			return;
		}

		// The large input must be a ResultSetScan, otherwise a ClassCastException is thrown.
		ResultSetScan rsop = (ResultSetScan) input[1];
		LocalQuery lq = rsop.getQuery();

		// The thread that ran the (delayed) local query must be finished before it is run again.
		Thread th = lq.getExecutionThread();
		if (th != null) {
			try {
				th.join();
			} catch (InterruptedException e) {
				throw new SQLException(e);
			}
		}
		if (lq.hasErrorMessage()) {
			throw new SQLException(lq.getErrorMessage());
		}

		String sql = buildFilteredSQL(rsop);
		// With no filter, the original SQL is run. The result is still correct, because the join
		// is matched in memory anyway.
		if (sql != null) {
			lq.setSQLQueryString(sql);
		}
		rsop.setDelayedExecution(false);
		lq.execute(gq.getConnection());
		rsop.init();
	}

	/**
	 * Builds the SQL of the large input with the condition that its join attribute is in the
	 * values of the small input. Returns null when no such condition can be made.
	 */
	protected String buildFilteredSQL(ResultSetScan rsop) throws SQLException {
		// Only the first join attribute filters the large input. With several attributes, this
		// still removes only rows that could not match.
		if (secondRelationJoinAttrs == null || firstRelationJoinAttrs == null || secondRelationJoinAttrs.length == 0) {
			return null;
		}
		Attribute attr = secondRelation.getAttribute(secondRelationJoinAttrs[0]);
		LQNode root = rsop.getQueryNode();
		// The attribute must be a global field reference so it can be named in the generated SQL.
		if (attr == null || !(attr.getReference() instanceof GQFieldRef) || root == null || root.getNumChildren() == 0) {
			return null;
		}
		// The set drops duplicate join values and keeps their first-seen order, so each value is
		// sent once.
		LinkedHashSet<Object> values = new LinkedHashSet<Object>();
		for (Tuple t : smallTuples) {
			Object val = t.getObject(firstRelationJoinAttrs[0]);
			if (val != null) {
				values.add(val);
			}
		}
		// If every small value is null, the list is empty and the large query is left unfiltered.
		String list = values.isEmpty() ? null : valueList(rsop, attr, values);
		if (list == null) {
			return null;
		}
		LQExprNode field = new LQExprNode();
		field.setType(LQTreeConstants.IDENTIFIER);
		field.setContent(attr.getReference());
		field.setDatabase(root.getDatabase());
		LQExprNode en = new LQExprNode();
		en.setType(LQTreeConstants.STRING);
		// The whole list is a single node whose content is the ready-made text, joined with ", ".
		en.setContent(list);

		LQCondNode cond = new LQCondNode();
		cond.setType(LQTreeConstants.IN);
		cond.setContent("IN");
		cond.addChild(field);
		cond.addChild(en);
		cond.setDatabase(root.getDatabase());

		// The selection is put below the root only while the SQL is generated.
		LQNode child = root.getChild(0);
		LQSelNode sel = new LQSelNode();
		sel.setCondition(cond);
		sel.setDatabase(root.getDatabase());
		sel.addChild(child);
		root.setChild(0, sel);
		String sql = Optimizer.buildSQL(root);
		// The original child is put back so the scan's query tree is unchanged after the SQL is
		// built.
		root.setChild(0, child);
		return sql;
	}

	/**
	 * The text of the IN list of the join values (without parentheses), or null if there are too
	 * many values to send.
	 */
	protected String valueList(ResultSetScan rsop, Attribute attr, LinkedHashSet<Object> values) throws SQLException {
		// Above 1000 values, null is returned and the large query runs unfiltered.
		if (values.size() > MAX_FILTER_VALUES) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (Object v : values) {
			sb.append(sb.length() > 0 ? ", " : "").append(StringFunc.formatSQLValue(v));
		}
		return sb.toString();
	}

	public boolean next(Tuple result) throws SQLException {
		if (done) {
			return false;
		}
		while (true) {
			// This is a nested loop over the small tuples. pos records where to resume, so one
			// large tuple can produce several output rows over several calls.
			if (!hasLarge) {
				if (!input[1].next(largeTuple)) {
					done = true;
					return false;
				}
				hasLarge = true;
				pos = 0;
			}
			while (pos < smallTuples.size()) {
				Tuple small = smallTuples.get(pos++);
				// The predicate and the merge take their tuples in the children's order. With
				// swap, the large tuple is the first child.
				if (swap) {
					if (pred.isEqual(largeTuple, small)) {
						result.mergeTuple(largeTuple, small, outputRelation, true);
						incrementRowsOut();
						return true;
					}
				} else {
					if (pred.isEqual(small, largeTuple)) {
						result.mergeTuple(small, largeTuple, outputRelation, true);
						incrementRowsOut();
						return true;
					}
				}
			}
			hasLarge = false;
		}
	}

	public void close() throws SQLException {
		super.close();
		// Drops the buffered small tuples so their memory can be freed once the join is closed.
		smallTuples = null;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(250);
		sb.append(getName()).append(": ");
		if (swap) {
			sb.append(pred.toString(secondRelation, firstRelation));
		} else {
			sb.append(pred.toString(firstRelation, secondRelation));
		}
		return sb.toString();
	}

	@Override
	public String getName() {
		return "DISTRIBUTED JOIN";
	}

	@Override
	public String getDescription() {
		return toString();
	}

	@Override
	public double getCost() {
		// Zero large rows count as one: 10 small rows and 0 large rows give a cost of 10, not 0.
		return input[0].getRows() * (double) Math.max(1, input[1].getRows());
	}
}
