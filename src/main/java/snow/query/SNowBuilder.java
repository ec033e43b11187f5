/*
 * toQuery walks the plan from startNode through the QueryBuilder callbacks, which write parameters
 * into one SNowQuery and add WHERE terms to encodedQuery; __encoded_query is set only after the
 * walk and only when some term was made. buildFrom stores the table that buildProjection later
 * reads.
 */
package snow.query;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.annotation.SourceField;
import unity.engine.Attribute;
import unity.engine.Relation;
import unity.generic.jdbc.Parameter;
import unity.generic.query.QueryBuilder;
import unity.generic.query.WebQuery;
import unity.query.GQTableRef;
import unity.query.LQCondNode;
import unity.query.LQLimitNode;
import unity.query.LQNode;
import unity.query.LQOrderByNode;
import unity.query.LQProjNode;
import unity.query.LQSelNode;
import unity.util.StringFunc;

/**
 * Converts the logical query plan of a query on one ServiceNow table to the parameters of a
 * getRecords request: __encoded_query (WHERE: comparisons joined by AND and OR), __order_by or
 * __order_by_desc (one column), __first_row and __last_row (OFFSET and LIMIT, as absolute rows).
 * Anything else throws SQLException, so Unity runs the query.
 */
public class SNowBuilder extends QueryBuilder {

	/**
	 * Terms joined by ^, which ServiceNow reads as AND; stays empty when there is no WHERE.
	 */
	private String encodedQuery = "";

	public SNowBuilder(String url, LQNode root) {
		super(url, root);
	}

	public SNowQuery toQuery() throws SQLException {
		SNowQuery query = new SNowQuery("");
		processNode(query, startNode);
		if (!encodedQuery.isEmpty()) {
			query.setParameter("__encoded_query", encodedQuery);
		}
		return query;
	}

	@Override
	protected void buildFrom(LQNode node, WebQuery query) throws SQLException {
		// fromSeen stays set, so a second table, as in a join, ends translation.
		if (fromSeen) {
			throw new SQLException("ServiceNow queries are on one table.");
		}
		fromSeen = true;
		table = ((GQTableRef) node.getContent()).getTable();
		query.setURL("https://" + serverURL + "/" + StringFunc.removeAllQuotes(table.getTableName()) + ".do?SOAP");
	}

	/**
	 * The relation holds every column of the table; SNowQuery projects the selected ones.
	 */
	@Override
	protected void buildProjection(LQProjNode node, WebQuery query) throws SQLException {
		// Projections other than firstProj are ignored.
		if (node != firstProj) {
			return;
		}
		ArrayList<SourceField> fields = table.getSourceFieldsByPosition();
		Attribute[] attr = new Attribute[fields.size()];
		for (int i = 0; i < attr.length; i++) {
			SourceField f = fields.get(i);
			attr[i] = new Attribute(f.getColumnName(), f.getDataType(), f.getColumnSize());
		}
		Relation r = new Relation(attr);
		r.setProperty("name", StringFunc.removeAllQuotes(table.getTableName()));
		query.setTableRelation(r);
		query.setRelation(r);
		query.setProjection(node);
	}

	@Override
	protected void buildSelection(LQSelNode node, WebQuery query) throws SQLException {
		buildCondition(node.getCondition(), query);
	}

	@Override
	protected void buildExpression(LQCondNode condition, WebQuery query) throws SQLException {
		// Conditions a and b give a^b.
		encodedQuery += (encodedQuery.isEmpty() ? "" : "^") + term(condition);
	}

	/**
	 * A comparison of a column with a value as field+operator+value, or an OR of such terms.
	 */
	private String term(LQNode c) throws SQLException {
		if (c.getType() == OR) {
			// OR is binary and recurses: (x=1 OR y=2) OR z=3 gives x=1^ORy=2^ORz=3; an AND under
			// an OR fails the check below.
			return term(c.getChild(0)) + "^OR" + term(c.getChild(1));
		}
		if (c.getType() != COMPARISON_OP || c.getNumChildren() != 2) {
			throw new SQLException("Condition not supported: " + c);
		}
		String op = c.getContent().toString().replace("<>", "!=");
		LQNode field = c.getChild(0), value = c.getChild(1);
		// A value on the left is swapped right and the operator mirrored via a # placeholder, so 5
		// < col gives col>5 and 5 >= col gives col<=5; two columns then fail the check below.
		if (value.getType() == IDENTIFIER) {
			field = value;
			value = c.getChild(0);
			op = op.replace('<', '#').replace('>', '<').replace('#', '>');
		}
		int t = value.getType();
		// Only =, !=, <, <=, > and >= pass; any other operator text, a column on the right or
		// another value type fails.
		if (field.getType() != IDENTIFIER || !op.matches("!?=|[<>]=?")
				|| !(t == STRING || t == INTEGER || t == REAL || t == PARAMETER || t == CONSTANTEXPRESSION || t == BOOLEAN
				|| (t >= DATE && t <= TIMESTAMP))) {
			throw new SQLException("Condition not supported: " + c);
		}
		Object v = value.getContent();
		// A bound parameter supplies its current value; nodes without content fall back to their
		// reference.
		if (t == PARAMETER) {
			v = ((Parameter) v).getValue();
		} else if (v == null) {
			v = value.getReference();
		}
		String val = StringFunc.removeQuotes(String.valueOf(v));
		boolean bool = t == CONSTANTEXPRESSION || t == BOOLEAN;
		val = bool ? val.toLowerCase() : val;
		// A ^ would split the encoded query into another term, so it is refused; boolean values
		// are lower-cased first, so TRUE passes and anything but true or false fails.
		if (val.contains("^") || (bool && !val.matches("true|false"))) {
			throw new SQLException("Value not supported: " + val);
		}
		return StringFunc.removeAllQuotes(getFieldName(field.getContent())) + op + val;
	}

	@Override
	protected void buildOrderBy(LQOrderByNode node, WebQuery query) throws SQLException {
		LQNode e = node.getOrderChild(0);
		// ORDER BY a, b or an ordering expression fails.
		if (node.getOrderNumChildren() > 1 || e.getType() != IDENTIFIER) {
			throw new SQLException("ORDER BY is supported on one column.");
		}
		// Directions other than DESC, in any letter case, use __order_by.
		boolean desc = node.getDirection(0).equalsIgnoreCase("DESC");
		query.setParameter(desc ? "__order_by_desc" : "__order_by", StringFunc.removeAllQuotes(getFieldName(e.getContent())));
	}

	@Override
	protected void buildLimit(LQLimitNode node, WebQuery query) throws SQLException {
		// Rows are absolute: LIMIT 10 OFFSET 20 gives __first_row 20 and __last_row 30; without
		// OFFSET, LIMIT 10 gives 0 and 10.
		int start = node.hasOffset() ? node.getStart() : 0;
		query.setParameter("__first_row", "" + start);
		query.setParameter("__last_row", "" + (start + node.getCount()));
	}
}
