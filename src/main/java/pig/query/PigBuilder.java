package pig.query;

import static unity.query.LQTreeConstants.*;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unity.annotation.AnnotatedSourceTable;
import unity.annotation.SourceField;
import unity.engine.Attribute;
import unity.engine.Relation;
import unity.query.GQFieldRef;
import unity.query.GQTableRef;
import unity.query.LQCondNode;
import unity.query.LQExprNode;
import unity.query.LQGroupByNode;
import unity.query.LQJoinNode;
import unity.query.LQLimitNode;
import unity.query.LQNode;
import unity.query.LQOrderByNode;
import unity.query.LQProductNode;
import unity.query.LQProjNode;
import unity.query.LQSelNode;

/**
 * Translates a logical query tree into a Pig Latin script: each node becomes a statement whose
 * alias holds the node's tuples, and the Relation of each statement says which column ($n) holds
 * which field or expression. A table is loaded from the tab-separated file or folder
 * &lt;path of its database URL&gt;/&lt;table name&gt;, e.g. jdbc:pig://hadoop.example/data/tpch
 * and NATION give /data/tpch/NATION. buildQuery throws for the nodes, conditions and functions it
 * does not translate, so that the query is answered by the Unity engine instead.
 */
public class PigBuilder
{
	/** Pig built-in functions that take the arguments of the SQL function of the same name */
	private static final List<String> FUNCTIONS = Arrays.asList("UPPER", "LOWER", "TRIM", "ABS");

	/**
	 * Only these aggregates are translated. COUNT with no argument becomes COUNT_STAR.
	 */
	private static final List<String> AGGREGATES = Arrays.asList("COUNT", "SUM", "AVG", "MIN", "MAX");

	/**
	 * Operator texts accepted by check for arithmetic and comparisons.
	 */
	private static final List<String> OPERATORS = Arrays.asList("+", "-", "*", "/", "%", "=", "<>", "!=", "<", ">", "<=", ">=");

	private LQNode root;

	/**
	 * Statements in script order. Each statement refers to aliases defined before it, so entries
	 * are only appended.
	 */
	private ArrayList<PigOperation> ops = new ArrayList<PigOperation>();

	/**
	 * @param root
	 *            root of the logical query tree
	 */
	public PigBuilder(LQNode root)
	{
		this.root = root;
	}

	/**
	 * Builds the Pig query; its last operation gives the rows of the root, whose output relation is
	 * set.
	 * 
	 * @throws SQLException
	 *             if the tree has a part that is not translated to Pig
	 */
	public PigQuery buildQuery() throws SQLException
	{
		// build fills ops, so it must run before the PigQuery is made. The root's relation is that
		// of the operation giving its rows.
		root.setOutputRelation(build(root).getRelation());
		return new PigQuery(ops);
	}

	private PigOperation add(String text, Relation r)
	{
		// The alias comes from the count of earlier operations, so aliases are unique: the third
		// operation is "R2 = ...;".
		String alias = "R" + ops.size();
		PigOperation op = new PigOperation(alias + " = " + text + ';', alias, r);
		ops.add(op);
		return op;
	}

	private static SQLException unsupported(Object node)
	{
		return new SQLException("Not translated to Pig: " + node);
	}

	private PigOperation build(LQNode n) throws SQLException
	{
		// Tables become LOADs, and joins and products take two inputs. Every other node must have
		// exactly one child.
		if ((n.getType() == TABLE || n.getType() == TABLE_IDENTIFIER) && n.getContent() instanceof GQTableRef)
			return load((GQTableRef) n.getContent());
		if (n instanceof LQJoinNode || n instanceof LQProductNode)
			return join(n);
		if (n.getNumChildren() != 1)
			throw unsupported(n);
		PigOperation in = build(n.getChild(0));
		Relation r = in.getRelation();
		String a = in.getAlias();
		if (n instanceof LQSelNode)
		{
			// check must run before generatePig: it throws for untranslated parts and rewrites
			// LIKE and function names in place.
			check(((LQSelNode) n).getCondition(), r);
			return add("FILTER " + a + " BY " + n.generatePig(r), r);
		}
		if (n instanceof LQProjNode)
			return project(((LQProjNode) n).getExpressions(), in);
		if (n instanceof LQGroupByNode)
			return group((LQGroupByNode) n, in);
		if (n instanceof LQOrderByNode)
		{
			LQOrderByNode o = (LQOrderByNode) n;
			StringBuilder by = new StringBuilder();
			// Only ASC and DESC are accepted, and each key must be a column of the input, e.g.
			// "ORDER R3 BY $0 ASC, $2 DESC".
			for (int i = 0; i < o.getOrderNumChildren(); i++)
			{
				String dir = o.getDirection(i);
				if (!dir.equalsIgnoreCase("ASC") && !dir.equalsIgnoreCase("DESC"))
					throw unsupported(o);
				by.append(i > 0 ? ", " : "").append(column((LQExprNode) o.getOrderChild(i), r)).append(' ').append(dir);
			}
			return add("ORDER " + a + " BY " + by, r);
		}
		// A LIMIT with an offset is not translated.
		if (n instanceof LQLimitNode && !((LQLimitNode) n).hasOffset())
			return add("LIMIT " + a + ' ' + ((LQLimitNode) n).getCount(), r);
		throw unsupported(n);
	}

