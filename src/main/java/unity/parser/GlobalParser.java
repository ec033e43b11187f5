package unity.parser;

import java.io.StringReader;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.AnnotatedSourceField;
import unity.annotation.AnnotatedSourceTable;
import unity.annotation.GlobalSchema;
import unity.annotation.MappingRule.Operation;
import unity.annotation.SourceDatabase;
import unity.annotation.SourceField;
import unity.annotation.SourceView;
import unity.jdbc.UnityDriver;
import unity.mapping.DatabaseMapping;
import unity.query.GQDatabaseRef;
import unity.query.GQFieldRef;
import unity.query.GQTableRef;
import unity.query.GlobalCommand;
import unity.query.GlobalQuery;
import unity.query.GlobalUpdate;
import unity.query.LQCondNode;
import unity.query.LQCreateViewNode;
import unity.query.LQDeleteNode;
import unity.query.LQExceptNode;
import unity.query.LQExprNode;
import unity.query.LQGroupByNode;
import unity.query.LQInsertNode;
import unity.query.LQIntersectNode;
import unity.query.LQJoinNode;
import unity.query.LQLimitNode;
import unity.query.LQNPNode;
import unity.query.LQNode;
import unity.query.LQOrderByNode;
import unity.query.LQProductNode;
import unity.query.LQProjNode;
import unity.query.LQSelNode;
import unity.query.LQSubQueryNode;
import unity.query.LQTree;
import unity.query.LQTreeConstants;
import unity.query.LQUnionNode;
import unity.query.LQUpdateNode;
import unity.query.SubQuery;
import unity.util.StringFunc;

/**
 * Parses an SQL statement over the global schema and builds its global query (or global
 * update) with the logical query tree. Each SELECT block is a SubQuery whose tree is
 * PROJECT -> [LIMIT] -> [ORDER BY] -> [HAVING] -> [GROUP BY] -> [WHERE] -> FROM, with DISTINCT,
 * LIMIT and ORDER BY above the projection when the query is DISTINCT. Each table of the FROM
 * clause is a projection of the fields the query uses from it over the table, so that the
 * projection is what its source is asked for.
 */
public class GlobalParser implements LQTreeConstants, uqlTreeConstants {

	/** the expression types that are conditions (sorted) */
	private static final int[] CONDITIONS = { OR, AND, NOT, IN, COMPARISON_OP, SQLPATTERN, XOR, BETWEEN, ISCOMPARE,
			EXISTS, BOOLEAN };

	/** true if table and field names are checked against the schema */
	private boolean schemaValidation;

	private GlobalSchema schema;

	/** the command that numbers the ? parameters */
	private GlobalCommand cmd;

	/** the global query that new subqueries belong to */
	private GlobalQuery gq;

	/** the update being parsed and the scope of its table (its subqueries get global queries of their own) */
	private GlobalUpdate update;
	private Scope updateScope;

	/** one reference per database */
	private HashMap<SourceDatabase, GQDatabaseRef> dbRefs = new HashMap<SourceDatabase, GQDatabaseRef>();

	/** The names a SELECT block sees. */
	private static class Scope {
		SubQuery sq;
		Scope outer;
		ArrayList<GQTableRef> trefs = new ArrayList<GQTableRef>();
		/** the select items */
		ArrayList<LQExprNode> items = new ArrayList<LQExprNode>();
		LQGroupByNode gb;
		/** true while reading a clause that may hold aggregate functions */
		boolean aggregates;
		/** the tables on the side of an outer join that gets nulls */
		ArrayList<GQTableRef> nullable = new ArrayList<GQTableRef>();
	}

	/**
	 * @param localExecution true if the whole query is executed by Unity (the Optimizer decides
	 *        that, so the tree does not depend on it)
	 * @param schemaValidation true if table and field names are checked against the schema;
	 *        otherwise unknown names become temporary tables and fields
	 */
	public GlobalParser(boolean localExecution, boolean schemaValidation) {
		this.schemaValidation = schemaValidation;
	}

	/**
	 * Parses a query (SELECT, EXPLAIN'd SELECT or #np statement).
	 *
	 * @param sql the statement, ending with ';'
	 * @param schema the global schema that resolves the names
	 * @return the global query
	 * @throws SQLException if the statement is invalid
	 */
	public GlobalQuery parse(String sql, GlobalSchema schema) throws SQLException {
		SimpleNode n = statement(sql, schema);
		// EXPLAIN and TRANSLATE wrap the statement as their last child; the loop unwraps nested
		// wrappers.
		while (n.getId() == JJTEXPLAIN || n.getId() == JJTTRANSLATE) {
			n = child(n, n.jjtGetNumChildren() - 1);
		}
		GlobalQuery q = new GlobalQuery();
		// gq and cmd must be set before params and before any SubQuery is built, as both read
		// them.
		gq = q;
		cmd = q;
		// Parameters are numbered over the whole parse tree before any expression is built, so the
		// numbers follow the written order.
		params(n);
		if (n.getId() == JJTNP) {
			Scope s = new Scope();
			// A #np query gets a SubQuery with no outer scope, and its tree is also the global
			// query's.
			s.sq = subquery(null);
			q.addSubQuery(s.sq);
			s.sq.setLogicalQueryTree(new LQTree(np(n, s)));
			q.setLogicalQueryTree(s.sq.getLogicalQueryTree());
		} else if (n.getId() == JJTSELECT || n.getId() == JJTUNION || n.getId() == JJTINTERSECT || n.getId() == JJTEXCEPT) {
			q.setLogicalQueryTree(query(n, null).sq.getLogicalQueryTree());
		} else {
			throw new SQLException("The statement is not a query: " + sql);
		}
		return q;
	}

