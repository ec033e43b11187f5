/*
 * Collects the parts of a Splunk search while the inherited tree walk visits each node, then
 * assembles them in toQuery. The walk fills shared state: buildFrom sets the table, buildSelection
 * turns conditions into filter terms, and buildProjection records result columns and registers
 * fields and aggregates. The GROUP BY override sets by, and ORDER BY is only stored. toQuery runs
 * the walk, checks that the collected parts fit together, and only then writes the sort, fields or
 * stats strings, so keys and aggregates seen anywhere in the tree are known first. The lists are
 * never cleared, so one builder serves one query.
 */
package splunk.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import unity.annotation.SourceField;
import unity.engine.Attribute;
import unity.engine.Relation;
import unity.generic.jdbc.Parameter;
import unity.generic.query.QueryBuilder;
import unity.generic.query.TranslateException;
import unity.generic.query.WebQuery;
import unity.query.GQTableRef;
import unity.query.LQCondNode;
import unity.query.LQExprNode;
import unity.query.LQGroupByNode;
import unity.query.LQLimitNode;
import unity.query.LQNode;
import unity.query.LQOrderByNode;
import unity.query.LQProjNode;
import unity.query.LQSelNode;
import unity.util.StringFunc;

/**
 * Turns a logical query tree over one Splunk table into a SplunkQuery: WHERE into the filter (and
 * the search text of DynamicSearch), the select list into fields, or with aggregates and GROUP BY
 * into stats, ORDER BY into sort and LIMIT into head. Anything else throws SQLException, so Unity
 * runs the query.
 */
public class SplunkBuilder extends QueryBuilder
{
	private String tableName;
	/**
	 * Translated search terms, joined with AND into the filter parameter.
	 */
	private ArrayList<String> filter = new ArrayList<String>();
	/** Fields the search returns (select list and sort keys), without aggregates. */
	private ArrayList<String> fields = new ArrayList<String>();
	/** GROUP BY fields; null without GROUP BY. */
	private ArrayList<String> by;
	/** Aggregates as function, field (null for *) and result name. */
	private ArrayList<String[]> aggs = new ArrayList<String[]>();
	/**
	 * Maps an aggregate's text to its result name, so an aggregate repeated in the select list and
	 * ORDER BY is added to aggs once.
	 */
	private HashMap<String, String> aggNames = new HashMap<String, String>();
	/**
	 * Kept until toQuery, where its keys are checked against the result columns.
	 */
	private LQOrderByNode order;

	public SplunkBuilder(String url, String userName, LQNode root)
	{
		super(url, root);
	}