	private PigOperation load(GQTableRef tref)
	{
		AnnotatedSourceTable t = tref.getTable();
		String url = t.getParentDatabase().getURL();
		// Keeps the part after "//" and drops the URL parameters. The path starts at the first
		// '/'; with no '/', the path is "/" plus the table name.
		url = url.substring(url.indexOf("//") + 2).split("\\?")[0];
		String path = (url.indexOf('/') < 0 ? "" : url.substring(url.indexOf('/'))) + '/' + t.getTableName().replace("\"", "");
		ArrayList<SourceField> fields = t.getSourceFieldsByPosition();
		Attribute[] attr = new Attribute[fields.size()];
		StringBuilder as = new StringBuilder();
		for (int i = 0; i < attr.length; i++)
		{
			SourceField sf = fields.get(i);
			attr[i] = new Attribute(sf.getColumnName(), sf.getDataType(), sf.getColumnSize(), tref.getFieldRef(sf));
			// Columns are loaded positionally as c0, c1, ..., typed by pigType; the Relation maps
			// them back to the source fields.
			as.append(i > 0 ? ", c" : "c").append(i).append(':').append(pigType(sf.getDataType()));
		}
		return add("LOAD '" + path + "' AS (" + as + ')', new Relation(attr));
	}

	/**
	 * An inner equi-join (JOIN ... BY keys) or a product (CROSS).
	 */
	private PigOperation join(LQNode n) throws SQLException
	{
		// The relation lists the left columns, then the right, matching the field order of Pig's
		// JOIN and CROSS output.
		PigOperation left = build(n.getChild(0)), right = build(n.getChild(1));
		Relation r = new Relation(left.getRelation());
		r.mergeRelation(right.getRelation());
		LQNode cond = (n instanceof LQJoinNode) ? ((LQJoinNode) n).getCondition() : null;
		// No condition means a product, written as CROSS.
		if (cond == null)
			return add("CROSS " + left.getAlias() + ", " + right.getAlias(), r);
		LQJoinNode jn = (LQJoinNode) n;
		// Outer joins and extra filter conditions are not translated.
		if (jn.isOuterJoin() || jn.getFilterCondition() != null)
			throw unsupported(n);
		ArrayList<LQNode> eqs = new ArrayList<LQNode>();
		// Each conjunct of a top-level AND must be one equality, which becomes one key pair.
		if (cond.getType() == AND)
			eqs.addAll(cond.getChildren());
		else
			eqs.add(cond);
		StringBuilder lkeys = new StringBuilder(), rkeys = new StringBuilder();
		for (LQNode eq : eqs)
		{
			if (eq.getType() != COMPARISON_OP || !"=".equals(eq.getContent()) || eq.getNumChildren() != 2)
				throw unsupported(cond);
			LQExprNode x = (LQExprNode) eq.getChild(0), y = (LQExprNode) eq.getChild(1);
			// If the first operand is not a left column, the operands are swapped; B.k = A.k with
			// A on the left still gives A.k as the left key.
			if (find(x, left.getRelation()) < 0)
			{
				x = y;
				y = (LQExprNode) eq.getChild(0);
			}
			lkeys.append(lkeys.length() > 0 ? ", " : "").append(column(x, left.getRelation()));
			rkeys.append(rkeys.length() > 0 ? ", " : "").append(column(y, right.getRelation()));
		}
		return add("JOIN " + left.getAlias() + " BY (" + lkeys + "), " + right.getAlias() + " BY (" + rkeys + ')', r);
	}

	private PigOperation project(ArrayList<LQExprNode> list, PigOperation in) throws SQLException
	{
		// An empty list keeps the input unchanged and adds no statement.
		if (list.isEmpty())
			return in;
		Relation r = in.getRelation();
		Attribute[] attr = new Attribute[list.size()];
		StringBuilder gen = new StringBuilder();
		for (int i = 0; i < attr.length; i++)
		{
			LQExprNode e = list.get(i), x = (e.getType() == AS_IDENTIFIER) ? (LQExprNode) e.getChild(0) : e;
			// An expression that is already a column is copied as $n. Otherwise it is computed,
			// and it keeps a reference so that find matches it in later nodes.
			int idx = find(x, r);
			if (idx >= 0)
			{
				gen.append("$").append(idx);
				attr[i] = new Attribute(r.getAttribute(idx));
			}
			else
			{
				check(x, r);
				gen.append(x.generatePig(r));
				attr[i] = new Attribute(x.toString(), type(x, r), 255);
				attr[i].setReference(x);
			}
			// An AS alias renames the output column.
			if (e != x)
				attr[i].setName(e.getContent().toString());
			gen.append(i < attr.length - 1 ? ", " : "");
		}
		return add("FOREACH " + in.getAlias() + " GENERATE " + gen, new Relation(attr));
	}