	/**
	 * Parses an update (INSERT, UPSERT, UPDATE, DELETE, CREATE VIEW, CREATE/DROP TABLE, INDEX, #np).
	 * DDL and #np statements become LQNPNodes holding the text for the table's source.
	 *
	 * @param sql the statement, ending with ';'
	 * @param schema the global schema that resolves the names
	 * @return the global update
	 * @throws SQLException if the statement is invalid
	 */
	public GlobalUpdate parseUpdate(String sql, GlobalSchema schema) throws SQLException {
		SimpleNode n = statement(sql, schema);
		GlobalUpdate gu = new GlobalUpdate();
		update = gu;
		cmd = gu;
		params(n);
		Scope s = new Scope();
		// The update's own SubQuery is added to no global query; it becomes the update's plan.
		s.sq = new SubQuery();
		// subqueryExpr compares against this scope so that subqueries of the update's own
		// expressions get global queries of their own.
		updateScope = s;
		LQNode root;
		int type = n.getId(), k = n.jjtGetNumChildren();
		if (type == JJTINSERT || type == JJTUPSERT) {
			LQInsertNode in = new LQInsertNode();
			if (type == JJTUPSERT) {
				in.setType(UPSERT);
			}
			GQTableRef t = target(child(child(n, 0), 0), Operation.INSERT, s);
			in.setSourceTable(t);
			SimpleNode last = child(n, k - 1);
			// Three children are the table, the column list and the VALUES or query.
			if (k == 3) {
				for (int i = 0; i < child(n, 1).jjtGetNumChildren(); i++) {
					in.addField(field(text(child(child(n, 1), i)), s));
				}
			} else if (last.getId() == JJTVALUES) {
				// Without a column list, VALUES fill every field of the table in the table's field
				// order.
				for (Iterator<SourceField> it = t.getTable().fieldIterator(); it.hasNext();) {
					fieldRef(t, it.next());
				}
				in.addFields(t, null);
			}
			if (last.getId() == JJTVALUES) {
				for (int i = 0; i < last.jjtGetNumChildren(); i++) {
					in.addValue(expr(child(last, i), s));
				}
			} else {
				// nested replaces gq with the query's global query, which the insert then holds.
				nested(child(last, 0));
				in.setNestedQuery(gq);
			}
			root = in;
		} else if (type == JJTUPDATE) {
			LQUpdateNode u = new LQUpdateNode();
			GQTableRef t = target(child(n, 0), Operation.UPDATE, s);
			u.setTable(t);
			SimpleNode set = child(n, 1);
			for (int i = 0; i < set.jjtGetNumChildren(); i++) {
				SimpleNode c = child(set, i);
				u.addField(field(text(child(c, 0)), s), expr(child(c, 1), s));
			}
			// Runs after the SET expressions, whose subqueries were added to the update, and
			// before hasGlobalSubQuery is read.
			gu.checkGlobalQuery();
			if (gu.hasGlobalSubQuery() && t.getTable().getPrimaryKey() != null) {
				// SET values from other sources: the engine runs SELECT keys, values FROM table WHERE
				// condition, the update's first subquery, and the rows are updated one by one
				u.setMultiTable(true);
				// The SELECT is built as a parse tree in the child order select() expects. Select
				// items come first (key columns, then the SET values), then FROM with the target
				// table, then the WHERE node if any.
				SimpleNode q = new SimpleNode(JJTSELECT), from = new SimpleNode(JJTFROM);
				int i = 0;
				for (SourceField f : t.getTable().getPrimaryKey().getFields()) {
					u.addPKField(fieldRef(t, f));
					SimpleNode id = new SimpleNode(JJTMYID);
					id.setValue(f.getColumnName());
					q.jjtAddChild(id, i++);
				}
				for (int j = 0; j < set.jjtGetNumChildren(); j++) {
					q.jjtAddChild(child(child(set, j), 1), i++);
				}
				from.jjtAddChild(child(n, 0), 0);
				q.jjtAddChild(from, i++);
				if (k > 2) {
					q.jjtAddChild(child(n, 2), i);
				}
				nested(q);
				// nested appended the query last; it is moved to the front so it is the update's
				// first subquery.
				gu.getSubQueries().add(0, gu.getSubQueries().remove(gu.getSubQueries().size() - 1));
			}
			// The same WHERE node also becomes the update's own condition, built in the update's
			// scope.
			if (k > 2) {
				u.setCondition(cond(child(child(n, 2), 0), s));
			}
			root = u;
		} else if (type == JJTDELETE) {
			LQDeleteNode d = new LQDeleteNode();
			d.setSourceTable(target(child(n, 0), Operation.DELETE, s));
			if (k > 1) {
				d.setCondition(cond(child(child(n, 1), 0), s));
			}
			root = d;
		} else if (type == JJTCREATE || type == JJTDROP) {
			root = ddl(child(n, 0), type == JJTDROP, n.getModifier(), s);
		} else if (type == JJTNP) {
			root = np(n, s);
		} else {
			throw new SQLException("The statement is not an update: " + sql);
		}
		s.sq.setLogicalQueryTree(new LQTree(root));
		gu.setPlan(s.sq);
		gu.setType(root.getType());
		gu.checkGlobalQuery();
		return gu;
	}

	/**
	 * Builds the tree of a CREATE or DROP statement.
	 */
	private LQNode ddl(SimpleNode n, boolean drop, String ifExists, Scope s) throws SQLException {
		// A DROP's IF EXISTS comes from the statement node, a CREATE's modifier from the object
		// node. A present modifier gets a trailing space before the next word.
		String name = text(child(n, 0)), mod = drop ? ifExists : n.getModifier();
		mod = (mod == null) ? "" : mod + " ";
		if (n.getId() == JJTVIEW && !drop) {
			LQCreateViewNode v = new LQCreateViewNode(name);
			// With three children the view has a column list (name, columns, query). Otherwise its
			// fields take the output names of the query's select items.
			boolean listed = n.jjtGetNumChildren() == 3;
			Scope q = nested(child(n, listed ? 2 : 1));
			for (int i = 0; i < (listed ? child(n, 1).jjtGetNumChildren() : q.items.size()); i++) {
				v.addViewField(new GQFieldRef(null, listed ? text(child(child(n, 1), i)) : outputName(q.items.get(i)), null));
			}
			return v;
		}
		if (n.getId() == JJTINDEX) {
			if (drop) {
				String[] p = StringFunc.divideId(name);
				// The database of DROP INDEX is that of the ON table if given, else the name's
				// qualifier, else the only source database. Only the last part of the name is
				// sent.
				AnnotatedSourceDatabase db = (n.jjtGetNumChildren() > 1) ? (AnnotatedSourceDatabase) target(
						child(n, 1), Operation.WRITE, s).getTable().getParentDatabase() : p.length > 1 ? database(p[0])
						: onlyDatabase(name);
				return np(db, "DROP INDEX " + mod + p[p.length - 1], DROP_INDEX, s);
			}
			GQTableRef t = target(child(n, 1), Operation.WRITE, s);
			StringBuilder buf = new StringBuilder("CREATE " + mod + "INDEX " + name + " ON " + t.getLocalName() + " (");
			for (int i = 0; i < child(n, 2).jjtGetNumChildren(); i++) {
				buf.append(i > 0 ? ", " : "").append(field(text(child(child(n, 2), i)), s).getField().getSQLColumnName());
			}
			return np((AnnotatedSourceDatabase) t.getTable().getParentDatabase(), buf.append(')').toString(), CREATE_INDEX, s);
		}
		if (drop) {
			GQTableRef t = target(child(n, 0), Operation.WRITE, s);
			return np((AnnotatedSourceDatabase) t.getTable().getParentDatabase(),
					"DROP " + (n.getId() == JJTVIEW ? "VIEW " : "TABLE ") + mod + t.getLocalName(), DROP_TABLE, s);
		}
		String[] p = StringFunc.divideId(name);
		// A first part that is not a database name stays part of the table name sent to the
		// source.
		AnnotatedSourceDatabase db = (p.length > 1) ? schema.getDB(p[0]) : null;
		if (db != null) {
			// Strips the database qualifier: "db.t" becomes "t".
			name = name.substring(name.indexOf('.', p[0].length()) + 1);
		}
		// The node's value holds the rest of the CREATE TABLE text, passed unchanged.
		return np(db != null ? db : onlyDatabase(name), "CREATE TABLE " + mod + name + " " + n.getValue(), NONPARSE, s);
	}