	public SplunkQuery toQuery() throws SQLException
	{
		SplunkQuery q = new SplunkQuery(null);
		processNode(q, startNode);
		// A tree that never set the table or the outer projection is rejected.
		if (tableName == null || firstProj == null)
			throw new SQLException("Not a query over one Splunk table.");
		boolean agg = by != null || !aggs.isEmpty();
		// Conditions left for the engine cannot be applied after stats has collapsed the events,
		// so aggregation with any residual condition is refused.
		if (agg && !residual.isEmpty())
			throw new SQLException("WHERE is not translated for Splunk: " + residual);
		// Without aggregation, the fields a residual condition reads are added to fields, so the
		// engine can evaluate it on the returned events.
		for (LQCondNode c : residual)
			fieldsOf(c);
		// In the plain case out is the fields list itself, so keys added to out below also become
		// fields. With aggregation, only the GROUP BY fields and aggregate names exist.
		ArrayList<String> out = agg ? new ArrayList<String>() : fields;
		if (by != null)
			out.addAll(by);
		for (String[] a : aggs)
			out.add(a[2]);
		// Constant columns (null field) are skipped. For example, SELECT host, count(*) without
		// GROUP BY host fails here, because host is not in out.
		for (Object[] c : q.columns)
			if (c[0] != null && !out.contains(c[0]))
				throw new SQLException("Column " + c[0] + " is neither grouped nor aggregated.");
		StringBuilder sort = new StringBuilder();
		// Runs before the stats string is built, so an aggregate met only in ORDER BY is still
		// added to aggs by aggregate().
		for (int i = 0; order != null && i < order.getOrderNumChildren(); i++) {
			LQNode e = order.getOrderChild(i);
			String key = isAggregate(e) ? aggregate(e, null) : name(e);
			// With aggregation, a plain field key must already be a result column; aggregate keys
			// are always accepted.
			if (!out.contains(key) && agg && !isAggregate(e))
				throw new SQLException("ORDER BY " + e + " is not a result column.");
			if (!out.contains(key))
				out.add(key);
			// For example, ORDER BY a DESC, b gives sort 0 -a, +b.
			sort.append(i == 0 ? "sort 0 " : ", ").append(order.getDirection(i).equalsIgnoreCase("DESC") ? '-' : '+').append(key);
		}
		if (sort.length() > 0)
			q.setParameter("sort", sort.toString());
		if (!filter.isEmpty())
			q.setParameter("filter", join(" AND ", filter));
		// When only constants were selected, _time is requested so the fields list is not empty.
		if (!agg && fields.isEmpty())
			fields.add("_time");
		// A lone COUNT(*) without GROUP BY goes to countStar with its quoted result name instead
		// of a stats command.
		if (!agg)
			q.setParameter("fields", join(",", fields));
		else if ((by == null || by.isEmpty()) && aggs.size() == 1 && aggs.get(0)[0].equals("count") && aggs.get(0)[1] == null)
			q.setParameter("countStar", quote(aggs.get(0)[2]));
		else {
			// "stats" is five characters, so the length test puts a space before the first
			// aggregate and a comma before the rest. For example, SELECT host, COUNT(*) AS n,
			// SUM(bytes) AS s ... GROUP BY host gives stats count as "n", sum(bytes) as "s" by
			// host.
			StringBuilder stats = new StringBuilder("stats");
			for (String[] a : aggs)
				stats.append(stats.length() > 5 ? ", " : " ").append(a[0]).append(a[1] == null ? "" : "(" + a[1] + ")").append(" as ").append(quote(a[2]));
			q.setParameter("stats", stats + (by == null || by.isEmpty() ? "" : " by " + join(",", by)));
		}
		// The table relation lists out by name only, with type and length 0.
		Attribute[] attr = new Attribute[out.size()];
		for (int i = 0; i < attr.length; i++)
			attr[i] = new Attribute(out.get(i), 0, 0);
		q.setTableRelation(new Relation(attr));
		return q;
	}

	@Override
	protected void processNode(WebQuery query, LQNode node) throws SQLException
	{
		// Only GROUP BY is handled here; every other node goes to the inherited walk.
		if (node.getType() != GROUPBY) {
			super.processNode(query, node);
			return;
		}
		// The child is walked first, so a WHERE below the grouping runs while by is still null. A
		// selection above it, a HAVING, then finds by set and is refused.
		processNode(query, node.getChild(0));
		by = new ArrayList<String>();
		for (LQExprNode e : ((LQGroupByNode) node).getGroupList())
			by.add(name(e));
	}

	@Override
	protected void buildFrom(LQNode node, WebQuery query) throws SQLException
	{
		// A second FROM table would mean a join.
		if (fromSeen)
			throw new SQLException("Splunk queries read one table.");
		fromSeen = true;
		table = ((GQTableRef) node.getContent()).getTable();
		tableName = name(table.getTableName());
		query.setURL(tableName);
	}