	/**
	 * GROUP on the grouping columns, then FOREACH giving the grouping columns and the aggregates.
	 */
	private PigOperation group(LQGroupByNode g, PigOperation in) throws SQLException
	{
		Relation r = in.getRelation();
		String a = in.getAlias();
		ArrayList<LQExprNode> keys = g.getGroupList(), funcs = g.getFunctionList();
		// Grouping with no keys is not translated.
		if (keys.isEmpty())
			throw unsupported(g);
		Attribute[] attr = new Attribute[keys.size() + funcs.size()];
		StringBuilder by = new StringBuilder();
		for (int i = 0; i < keys.size(); i++)
		{
			by.append(i > 0 ? ", " : "").append(column(keys.get(i), r));
			// column has already thrown for a missing key, so find is not -1 here.
			attr[i] = new Attribute(r.getAttribute(find(keys.get(i), r)));
		}
		// A composite key is written in parentheses, and FLATTEN(group) spreads it back into key
		// columns. The output is then keys followed by aggregates, as in attr. The GROUP relation
		// itself is left undescribed.
		String grouped = add("GROUP " + a + " BY " + (keys.size() > 1 ? "(" + by + ")" : by), null).getAlias();
		StringBuilder gen = new StringBuilder(keys.size() > 1 ? "FLATTEN(group)" : "group");
		for (int i = 0; i < funcs.size(); i++)
		{
			LQExprNode f = funcs.get(i);
			String fn = String.valueOf(f.getContent()).toUpperCase();
			// Accepts a listed aggregate of one column, or COUNT with no argument, e.g.
			// SUM(R3.$2). The bag inside the group is named after the input alias.
			if (f.getType() != AGGREGATEFUNCTION || !AGGREGATES.contains(fn) || f.getNumChildren() > 1
					|| (f.getNumChildren() == 0 && !fn.equals("COUNT")))
				throw unsupported(f);
			gen.append(", ");
			if (f.getNumChildren() == 0)
				gen.append("COUNT_STAR(").append(a).append(')');
			else
				gen.append(fn).append('(').append(a).append('.').append(column((LQExprNode) f.getChild(0), r)).append(')');
			attr[keys.size() + i] = new Attribute(f.toString(), type(f, r), 22);
			attr[keys.size() + i].setReference(f);
		}
		return add("FOREACH " + grouped + " GENERATE " + gen, new Relation(attr));
	}

	/**
	 * Returns the column of the relation that holds the expression, or -1.
	 */
	private static int find(LQExprNode x, Relation r)
	{
		Object c = x.getContent();
		// Field references are matched by the relation's index. Other expressions are matched by
		// reference or by equal text, and identifiers lastly by name.
		if (x.getType() == IDENTIFIER && c instanceof GQFieldRef)
			return r.getAttributeIndex(c);
		for (int i = 0; i < r.getNumAttributes(); i++)
		{
			Object ref = r.getAttribute(i).getReference();
			if (ref == x || (ref instanceof LQExprNode && ref.toString().equals(x.toString())))
				return i;
		}
		return (x.getType() == IDENTIFIER && c != null) ? r.getAttributeIndexByName(c.toString()) : -1;
	}

	private static String column(LQExprNode x, Relation r) throws SQLException
	{
		int idx = find(x, r);
		if (idx < 0)
			throw unsupported(x);
		// Pig's positional reference, e.g. 2 gives "$2".
		return "$" + idx;
	}