	/**
	 * A #np statement, for the database it names.
	 */
	private LQNode np(SimpleNode n, Scope s) throws SQLException {
		String name = text(child(n, 0));
		if (schema.getDB(name) == null) {
			throw new SQLException(UnityDriver.i18n.getString("Statement.UnknownDatabaseForBypass") + name);
		}
		return np(schema.getDB(name), (String) n.getValue(), NONPARSE, s);
	}

	/**
	 * A statement passed as written to a database.
	 */
	private LQNode np(AnnotatedSourceDatabase db, String text, int type, Scope s) {
		LQNPNode n = new LQNPNode(db.getDatabaseName(), text);
		n.setType(type);
		n.setDatabase(dbRef(db));
		s.sq.addDatabaseRef(key(db.getDatabaseName()), n.getDatabase());
		// update is null while parsing a query.
		if (update != null) {
			update.setDatabase(db);
		}
		return n;
	}

	/**
	 * Numbers the ? parameters of a statement in the order they are written.
	 */
	private void params(SimpleNode n) {
		if (n.getId() == JJTPARAM) {
			cmd.addParameter(n);
		}
		for (int i = 0; i < n.jjtGetNumChildren(); i++) {
			params(child(n, i));
		}
	}

	/**
	 * Reads the statement into its parse tree and returns the statement node.
	 */
	private SimpleNode statement(String sql, GlobalSchema schema) throws SQLException {
		this.schema = schema;
		try {
			// The statement is the first child of the Start node.
			return child(new uql(new StringReader(sql)).Start(), 0);
		} catch (ParseException e) {
			// Only the first line of the parser message is kept; String.valueOf turns a missing
			// message into "null".
			String msg = String.valueOf(e.getMessage());
			throw new SQLException("SQL syntax error: " + msg.split("\n")[0].trim());
		}
	}

	/**
	 * Builds a query of an INSERT or a CREATE VIEW as a global query of the update.
	 */
	private Scope nested(SimpleNode n) throws SQLException {
		// gq stays set to this global query after the call.
		gq = new GlobalQuery();
		Scope s = query(n, null);
		gq.setLogicalQueryTree(s.sq.getLogicalQueryTree());
		update.addSubQuery(gq);
		return s;
	}

	/**
	 * Builds a query (a SELECT or a set operation) and returns the scope of its SubQuery, whose
	 * tree is the query's. A set operation gets a SubQuery of its own (not among the global
	 * query's) and the scope of its first query.
	 */
	private Scope query(SimpleNode n, Scope outer) throws SQLException {
		if (n.getId() == JJTSELECT) {
			return select(n, outer);
		}
		// Both sides are built in the outer scope, left first, and neither sees the other's
		// tables.
		Scope l = query(child(n, 0), outer), r = query(child(n, 1), outer);
		boolean all = "ALL".equals(n.getModifier());
		LQNode top = n.getId() == JJTUNION ? new LQUnionNode(all) : n.getId() == JJTINTERSECT ? new LQIntersectNode(all)
				: new LQExceptNode(all);
		top.addChild(l.sq.getLogicalQueryTree().getRoot());
		top.addChild(r.sq.getLogicalQueryTree().getRoot());
		// Children after the two queries are ORDER BY and LIMIT, stacked in order above the set
		// operation. ORDER BY resolves against the first query's select items, as output columns.
		for (int i = 2; i < n.jjtGetNumChildren(); i++) {
			SimpleNode c = child(n, i);
			top = above(c.getId() == JJTORDERBY ? orderBy(c, l, true) : limit(c, l), top);
		}
		Scope w = new Scope();
		w.outer = outer;
		// The output columns take the names of the first query's select items.
		w.items = l.items;
		// subquery() does not add w.sq to gq; only the SubQueries of the SELECT blocks are there.
		w.sq = subquery(outer);
		w.sq.addDatabaseRefs(l.sq.getDBRefs());
		w.sq.addDatabaseRefs(r.sq.getDBRefs());
		w.sq.setLogicalQueryTree(new LQTree(top));
		return w;
	}

	private SubQuery subquery(Scope outer) {
		SubQuery sq = new SubQuery();
		sq.setGlobalQuery(gq);
		if (outer != null) {
			sq.setParent(outer.sq);
		}
		return sq;
	}