	@Override
	protected void buildProjection(LQProjNode node, WebQuery query) throws SQLException
	{
		// Inner projections are not translated; they pass only if they hold no alias or aggregate.
		if (node != firstProj) {
			// an inner projection only lists the fields the nodes above it read
			for (LQExprNode e : node.getExpressions())
				if (e.getType() == AS_IDENTIFIER || isAggregate(e))
					throw new SQLException("Splunk queries have no subqueries.");
			return;
		}
		query.setProjection(node);
		ArrayList<Object[]> columns = ((SplunkQuery) query).columns;
		// SELECT * expands to the table's fields in position order, skipping those whose output
		// property is "false".
		if (node.isSelectAll()) {
			for (SourceField f : table.getSourceFieldsByPosition())
				if (!"false".equals(f.getProperty("output")))
					columns.add(new Object[] { field(name(f.getColumnName())), name(f.getColumnName()) });
			return;
		}
		for (LQExprNode e : node.getExpressions()) {
			String alias = null;
			LQNode x = e;
			// An alias wraps the real expression as child 0.
			if (e.getType() == AS_IDENTIFIER) {
				alias = String.valueOf(e.getContent());
				x = e.getChild(0);
			}
			int type = x.getType();
			// Literals become constant columns with a null field, carrying their value for
			// SplunkQuery to return.
			if (type == INTEGER || type == REAL || type == STRING)
				columns.add(new Object[] { null, alias == null ? x.toString() : alias, value(x) });
			else {
				// Anything else must be an aggregate or a plain column, since name throws for
				// other expressions. For an aliased aggregate, the alias is the stats result name
				// and so also the field.
				String f = isAggregate(x) ? aggregate(x, alias) : field(name(x));
				columns.add(new Object[] { f, alias == null ? f : alias });
			}
		}
	}