	/**
	 * Throws if the expression has a part that generatePig does not write as Pig Latin. Names of
	 * Pig functions are put in upper case, as Pig wants them.
	 */
	private static void check(LQNode n, Relation r) throws SQLException
	{
		// Children are checked first, so any untranslated part anywhere throws.
		for (int i = 0; i < n.getNumChildren(); i++)
			check(n.getChild(i), r);
		Object c = n.getContent();
		String st = String.valueOf(c);
		boolean ok;
		switch (n.getType())
		{
		case IDENTIFIER:
			ok = c instanceof GQFieldRef && r.getAttributeIndex(c) >= 0;
			break;
		case INTEGER:
		case REAL:
		case AND:
		case OR:
		case NOT:
		case NULL:
			ok = true;
			break;
		case STRING:
			// Only a quoted string with no inner quote or backslash: 'abc' passes, 'it''s' does
			// not.
			ok = st.matches("'[^'\\\\]*'");
			break;
		case ADD:
		case MULT:
		case ARITH_OP:
		case MULT_OP:
		case COMPARISON_OP:
			ok = OPERATORS.contains(st);
			break;
		case FUNCTION:
			ok = FUNCTIONS.contains(st.toUpperCase());
			// generatePig writes the name as stored, and type compares it with "ABS", so both rely
			// on this upper-casing.
			n.setContent(st.toUpperCase());
			break;
		case ISCOMPARE:
			ok = st.equals("IS") || st.equals("IS NOT");
			break;
		case SQLPATTERN:
			// A pattern must be a string literal. After the rewrite, a second check throws, since
			// MATCHES is not in OPERATORS.
			ok = n.getNumChildren() == 2 && n.getChild(1).getType() == STRING && (st.equals("LIKE") || st.equals("NOT LIKE"));
			if (ok)
				like(n);
			break;
		default:
			ok = false;
		}
		if (!ok)
			throw unsupported(n);
	}

	/**
	 * Rewrites x LIKE 'p' as x MATCHES 'regular expression', and NOT LIKE as NOT (x MATCHES ...).
	 */
	private static void like(LQNode n)
	{
		String p = n.getChild(1).getContent().toString();
		StringBuilder re = new StringBuilder("'");
		for (char ch : p.substring(1, p.length() - 1).toCharArray())
			re.append(ch == '%' ? ".*" : ch == '_' ? "." : Character.isLetterOrDigit(ch) || ch == ' ' ? "" + ch : "\\\\" + ch);
		n.getChild(1).setContent(re.append('\'').toString());
		LQNode m = n;
		if (n.getContent().equals("NOT LIKE"))
		{
			m = new LQCondNode();
			m.addChild(n.getChild(0));
			m.addChild(n.getChild(1));
			// Child 1 is removed before child 0, so the index of child 0 stays valid.
			n.removeChild(1);
			n.removeChild(0);
			n.addChild(m);
			n.setType(NOT);
		}
		// For LIKE, m is the node itself. For NOT LIKE, m is the new child under NOT.
		m.setType(COMPARISON_OP);
		m.setContent("MATCHES");
	}

	/**
	 * The SQL type of the value Pig computes for an expression over the relation.
	 */
	private static int type(LQExprNode x, Relation r)
	{
		int idx = find(x, r);
		if (idx >= 0)
			return r.getAttributeType(idx);
		// Starts from the first operand's type; a leaf with no children starts from BIGINT.
		int t = (x.getNumChildren() > 0) ? type((LQExprNode) x.getChild(0), r) : Types.BIGINT;
		switch (x.getType())
		{
		case INTEGER:
			return Types.INTEGER;
		case REAL:
			return Types.DOUBLE;
		case ADD:
		case MULT:
		case ARITH_OP:
		case MULT_OP:
			for (int i = 1; i < x.getNumChildren(); i++)
			{
				int t2 = type((LQExprNode) x.getChild(i), r);
				// DOUBLE if either operand loads as double, else BIGINT if either is BIGINT, else
				// the first's type. INTEGER + DOUBLE gives DOUBLE, and INTEGER * BIGINT gives
				// BIGINT.
				t = (pigType(t).equals("double") || pigType(t2).equals("double")) ? Types.DOUBLE
						: (t == Types.BIGINT || t2 == Types.BIGINT) ? Types.BIGINT : t;
			}
			return t;
		case AGGREGATEFUNCTION:
			String fn = x.getContent().toString().toUpperCase();
			// COUNT, and SUM of a non-double, give BIGINT. AVG, and SUM of a double, give DOUBLE.
			// MIN and MAX keep the argument's type.
			if (fn.equals("COUNT") || (fn.equals("SUM") && !pigType(t).equals("double")))
				return Types.BIGINT;
			return (fn.equals("AVG") || fn.equals("SUM")) ? Types.DOUBLE : t;
		case FUNCTION:
			return x.getContent().equals("ABS") ? t : Types.VARCHAR;
		default:
			return Types.VARCHAR;
		}
	}

	/**
	 * The Pig type a column of the SQL type is loaded as.
	 */
	private static String pigType(int sqlType)
	{
		// DECIMAL and NUMERIC load as double. Any type not listed, such as dates, loads as
		// chararray.
		switch (sqlType)
		{
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			return "int";
		case Types.BIGINT:
			return "long";
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
		case Types.DECIMAL:
		case Types.NUMERIC:
			return "double";
		default:
			return "chararray";
		}
	}
}