	/**
	 * Builds a SELECT block.
	 */
	private Scope select(SimpleNode n, Scope outer) throws SQLException {
		Scope s = new Scope();
		s.outer = outer;
		s.sq = subquery(outer);
		s.sq.setParseNodeRoot(n);
		gq.addSubQuery(s.sq);
		int k = n.jjtGetNumChildren(), items = 0;
		// Arrays.binarySearch needs these constants in ascending numeric order.
		while (items < k && Arrays.binarySearch(new int[] { JJTLIMIT, JJTFROM, JJTWHERE, JJTORDERBY, JJTGROUPBY,
				JJTHAVING }, child(n, items).getId()) < 0) {
			items++;
		}
		// The select items are the children before the first clause node, which must be FROM.
		if (items == k || child(n, items).getId() != JJTFROM) {
			throw new SQLException("A SELECT without FROM is not supported.");
		}
		LQNode top = from(child(n, items), s);
		int i = items + 1;
		if (i < k && child(n, i).getId() == JJTWHERE) {
			LQCondNode c = cond(child(child(n, i++), 0), s);
			// With conds false the WHERE condition itself stays above the tables. Only its
			// function and operator parts over one table go into that table's projection.
			push(c, s, false);
			top = where(c, top);
		}
		// Aggregates are allowed in the select items, HAVING and ORDER BY. They are not allowed in
		// WHERE, which is read before this, or in GROUP BY.
		s.aggregates = true;
		if (i < k && child(n, i).getId() == JJTGROUPBY) {
			s.gb = new LQGroupByNode();
			SimpleNode g = child(n, i++);
			s.aggregates = false;
			for (int j = 0; j < g.jjtGetNumChildren(); j++) {
				s.gb.addGroupByExpression(expr(child(g, j), s));
			}
			s.aggregates = true;
		}
		LQProjNode proj = new LQProjNode();
		// s.items is the projection's own list, so every item added to proj is seen through the
		// scope.
		s.items = proj.getExpressions();
		for (int j = 0; j < items; j++) {
			item(child(n, j), s, proj);
		}
		// The select-all flag is set only for a lone *. A * among other items, or t.*, is an
		// expanded list.
		proj.setSelectAll(items == 1 && "*".equals(child(n, 0).getValue()));
		LQSelNode having = null;
		if (i < k && child(n, i).getId() == JJTHAVING) {
			having = selection(cond(child(child(n, i++), 0), s), true);
		}
		boolean distinct = "DISTINCT".equals(n.getModifier());
		// With DISTINCT the ORDER BY sorts output columns, since it sits above the projection.
		LQNode order = (i < k && child(n, i).getId() == JJTORDERBY) ? orderBy(child(n, i++), s, distinct) : null;
		LQNode lim = (i < k) ? limit(child(n, i), s) : null;
		// Bottom up: FROM, WHERE, GROUP BY (also present for an aggregate without a GROUP BY
		// clause), HAVING.
		top = above(having, above(s.gb, top));
		if (distinct) {
			proj.addChild(top);
			top = above(lim, above(order, above(node(DUPLICATE_ELIMINATION, "DISTINCT"), proj)));
		} else {
			proj.addChild(above(lim, above(order, top)));
			top = proj;
		}
		// Only now are all field references known. Each base table's projection asks its source
		// for exactly the fields the query uses from it.
		for (GQTableRef t : s.trefs) {
			if (!t.isSubquery()) {
				LQProjNode p = (LQProjNode) t.getNode().getParent();
				for (GQFieldRef f : t.getFieldRefs()) {
					p.addExpression(node(IDENTIFIER, f));
				}
				// A table none of whose fields is used still gives its rows, through the constant
				// 1.
				if (p.getNumColumns() == 0) {
					p.addExpression(node(INTEGER, 1));
				}
			}
		}
		// Pushed expressions are added after the plain fields, so each table's projection lists
		// its fields first.
		for (LQExprNode e : s.items) {
			push(e, s, true);
		}
		if (s.gb != null) {
			for (LQExprNode e : s.gb.getGroupList()) {
				push(e, s, true);
			}
			for (LQExprNode e : s.gb.getFunctionList()) {
				push(e, s, true);
			}
		}
		if (order != null) {
			for (LQExprNode e : ((LQOrderByNode) order).getExprList()) {
				push(e, s, true);
			}
		}
		// A HAVING condition is not pushed whole, only its parts over one table.
		push(having == null ? null : having.getCondition(), s, false);
		s.sq.setLogicalQueryTree(new LQTree(top));
		return s;
	}

	/**
	 * Adds the parts of an expression that the source of one table computes (functions and
	 * operators over its fields) to the projection over that table, so that the engine reads
	 * their values (it evaluates no functions). Conditions themselves are added only when conds
	 * is true. MongoDB and Ralnozo compute none: the engine does, from the fields.
	 */
	private static void push(LQNode e, Scope s, boolean conds) {
		if (e == null) {
			return;
		}
		// owner(e) == e means e uses no field, like a constant. As a whole select or sort item it
		// then goes to the first base table of the scope (null if there is none), except for an
		// EXPRLIST.
		Object o = owner(e);
		if (o == e && conds && e.getType() != EXPRLIST) {
			o = null;
			for (GQTableRef t : s.trefs) {
				o = (o == null && !t.isSubquery()) ? t : o;
			}
		}
		// CASE and IS would see the values of a row the outer join did not add
		boolean nulls = s.nullable.contains(o) && (e.getType() == CASE || e.getType() == ISCOMPARE);
		// Pushed only when the owner is a base table of this scope, not an outer one, and the node
		// has children. A condition is pushed only when conds is true, and an alias never (its
		// child is tried instead). A CASE or IS is not pushed onto a table on the null side.
		if (e.getType() != AS_IDENTIFIER && e.getNumChildren() > 0 && (conds || !(e instanceof LQCondNode))
				&& s.trefs.contains(o) && !nulls && !DatabaseMapping.isMongo(((GQTableRef) o).getTable().getParentDatabase())
				&& !((GQTableRef) o).getTable().getParentDatabase().getDriverName().startsWith("ralnozo")) {
			LQProjNode p = (LQProjNode) ((GQTableRef) o).getNode().getParent();
			for (LQExprNode x : p.getExpressions()) {
				// Expressions are compared by text, so the same one is added to a projection once.
				if (x.toString().equals(e.toString())) {
					return;
				}
			}
			p.addExpression((LQExprNode) e);
			return;
		}
		// Otherwise each child is tried on its own, so parts over one table are pushed from an
		// expression over several.
		for (int i = 0; i < e.getNumChildren(); i++) {
			push(e.getChild(i), s, conds);
		}
	}

	/**
	 * The table reference whose fields an expression uses, e itself if it uses none, or null if
	 * it uses several tables, a derived table, an aggregate function or a subquery.
	 */
	private static Object owner(LQNode e) {
		int t = e.getType();
		if (t == IDENTIFIER) {
			GQTableRef r = ((GQFieldRef) e.getContent()).getTable();
			// A field of a derived or unresolved table has no owner.
			return (r == null || r.isSubquery()) ? null : r;
		}
		Object o = e;
		for (int i = 0; i < e.getNumChildren() && o != null; i++) {
			Object c = owner(e.getChild(i));
			// A child that uses no field leaves o as it is, and the first table seen becomes o. A
			// second table, or a child with no owner, gives null, which ends the loop. For
			// example, a.x + 1 gives a, and a.x + b.y gives null.
			o = (c == e.getChild(i)) ? o : (o == e || o == c) ? c : null;
		}
		// Aggregates, subqueries and EXISTS are never owned, so they are not pushed whole, though
		// their arguments may be.
		return (t == AGGREGATEFUNCTION || t == DISTINCTAGGREGATEFUNCTION || t == SUBQUERY || t == EXISTS) ? null : o;
	}

	private static LQNode above(LQNode n, LQNode child) {
		if (n == null) {
			return child;
		}
		n.addChild(child);
		return n;
	}

	/**
	 * The selections of a WHERE condition over its input: one for each AND-ed part, so that the
	 * Optimizer places each on its own.
	 */
	private static LQNode where(LQCondNode c, LQNode input) {
		if (c.getType() == AND) {
			// a AND b AND c gives sel(a) over sel(b) over sel(c) over the input.
			return where((LQCondNode) c.getChild(0), where((LQCondNode) c.getChild(1), input));
		}
		return above(selection(c, false), input);
	}