	private static String join(String separator, ArrayList<String> parts)
	{
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < parts.size(); i++)
			b.append(i > 0 ? separator : "").append(parts.get(i));
		return b.toString();
	}

	private static boolean isAggregate(LQNode x)
	{
		return x.getType() == AGGREGATEFUNCTION || x.getType() == DISTINCTAGGREGATEFUNCTION;
	}

	/** Adds the aggregate (once) to the stats functions and returns its result name. */
	private String aggregate(LQNode x, String alias) throws SQLException
	{
		// The result name is the alias, or else the expression text with its double quotes
		// removed.
		String fn = String.valueOf(x.getContent()).toLowerCase(), out = alias == null ? x.toString().replace("\"", "") : alias;
		// A repeated aggregate returns its first result name, ignoring any new alias.
		if (aggNames.containsKey(x.toString()))
			return aggNames.get(x.toString());
		// DISTINCT is only translated for COUNT, as dc; any other DISTINCT aggregate gets an empty
		// name and fails the test below.
		if (x.getType() == DISTINCTAGGREGATEFUNCTION)
			fn = fn.equals("count") ? "dc" : "";
		// At most one argument, which name requires to be a column; no argument, as in COUNT(*),
		// stores a null field.
		if (!fn.matches("count|dc|sum|avg|min|max") || x.getNumChildren() > 1)
			throw new SQLException("Aggregate not translated for Splunk: " + x);
		aggs.add(new String[] { fn, x.getNumChildren() == 0 ? null : name(x.getChild(0)), out });
		aggNames.put(x.toString(), out);
		return out;
	}

	private String field(String name)
	{
		// Keeps first-seen order and no duplicates.
		if (!fields.contains(name))
			fields.add(name);
		return name;
	}

	@Override
	protected void buildSelection(LQSelNode node, WebQuery query) throws SQLException
	{
		if (by != null)
			throw new SQLException("HAVING is not translated for Splunk.");
		conjuncts(node.getCondition(), query);
	}

	/** Top-level AND: the DynamicSearch search text becomes the search parameter. */
	private void conjuncts(LQNode c, WebQuery query) throws SQLException
	{
		// Top-level AND branches are split so each is translated or kept on its own. In a = 1 AND
		// f(b) > 2, the first becomes a filter term and the second goes to keep.
		if (c.getType() == AND) {
			for (int i = 0; i < c.getNumChildren(); i++)
				conjuncts(c.getChild(i), query);
		} else if (isSearch(c) && "=".equals(c.getContent()))
			query.setParameter("search", String.valueOf(value(c.getChild(1))));
		else
			try {
				// A term that fails is passed to keep with its error instead of stopping the
				// translation.
				filter.add(term(c));
			} catch (SQLException e) {
				keep(c, query, e);
			}
	}

	/** Adds the fields of a condition the engine evaluates to the fields the search returns. */
	private void fieldsOf(LQNode c) throws SQLException
	{
		// Recurses over every child, so identifiers nested anywhere in the condition are added.
		if (c.getType() == IDENTIFIER)
			field(name(c));
		for (int i = 0; i < c.getNumChildren(); i++)
			fieldsOf(c.getChild(i));
	}

	private boolean isSearch(LQNode c)
	{
		// Matches a comparison whose left side is the search column of the DynamicSearch table,
		// with both names compared case-insensitively.
		return c.getType() == COMPARISON_OP && c.getChild(0).getType() == IDENTIFIER && tableName.equalsIgnoreCase("DynamicSearch")
				&& name(getFieldName(c.getChild(0).getContent())).equalsIgnoreCase("search");
	}

	/** A condition as Splunk search terms. */
	private String term(LQNode c) throws SQLException
	{
		int type = c.getType();
		// A search condition nested under OR or NOT cannot become the search parameter, so it is
		// rejected.
		if (isSearch(c))
			throw new TranslateException("The search condition of DynamicSearch must be ANDed with the others: " + c);
		// AND and OR keep their grouping in parentheses: x = 1 OR y = 'z' becomes (x=1 OR y="z").
		if (type == AND || type == OR) {
			StringBuilder b = new StringBuilder("(");
			for (int i = 0; i < c.getNumChildren(); i++)
				b.append(i == 0 ? "" : type == AND ? " AND " : " OR ").append(term(c.getChild(i)));
			return b.append(')').toString();
		}
		if (type == NOT)
			return "NOT " + term(c.getChild(0));
		String op = String.valueOf(c.getContent()).toUpperCase();
		// The left side must be a column and the right side a literal or bound value, because name
		// and value throw otherwise.
		if (type == COMPARISON_OP && op.matches("=|!=|<>|<|>|<=|>=") || type == SQLPATTERN && op.equals("LIKE")) {
			String f = name(c.getChild(0));
			Object v = value(c.getChild(1));
			// Numbers are written bare; every other value is quoted.
			String lit = v instanceof Number ? v.toString() : quote(v.toString());
			// * is Splunk's wildcard; LIKE's _ has none; time bounds take only =
			if (lit.contains("*") || type == SQLPATTERN && lit.contains("_") || f.matches("earliest|latest") && !op.equals("="))
				throw new SQLException("Condition not translated for Splunk: " + c);
			// LIKE maps to equality with % turned into *, so a LIKE 'web%' gives a="web*"; <> is
			// written as !=.
			return type == SQLPATTERN ? f + "=" + lit.replace('%', '*') : f + (op.equals("<>") ? "!=" : op) + lit;
		}
		throw new SQLException("Condition not translated for Splunk: " + c);
	}

	/** The value of a literal or of a bound parameter. */
	private Object value(LQNode n) throws SQLException
	{
		Object v = n.getContent();
		switch (n.getType()) {
		case STRING:
			// The SQL literal's quotes are removed; quote() adds double quotes later.
			return StringFunc.removeQuotes(v.toString());
		case INTEGER:
		case REAL:
			return v;
		case PARAMETER:
			// A Parameter yields its bound value; any other content is used as is.
			return v instanceof Parameter ? ((Parameter) v).getValue() : v;
		default:
			throw new SQLException("Value not translated for Splunk: " + n);
		}
	}

	private static String quote(String s) throws SQLException
	{
		// A value containing a double quote is refused rather than escaped.
		if (s.contains("\""))
			throw new SQLException("Value not translated for Splunk: " + s);
		return '"' + s + '"';
	}

	/** The Splunk field of a column reference. */
	private String name(LQNode e) throws SQLException
	{
		// Only plain column references translate; other expressions throw.
		if (e.getType() != IDENTIFIER)
			throw new SQLException("Expression not translated for Splunk: " + e);
		return name(getFieldName(e.getContent()));
	}

	private static String name(String column)
	{
		return StringFunc.undelimitName(column, '"');
	}

	@Override
	protected void buildOrderBy(LQOrderByNode node, WebQuery query)
	{
		// Only stored here; toQuery turns it into sort once the result columns and aggregates are
		// known.
		order = node;
	}

	@Override
	protected void buildLimit(LQLimitNode node, WebQuery query) throws SQLException
	{
		// Only a row count is passed on, so OFFSET is refused.
		if (node.hasOffset())
			throw new SQLException("OFFSET is not translated for Splunk.");
		query.setParameter("count", "" + node.getCount());
	}
}