	private static LQSelNode selection(LQCondNode c, boolean having) {
		LQSelNode s = new LQSelNode();
		s.setCondition(c);
		s.bHavingCondition = having;
		return s;
	}

	/**
	 * Adds a select item (an expression, an aliased expression, * or t.*) to the projection.
	 */
	private void item(SimpleNode n, Scope s, LQProjNode p) throws SQLException {
		String v = String.valueOf(n.getValue());
		if (n.getId() == JJTMYID && (v.equals("*") || v.endsWith(".*"))) {
			String[] q = StringFunc.divideId(v);
			boolean found = false;
			// * expands every table of FROM in order, derived tables included; t.* expands only
			// the tables the qualifier matches.
			for (GQTableRef t : s.trefs) {
				if (q.length == 1 || qualifies(t, q)) {
					found = true;
					for (Iterator<SourceField> it = t.getTable().fieldIterator(); it.hasNext();) {
						p.addExpression(node(IDENTIFIER, fieldRef(t, it.next())));
					}
				}
			}
			if (!found) {
				throw new SQLException("Table not found: " + v);
			}
		} else if (n.getId() == JJTAS) {
			// Child 0 is the expression, child 1 its alias.
			p.addExpression(node(AS_IDENTIFIER, text(child(n, 1)), expr(child(n, 0), s)));
		} else {
			p.addExpression(expr(n, s));
		}
	}

	/**
	 * Builds an ORDER BY. An integer is a position in the select list and a name may be a select
	 * item's alias; with output true the sort is over the output columns (DISTINCT, set operations).
	 */
	private LQOrderByNode orderBy(SimpleNode n, Scope s, boolean output) throws SQLException {
		LQOrderByNode o = new LQOrderByNode();
		for (int i = 0; i < n.jjtGetNumChildren(); i++) {
			SimpleNode c = child(child(n, i), 0);
			String v = String.valueOf(c.getValue());
			LQExprNode e = null;
			if (c.getId() == JJTINTEGER) {
				int pos = Integer.parseInt(v);
				// Positions are 1-based: ORDER BY 1 is the first select item.
				if (pos < 1 || pos > s.items.size()) {
					throw new SQLException("ORDER BY position " + pos + " is not in the select list.");
				}
				e = s.items.get(pos - 1);
			} else if (c.getId() == JJTMYID) {
				// Items are scanned from the last down, so the first item with the name wins.
				for (int j = s.items.size() - 1; j >= 0; j--) {
					if (key(v).equals(key(outputName(s.items.get(j))))) {
						e = s.items.get(j);
					}
				}
			}
			if (e == null) {
				// A name that is no select item's output name is resolved as a field.
				e = expr(c, s);
			} else if (output) {
				// Over output columns the item is referred to by its column name, not computed
				// again.
				e = e.getType() == IDENTIFIER ? e : node(IDENTIFIER, new GQFieldRef(null, outputName(e), null));
			} else if (e.getType() == AS_IDENTIFIER) {
				// The alias is dropped and the sort uses the aliased expression.
				e = (LQExprNode) e.getChild(0);
			}
			o.addExpression(e, child(n, i).getId() == JJTDSCTOKEN ? "DESC" : "ASC");
		}
		return o;
	}

	private LQLimitNode limit(SimpleNode n, Scope s) throws SQLException {
		return new LQLimitNode(n.jjtGetNumChildren() > 1 ? expr(child(n, 1), s) : null, expr(child(n, 0), s));
	}

	/**
	 * The name of a select item's column: its alias, its field's name or its text.
	 */
	private static String outputName(LQExprNode e) {
		if (e.getType() == IDENTIFIER) {
			return ((GQFieldRef) e.getContent()).getName();
		}
		return e.getType() == AS_IDENTIFIER ? e.getContent().toString() : e.toString();
	}

	/**
	 * Builds the FROM clause: its items joined by cross products.
	 */
	private LQNode from(SimpleNode n, Scope s) throws SQLException {
		LQNode r = null;
		for (int i = 0; i < n.jjtGetNumChildren(); i++) {
			LQNode t = fromItem(child(n, i), s);
			// Items combine left-deep in FROM order: (a x b) x c.
			r = (r == null) ? t : join(r, t, null);
		}
		return r;
	}

	/**
	 * A cross product of two inputs, or a join when a condition is given.
	 */
	private static LQNode join(LQNode l, LQNode r, LQCondNode c) {
		LQNode j = (c == null) ? new LQProductNode() : new LQJoinNode();
		if (c != null) {
			((LQJoinNode) j).setCondition(c);
		}
		j.addChild(l);
		j.addChild(r);
		return j;
	}

	private LQNode fromItem(SimpleNode n, Scope s) throws SQLException {
		if (n.getId() == JJTJOINEXPR) {
			// The left side's tables are trefs[a, b), the right side's trefs[b, end).
			int a = s.trefs.size();
			LQNode l = fromItem(child(n, 0), s);
			int b = s.trefs.size();
			LQNode r = fromItem(child(n, 1), s);
			LQCondNode c = null;
			SimpleNode on = n.jjtGetNumChildren() > 2 ? child(n, 2) : null;
			// An ON node has no value; a node with a value holds a USING list.
			if (on != null && on.getValue() == null) {
				c = cond(child(on, 0), s);
			} else {
				// USING (fields) or NATURAL: equal fields of the same name on both sides
				ArrayList<String> names = new ArrayList<String>();
				if (on != null) {
					for (int i = 0; i < on.jjtGetNumChildren(); i++) {
						names.add(text(child(on, i)));
					}
				} else if ("NATURAL".equals(n.getModifier())) {
					for (GQTableRef t : s.trefs.subList(a, b)) {
						for (SourceField f : t.getTable().getSourceFieldList()) {
							// find gets no ambiguity name here, so a column in several right-side
							// tables does not throw yet; need below reports it.
							if (find(f.getColumnName(), s.trefs.subList(b, s.trefs.size()), null) != null) {
								names.add(f.getColumnName());
							}
						}
					}
				}
				for (String f : names) {
					LQExprNode eq = node(COMPARISON_OP, "=", node(IDENTIFIER, need(f, s.trefs.subList(a, b))),
							node(IDENTIFIER, need(f, s.trefs.subList(b, s.trefs.size()))));
					// Several columns give equalities joined by AND.
					c = (c == null) ? (LQCondNode) eq : (LQCondNode) node(AND, "AND", c, eq);
				}
			}
			// The join condition is not pushed whole, only its parts over one table.
			push(c, s, false);
			String type = String.valueOf(n.getValue());
			LQNode j = join(l, r, c);
			// With no condition, as for a NATURAL join with no shared column, the result is a
			// cross product even for an outer join type.
			if (c != null && !type.equals("INNER")) {
				((LQJoinNode) j).setLeftOuterJoin(!type.equals("RIGHT"));
				((LQJoinNode) j).setRightOuterJoin(!type.equals("LEFT"));
				// The null side is the right side's tables for LEFT, the left side's for RIGHT,
				// and both for FULL.
				s.nullable.addAll(s.trefs.subList(type.equals("LEFT") ? b : a, type.equals("RIGHT") ? b : s.trefs.size()));
				s.sq.setOuterJoins(s.sq.getOuterJoins() + 1);
			}
			return j;
		}
		String alias = null;
		if (n.getId() == JJTAS) {
			alias = StringFunc.delimitName(text(child(n, 1)));
			n = child(n, 0);
		}
		if (n.getId() == JJTSUBQUERY) {
			if (alias == null) {
				throw new SQLException("A subquery in FROM needs an alias.");
			}
			return derived(query(child(n, 0), s), alias, s, null);
		}
		String name = text(n);
		ArrayList<AnnotatedSourceTable> ts = schema.findTable(name, Operation.SELECT);
		GQTableRef t;
		// Without validation an unknown table becomes a temporary table.
		if (ts == null && !schemaValidation) {
			t = GQTableRef.createTemporaryTableRef(name, alias);
		} else {
			AnnotatedSourceTable ast = table(name, ts);
			if (ast instanceof SourceView) {
				// A view's stored query is parsed and built as a derived table named by the alias
				// or the view's name.
				return derived(query(statement(((SourceView) ast).getQuery(), schema), s), alias == null ? name : alias, s, ast);
			}
			t = new GQTableRef(ast, ast.getTableName(), alias, dbRef(ast.getParentDatabase()));
		}
		addTableRef(s, t);
		LQExprNode leaf = node(TABLE, t);
		t.setNode(leaf);
		// Every base table is read through its own projection, which is filled at the end of
		// select().
		LQProjNode p = new LQProjNode();
		p.addChild(leaf);
		return p;
	}

	/**
	 * A query in FROM: a temporary table of its output columns (named as the view's fields, for a
	 * view).
	 */
	private LQNode derived(Scope in, String alias, Scope s, AnnotatedSourceTable view) throws SQLException {
		ArrayList<SourceField> names = (view == null) ? null : view.getSourceFieldsByPosition();
		AnnotatedSourceTable ast = GQTableRef.createTemporaryTableRef(alias, alias).getTable();
		GQTableRef t = new GQTableRef(ast, alias, alias, null);
		t.setReference(in.sq);
		for (int i = 0; i < in.items.size(); i++) {
			LQExprNode e = in.items.get(i);
			LQExprNode v = (e.getType() == AS_IDENTIFIER) ? (LQExprNode) e.getChild(0) : e;
			// A plain field item keeps its field's type; any other item is typed VARCHAR(255).
			SourceField sf = (v.getType() == IDENTIFIER) ? ((GQFieldRef) v.getContent()).getField() : null;
			// A field is named by the view's field at the same position where there is one, else
			// by the item's output name. Its position is i + 1.
			AnnotatedSourceField f = new AnnotatedSourceField(null, null, alias,
					(names == null || i >= names.size()) ? outputName(e) : names.get(i).getColumnName(),
					sf == null ? Types.VARCHAR : sf.getDataType(), sf == null ? "VARCHAR" : sf.getDataTypeName(),
					sf == null ? 255 : sf.getColumnSize(), sf == null ? 0 : sf.getDecimalDigits(), 0, 1, null, null, 0,
					i + 1, "YES");
			ast.addField(f);
			in.sq.addOutputFieldRef(fieldRef(t, f));
		}
		addTableRef(s, t);
		LQSubQueryNode n = new LQSubQueryNode();
		n.setSq(in.sq);
		n.setContent(t);
		n.addChild(in.sq.getLogicalQueryTree().getRoot());
		t.setNode(n);
		return n;
	}

	/**
	 * The one table of a name, or an SQLException if there is none or more than one.
	 */
	private static AnnotatedSourceTable table(String name, ArrayList<AnnotatedSourceTable> ts) throws SQLException {
		if (ts == null) {
			throw new SQLException("Table not found: " + name);
		}
		// Several tables of one name are ambiguous only when the first two are in different
		// databases; otherwise the first is used.
		if (ts.size() > 1 && !ts.get(0).getParentDatabase().getDatabaseName().equals(ts.get(1).getParentDatabase().getDatabaseName())) {
			throw new SQLException("Table name " + name + " is ambiguous (it is in several databases): qualify it with the database name.");
		}
		return ts.get(0);
	}

	/**
	 * The table an update writes: its reference in the scope and the update's database.
	 */
	private GQTableRef target(SimpleNode n, Operation op, Scope s) throws SQLException {
		String name = text(n);
		AnnotatedSourceTable ast = table(name, schema.findTable(name, op));
		GQTableRef t = new GQTableRef(ast, ast.getTableName(), null, dbRef(ast.getParentDatabase()));
		addTableRef(s, t);
		// The update's database is the written table's database.
		update.setDatabase((AnnotatedSourceDatabase) ast.getParentDatabase());
		return t;
	}

	private void addTableRef(Scope s, GQTableRef t) throws SQLException {
		String name = (t.getAliasName() != null) ? t.getAliasName() : t.getName();
		for (GQTableRef o : s.trefs) {
			// Names are compared by key, using the alias if given, otherwise the table name.
			if (key(name).equals(key(o.getAliasName() != null ? o.getAliasName() : o.getName()))) {
				throw new SQLException("Table name or alias used twice in FROM: " + name);
			}
		}
		s.trefs.add(t);
		s.sq.addTableRef(key(name), t);
		if (t.getParentDB() != null) {
			s.sq.addDatabaseRef(key(t.getParentDB().getName()), t.getParentDB());
		}
	}

	private GQDatabaseRef dbRef(SourceDatabase db) {
		// One reference per database object for the whole parse, so all subqueries share it.
		GQDatabaseRef r = dbRefs.get(db);
		if (r == null) {
			r = new GQDatabaseRef((AnnotatedSourceDatabase) db, db.getDatabaseName(), false);
			dbRefs.put(db, r);
		}
		return r;
	}

	private AnnotatedSourceDatabase database(String name) throws SQLException {
		AnnotatedSourceDatabase db = schema.getDB(name);
		if (db == null) {
			throw new SQLException("Database not found: " + name);
		}
		return db;
	}

	/**
	 * The database of an object named without one: the only source database.
	 */
	private AnnotatedSourceDatabase onlyDatabase(String name) throws SQLException {
		ArrayList<SourceDatabase> dbs = schema.getAnnotatedDatabases();
		// The "unity" database is not counted; exactly one other database must remain.
		dbs.remove(schema.getDB("unity"));
		if (dbs.size() != 1) {
			throw new SQLException("Qualify " + name + " with the name of its database.");
		}
		return (AnnotatedSourceDatabase) dbs.get(0);
	}

	/**
	 * The reference of a field of a table reference, one object per table reference and field.
	 */
	private static GQFieldRef fieldRef(GQTableRef t, SourceField f) {
		// An existing reference of the table reference is reused.
		GQFieldRef r = t.getFieldRef(f);
		return (r != null) ? r : new GQFieldRef((AnnotatedSourceField) f, f.getColumnName(), t);
	}

	/**
	 * Finds a field, qualified or not, in the tables of the scope, then of the outer scopes (the
	 * query is then correlated).
	 */
	private GQFieldRef field(String name, Scope s) throws SQLException {
		// The innermost scope is searched first, so a local field hides an outer one of the same
		// name.
		for (Scope sc = s; sc != null; sc = sc.outer) {
			GQFieldRef r = find(name, sc.trefs, name);
			// Without validation an unknown field is added as VARCHAR(255) to the first table its
			// qualifier matches, or the first table if unqualified. Later lookups then find it.
			if (r == null && !schemaValidation && sc.trefs.size() > 0) {
				// an unknown field of the (first matching) table, as a field of text
				String[] p = StringFunc.divideId(name);
				for (GQTableRef t : sc.trefs) {
					if (p.length == 1 || qualifies(t, p)) {
						AnnotatedSourceField f = new AnnotatedSourceField(null, null, t.getName(), p[p.length - 1],
								Types.VARCHAR, "VARCHAR", 255, 0, 0, 1, null, null, 0, 0, "YES");
						t.getTable().addField(f);
						return fieldRef(t, f);
					}
				}
			}
			if (r != null) {
				// Finding a field in an outer scope marks the subquery correlated; the flag is
				// never cleared here.
				s.sq.setCorrelated(s.sq.isCorrelated() || sc != s);
				return r;
			}
		}
		throw new SQLException("Field not found: " + name);
	}

	/**
	 * Finds a field in some table references, or null; an SQLException naming the field (when
	 * ambiguous is not null) if it is in more than one.
	 */
	private static GQFieldRef find(String name, java.util.List<GQTableRef> trefs, String ambiguous)
			throws SQLException {
		String[] p = StringFunc.divideId(name);
		GQFieldRef r = null;
		for (GQTableRef t : trefs) {
			SourceField f = (p.length == 1 || qualifies(t, p)) ? t.getTable().getField(p[p.length - 1]) : null;
			if (f != null) {
				// With ambiguous null, the last table holding the field wins.
				if (r != null && ambiguous != null) {
					throw new SQLException("Field name " + ambiguous + " is ambiguous: qualify it with its table.");
				}
				r = fieldRef(t, f);
			}
		}
		return r;
	}

	private static GQFieldRef need(String name, java.util.List<GQTableRef> trefs) throws SQLException {
		GQFieldRef r = find(name, trefs, name);
		if (r == null) {
			throw new SQLException("Field not found: " + name);
		}
		return r;
	}

	/**
	 * True if a table reference has the qualifier of a name (all its parts but the last): its
	 * alias, or its table name with the database, schema or catalog before it.
	 */
	private static boolean qualifies(GQTableRef t, String[] p) {
		// n is the number of qualifier parts. Callers pass only qualified names, so n is at least
		// 1.
		int n = p.length - 1;
		if (t.getAliasName() != null) {
			// An alias qualifies only a name with exactly one qualifier part.
			return n == 1 && key(t.getAliasName()).equals(key(p[0]));
		}
		AnnotatedSourceTable ast = t.getTable();
		// The last qualifier part must be the table name, and each earlier part its schema,
		// catalog or database name. For example, "db.t.x" matches table t of database db.
		if (!key(ast.getTableName()).equals(key(p[n - 1]))) {
			return false;
		}
		SourceDatabase db = ast.getParentDatabase();
		for (int i = 0; i < n - 1; i++) {
			String k = key(p[i]);
			if (!k.equals(key(ast.getSchemaName())) && !k.equals(key(ast.getCatalogName()))
					&& !(db != null && k.equals(key(db.getDatabaseName())))) {
				return false;
			}
		}
		return true;
	}

	private static String key(String name) {
		return name == null ? "" : StringFunc.idHashKey(new String[] { name });
	}

	private static SimpleNode child(SimpleNode n, int i) {
		return (SimpleNode) n.jjtGetChild(i);
	}

	private static String text(SimpleNode n) {
		return (String) n.getValue();
	}

	/**
	 * A new expression node (a condition node for the condition types) with its children.
	 */
	private static LQExprNode node(int type, Object content, LQExprNode... children) {
		// CONDITIONS is searched with Arrays.binarySearch, so it must stay in ascending order. A
		// condition type not found yields a plain LQExprNode, which cond() rejects.
		LQExprNode e = Arrays.binarySearch(CONDITIONS, type) >= 0 ? new LQCondNode() : new LQExprNode();
		e.setType(type);
		e.setContent(content);
		for (LQExprNode c : children) {
			e.addChild(c);
		}
		return e;
	}

	private LQCondNode cond(SimpleNode n, Scope s) throws SQLException {
		LQExprNode e = expr(n, s);
		if (!(e instanceof LQCondNode)) {
			throw new SQLException("Not a condition: " + e);
		}
		return (LQCondNode) e;
	}

	/**
	 * Builds the expression of a parse tree node.
	 */
	private LQExprNode expr(SimpleNode n, Scope s) throws SQLException {
		String v = String.valueOf(n.getValue());
		int k = n.jjtGetNumChildren();
		switch (n.getId()) {
		case JJTMYID:
			return node(IDENTIFIER, field(v, s));
		case JJTINTEGER:
			try {
				// An integer too large for int becomes a BigDecimal.
				return node(INTEGER, Integer.valueOf(v));
			} catch (NumberFormatException e) {
				return node(INTEGER, new java.math.BigDecimal(v));
			}
		case JJTREAL:
			return node(REAL, new java.math.BigDecimal(v));
		case JJTSTRING:
			if (n.getModifier() == null) {
				return node(STRING, v);
			}
			// Any modifier other than DATE or TIME gives a TIMESTAMP; the literal's text without
			// quotes is kept as the node's reference.
			LQExprNode d = node(n.getModifier().equals("DATE") ? DATE : n.getModifier().equals("TIME") ? TIME : TIMESTAMP, null);
			d.setReference(StringFunc.removeQuotes(v));
			return d;
		case JJTBOOLEAN:
			return node(BOOLEAN, Boolean.valueOf(v));
		case JJTNULL:
		case JJTDEFAULT:
			return node(n.getId() == JJTNULL ? NULL : DEFAULT, v);
		case JJTPARAM:
			// If the ? node's reference already holds a built node, that node's content is reused.
			// The reference then points to this node.
			Object o = n.getReference().getReference();
			LQExprNode p = node(PARAMETER, (o instanceof LQNode) ? ((LQNode) o).getContent() : o);
			n.getReference().setReference(p);
			return p;
		case JJTADD:
		case JJTMULT:
			// Child 1 holds the operator text, children 0 and 2 the operands.
			return node(n.getId() == JJTADD ? ADD : MULT, child(n, 1).getValue(), expr(child(n, 0), s), expr(child(n, 2), s));
		case JJTUNARY:
			LQExprNode u = expr(child(n, 0), s);
			// Unary minus is an ADD "-" with one operand; unary plus is just its operand.
			return v.equals("-") ? node(ADD, "-", u) : u;
		case JJTOR:
			return node(v.equals("XOR") ? XOR : OR, v, expr(child(n, 0), s), expr(child(n, 1), s));
		case JJTAND:
			return node(AND, "AND", expr(child(n, 0), s), expr(child(n, 1), s));
		case JJTNOT:
			return node(NOT, "NOT", expr(child(n, 0), s));
		case JJTEXISTS:
			return node(EXISTS, "EXISTS", expr(child(n, 0), s));
		case JJTSQLIS:
			return node(ISCOMPARE, v, expr(child(n, 0), s), expr(child(n, 1), s));
		case JJTSQLPATTERN:
			return node(SQLPATTERN, v, expr(child(n, 0), s), expr(child(n, 1), s));
		case JJTCOP:
			if (k == 3) {
				return node(BETWEEN, v, expr(child(n, 0), s), expr(child(n, 1), s), expr(child(n, 2), s));
			}
			SimpleNode r = child(n, 1);
			if (r.getId() == JJTALL) {
				// quantified comparison: x > ALL (subquery)
				return node(COMPARISON_OP, v + " " + r.getValue(), expr(child(n, 0), s), expr(child(r, 0), s));
			}
			// Any operator ending in IN, such as NOT IN, gives an IN node.
			return node(v.endsWith("IN") ? IN : COMPARISON_OP, v, expr(child(n, 0), s), expr(r, s));
		case JJTEXPRLIST:
			LQExprNode l = node(EXPRLIST, "LIST");
			for (int i = 0; i < k; i++) {
				l.addChild(expr(child(n, i), s));
			}
			return l;
		case JJTSUBQUERY:
			return subqueryExpr(child(n, 0), s);
		case JJTCASE:
			return caseExpr(n, s);
		case JJTFUNCTION:
			return function(n, s);
		case JJTINTERVAL:
			LQExprNode q = expr(child(n, 0), s);
			// The text is the SQL of the count followed by the unit, and the unit is also the
			// reference.
			LQExprNode iv = node(INTERVAL, "INTERVAL " + q.generateSQL() + " " + child(n, 1).getValue(), q);
			iv.setReference(child(n, 1).getValue());
			return iv;
		default:
			throw new SQLException("Unexpected " + n + " in an expression.");
		}
	}

	/**
	 * A subquery in an expression. A subquery of an update's own condition is a global query of
	 * the update, run before it.
	 */
	private LQExprNode subqueryExpr(SimpleNode n, Scope s) throws SQLException {
		GlobalQuery saved = gq;
		// Only the update's own scope gets a new global query. Subqueries nested deeper belong to
		// it, and gq is restored after.
		if (s == updateScope) {
			gq = new GlobalQuery();
		}
		SubQuery sq = query(n, s).sq;
		if (s == updateScope) {
			gq.setLogicalQueryTree(sq.getLogicalQueryTree());
			update.addSubQuery(gq);
			gq = saved;
		}
		return node(SUBQUERY, sq);
	}

	/**
	 * CASE: WHEN, THEN pairs and an ELSE; a simple CASE x WHEN v is built as WHEN x = v.
	 */
	private LQExprNode caseExpr(SimpleNode n, Scope s) throws SQLException {
		LQExprNode c = node(CASE, "CASE"), x = null;
		int i = 0;
		// A first child that is not a WHEN is the operand of a simple CASE.
		if (child(n, 0).getId() != JJTCASEWHEN) {
			x = expr(child(n, i++), s);
		}
		for (; i < n.jjtGetNumChildren(); i++) {
			LQExprNode e = expr(child(child(n, i), 0), s);
			// Only WHEN values are compared with the operand; THEN and ELSE expressions are added
			// as they are.
			c.addChild(x != null && child(n, i).getId() == JJTCASEWHEN ? node(COMPARISON_OP, "=", x, e) : e);
		}
		return c;
	}

	/**
	 * A function: an aggregate function is shared with the GROUP BY node of the scope.
	 */
	private LQExprNode function(SimpleNode n, Scope s) throws SQLException {
		String name = text(n);
		boolean agg = LQGroupByNode.isAggregateFunction(name);
		if (agg && !s.aggregates) {
			throw new SQLException("Aggregate function " + name + " is not allowed here.");
		}
		LQExprNode f = node(agg ? ("DISTINCT".equals(n.getModifier()) ? DISTINCTAGGREGATEFUNCTION : AGGREGATEFUNCTION)
				: FUNCTION, agg ? name.toUpperCase() : name);
		for (int i = 0; i < n.jjtGetNumChildren(); i++) {
			SimpleNode c = child(n, i);
			// The TYPE child follows CAST's argument, which is replaced by an AS node holding the
			// argument and the type.
			if ("TYPE".equals(c.getModifier())) {
				// CAST(x AS type): the argument is x AS type
				LQExprNode x = (LQExprNode) f.getChild(0);
				f.removeChild(0);
				f.addChild(node(AS_IDENTIFIER, c.getValue(), x));
			} else if (c.getId() == JJTDURATION) {
				f.addChild(node(CONSTANTEXPRESSION, c.getValue()));
			} else if (c.getId() != JJTALL) {
				f.addChild(expr(c, s));
			}
		}
		if (!agg) {
			return f;
		}
		// An aggregate without a GROUP BY clause creates the GROUP BY node, which select() places
		// above the WHERE.
		if (s.gb == null) {
			s.gb = new LQGroupByNode();
		}
		// An aggregate written twice shares one node, so it is computed once.
		LQExprNode g = s.gb.findAggregateFunction(f);
		if (g == null) {
			s.gb.addAggregateFunction(f);
			g = f;
		}
		return g;
	}
}
