package unity.query;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import unity.annotation.AnnotatedSourceTable;
import unity.annotation.SourceField;
import unity.engine.Attribute;
import unity.engine.Relation;
import unity.functions.Aggregate_Function;
import unity.functions.Expression;
import unity.functions.ExtractAttribute;
import unity.functions.F_Arith;
import unity.functions.F_Case;
import unity.functions.F_Cast;
import unity.functions.F_Compare;
import unity.functions.F_Constant;
import unity.functions.F_In;
import unity.functions.F_Is;
import unity.functions.F_Like;
import unity.functions.F_Logic;
import unity.functions.F_SubQuery;
import unity.generic.jdbc.Parameter;
import unity.mapping.DatabaseMapping;
import unity.operators.MergeSort;
import unity.operators.Operator;
import unity.operators.Projection;
import unity.operators.SetUnion;
import unity.predicates.SortComparator;
import unity.util.StringFunc;

/**
 * LQExprNode is a node of an expression in the logical query tree: a field reference,
 * a constant, a function, an operator or a table reference of the FROM clause.
 * <p>The type (see LQTreeConstants) says what the node is and the content holds its value:
 * <ul>
 * <li>IDENTIFIER: a GQFieldRef</li>
 * <li>TABLE: a GQTableRef (or an AnnotatedSourceTable)</li>
 * <li>STRING, INTEGER, REAL, CONSTANTEXPRESSION, NULL: the literal (strings keep their quotes)</li>
 * <li>FUNCTION, AGGREGATEFUNCTION and the other function classes: the function name; the
 * arguments are the children</li>
 * <li>operators (COMPARISON_OP, ADD, MULT, IN, ...): the operator text; the operands are the
 * children</li>
 * <li>AS_IDENTIFIER: the alias; child 0 is the expression</li>
 * <li>SUBQUERY: a SubQuery</li>
 * <li>PARAMETER: the value of the parameter once it is set</li>
 * </ul>
 */
public class LQExprNode extends LQNode implements Cloneable {

	private static final long serialVersionUID = 1L;

	public LQExprNode() {
		super();
	}

	/**
	 * Builds a node holding an integer constant.
	 */
	public static LQExprNode buildIntExprNode(int value) {
		LQExprNode en = new LQExprNode();
		en.setType(INTEGER);
		en.setContent(Integer.valueOf(value));
		return en;
	}

	/**
	 * Formats a function name as the suffix of the class implementing it: the first letter upper
	 * case and the rest lower case. For example, "count" and "COUNT" give "Count".
	 */
	public static String formatFunctionName(String fn) {
		// Null and empty names are returned unchanged.
		if (fn == null || fn.length() == 0) {
			return fn;
		}
		return fn.substring(0, 1).toUpperCase() + fn.substring(1).toLowerCase();
	}

	/**
	 * Returns the class of the unity.functions package with the given name, or null if there is
	 * none.
	 */
	public static Class<?> findClass(String name) {
		try {
			return Class.forName("unity.functions." + name);
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Copies the expression subtree. A parameter node is shared rather than copied, since the
	 * parameter's field reference points at that node.
	 */
	public Object clone() {
		if (getType() == PARAMETER) {
			return this;
		}
		// The copy first shares the children list, which is replaced below so the copies do not
		// share nodes.
		LQExprNode n = (LQExprNode) super.clone();
		if (n == null) {
			return null;
		}
		if (children != null) {
			n.children = new ArrayList<LQNode>(children.size());
			for (LQNode child : children) {
				if (child == null) {
					n.children.add(null);
				} else {
					LQNode c = (LQNode) child.clone();
					n.children.add(c);
					// Only a new copy gets a new parent. A shared parameter node keeps its
					// original parent.
					if (c != null && c != child) {
						c.setParent(n);
					}
				}
			}
		}
		return n;
	}

	/**
	 * The fields referenced by the expression, in tree order. Duplicates are kept.
	 */
	public ArrayList<Object> getRequiredFields() {
		// For "a + a" the list is [a, a].
		ArrayList<Object> fields = new ArrayList<Object>();
		if (type == IDENTIFIER) {
			if (content instanceof GQFieldRef) {
				fields.add(content);
			}
			return fields;
		}
		if (type == SUBQUERY) {
			// the fields of a subquery belong to its own tables
			return fields;
		}
		// An EXPRESSION node wraps another expression in its content.
		if (type == EXPRESSION && content instanceof LQExprNode) {
			fields.addAll(((LQExprNode) content).getRequiredFields());
		}
		for (int i = 0; i < getNumChildren(); i++) {
			LQNode child = getChild(i);
			if (child != null) {
				fields.addAll(child.getRequiredFields());
			}
		}
		return fields;
	}

	/**
	 * Returns true for the node types whose content names a function applied to the children.
	 */
	private boolean isFunction() {
		return type == FUNCTION || type == ARITHMETICFUNCTION || type == MATCHFUNCTION;
	}

	/**
	 * Returns true for the binary operators that are written between their operands.
	 */
	private static boolean isArithmetic(int t) {
		return t == ADD || t == MULT || t == ARITH_OP || t == MULT_OP;
	}

	/**
	 * Generates the SQL text of the expression for the source database of the node.
	 */
	public String generateSQL() {
		return generate(true);
	}

	/**
	 * Returns the text of the expression using the global (Unity) names.
	 */
	public String toString() {
		return generate(false);
	}

	/**
	 * Writes the expression. In SQL mode field and table references use their local names and
	 * functions go through the database mapping; otherwise global names are used.
	 */
	private String generate(boolean sql) {
		switch (type) {
		case IDENTIFIER:
			if (content instanceof GQFieldRef) {
				GQFieldRef fref = (GQFieldRef) content;
				return sql ? fref.getLocalName() : fref.toString();
			}
			return String.valueOf(content);

		case TABLE:
		case TABLE_IDENTIFIER:
			if (content instanceof GQTableRef) {
				return sql ? ((GQTableRef) content).getLocalName() : content.toString();
			} else if (content instanceof AnnotatedSourceTable) {
				AnnotatedSourceTable ast = (AnnotatedSourceTable) content;
				return sql ? ast.getSQLTableNameWithSchema() : ast.getTableName();
			}
			return String.valueOf(content);

		case PARAMETER:
			return formatValue(content);

		case DATE:
		case TIME:
		case TIMESTAMP:
			if (content != null) {
				return content.toString();
			}
			// Without a parsed value the literal text from the reference is quoted.
			return "'" + reference + "'";

		case AS_IDENTIFIER: {
			StringBuilder buf = new StringBuilder();
			buf.append(childText(0, sql));
			String alias = (content != null) ? content.toString() : childText(1, sql);
			buf.append(" AS ");
			buf.append(alias);
			return buf.toString();
		}

		case AGGREGATEFUNCTION:
		case DISTINCTAGGREGATEFUNCTION: {
			StringBuilder buf = new StringBuilder();
			buf.append(content);
			buf.append('(');
			if (type == DISTINCTAGGREGATEFUNCTION) {
				buf.append("DISTINCT ");
			}
			// An aggregate with no argument is written as COUNT(*) style.
			if (getNumChildren() == 0) {
				buf.append('*');
			}
			appendList(buf, 0, sql);
			buf.append(')');
			return buf.toString();
		}

		case ADD:
		case MULT:
		case ARITH_OP:
		case MULT_OP: {
			if (getNumChildren() == 1) {
				// A unary operator is written as a prefix, for example "-x".
				return content + operand(0, sql);
			}
			// operand adds parentheses around nested binary operators, so "(a + b) * c" keeps its
			// grouping.
			return operand(0, sql) + ' ' + content + ' ' + operand(1, sql);
		}

		case COMPARISON_OP:
		case SQLPATTERN:
		case ISCOMPARE: {
			StringBuilder buf = new StringBuilder();
			buf.append(childText(0, sql));
			buf.append(' ');
			buf.append(content);
			buf.append(' ');
			buf.append(childText(1, sql));
			if (type == SQLPATTERN && getNumChildren() > 2) {
				buf.append(" ESCAPE ");
				buf.append(childText(2, sql));
			}
			return buf.toString();
		}

		case AND:
		case OR:
		case XOR: {
			String op = (type == AND) ? " AND " : (type == OR) ? " OR " : " XOR ";
			StringBuilder buf = new StringBuilder();
			for (int i = 0; i < getNumChildren(); i++) {
				if (i > 0) {
					buf.append(op);
				}
				LQNode child = getChild(i);
				String st = childText(i, sql);
				// an OR below an AND keeps its meaning only in parentheses
				if (child != null && type != OR && (child.getType() == OR || child.getType() == XOR)) {
					buf.append('(').append(st).append(')');
				} else {
					buf.append(st);
				}
			}
			return buf.toString();
		}

		case NOT:
			return "NOT (" + childText(0, sql) + ")";

		case IN: {
			StringBuilder buf = new StringBuilder();
			buf.append(childText(0, sql));
			buf.append(' ');
			buf.append(content == null ? "IN" : content);
			buf.append(' ');
			LQNode second = getChild(1);
			// A subquery or list child brings its own parentheses; otherwise the children from
			// index 1 on are the values.
			if (getNumChildren() == 2 && second != null
					&& (second.getType() == SUBQUERY || second.getType() == EXPRLIST || second.getReference() instanceof SubQuery)) {
				buf.append(childText(1, sql));
			} else {
				buf.append('(');
				appendList(buf, 1, sql);
				buf.append(')');
			}
			return buf.toString();
		}

		case BETWEEN:
			return childText(0, sql) + ' ' + (content == null ? "BETWEEN" : content) + ' '
					+ childText(1, sql) + " AND " + childText(2, sql);

		case EXPRLIST: {
			StringBuilder buf = new StringBuilder();
			buf.append('(');
			appendList(buf, 0, sql);
			buf.append(')');
			return buf.toString();
		}

		case EXISTS:
			return "EXISTS " + childText(0, sql);

		case CASE: {
			// WHEN/THEN pairs followed by an optional ELSE expression (GlobalParser writes a
			// simple CASE x WHEN v as WHEN x = v).
			StringBuilder buf = new StringBuilder();
			buf.append("CASE");
			int n = getNumChildren();
			int i = 0;
			// With five children there are two WHEN/THEN pairs, and the fifth child is the ELSE
			// value.
			for (; i + 1 < n; i += 2) {
				buf.append(" WHEN ").append(childText(i, sql));
				buf.append(" THEN ").append(childText(i + 1, sql));
			}
			if (i < n) {
				buf.append(" ELSE ").append(childText(i, sql));
			}
			buf.append(" END");
			return buf.toString();
		}

		case SUBQUERY:
			if (content instanceof SubQuery) {
				SubQuery sq = (SubQuery) content;
				if (sq.getLogicalQueryTree() != null) {
					// The subquery's SQL comes from its own logical tree.
					return "(" + Optimizer.buildSQL(sq.getLogicalQueryTree().getRoot()) + ")";
				}
			}
			return String.valueOf(content);

		case EXPRESSION:
			if (content instanceof LQExprNode) {
				return ((LQExprNode) content).generate(sql);
			}
			return String.valueOf(content);

		case DUPLICATE_ELIMINATION:
			return "DISTINCT";

		default:
			if (isFunction()) {
				if (sql) {
					// Functions go through the database mapping so the source's own name and
					// syntax are used.
					return DatabaseMapping.convert(this);
				}
				StringBuilder buf = new StringBuilder();
				buf.append(content);
				buf.append('(');
				appendList(buf, 0, false);
				buf.append(')');
				return buf.toString();
			}
			return String.valueOf(content);
		}
	}

	/**
	 * Text of child i, or an empty string if there is no such child.
	 */
	private String childText(int i, boolean sql) {
		LQNode child = getChild(i);
		if (child == null) {
			return "";
		}
		if (child instanceof LQExprNode) {
			return ((LQExprNode) child).generate(sql);
		}
		return sql ? child.generateSQL() : child.toString();
	}

	/**
	 * Text of an operand of an arithmetic operator, in parentheses when it is itself an operator.
	 */
	private String operand(int i, boolean sql) {
		LQNode child = getChild(i);
		String st = childText(i, sql);
		if (child != null && isArithmetic(child.getType()) && child.getNumChildren() > 1) {
			return "(" + st + ")";
		}
		return st;
	}

	/**
	 * Appends the children from index start on, separated by commas.
	 */
	private void appendList(StringBuilder buf, int start, boolean sql) {
		for (int i = start; i < getNumChildren(); i++) {
			if (i > start) {
				buf.append(", ");
			}
			buf.append(childText(i, sql));
		}
	}

	/**
	 * Formats a parameter value as an SQL literal. Strings and dates are quoted.
	 */
	private static String formatValue(Object value) {
		Object val = value;
		if (val instanceof Parameter) {
			val = ((Parameter) val).getValue();
		}
		if (val == null) {
			return "NULL";
		}
		if (val instanceof Number || val instanceof Boolean) {
			return val.toString();
		}
		String st = val.toString();
		// A lone "?" stays unquoted so an unset parameter is written as a placeholder.
		if (st.equals("?")) {
			return st;
		}
		// Embedded quotes are doubled: it's becomes 'it''s'.
		return "'" + st.replace("'", "''") + "'";
	}

	/**
	 * Generates the Pig Latin text of the expression. Field references are written by their
	 * position in the input relation ($n).
	 */
	public String generatePig(Relation inputRelation) {
		switch (type) {
		case IDENTIFIER:
			if (content instanceof GQFieldRef && inputRelation != null) {
				int idx = inputRelation.getAttributeIndex(content);
				// Pig refers to fields by position; a field not in the input falls back to its
				// column or field name.
				if (idx >= 0) {
					return "$" + idx;
				}
				GQFieldRef fref = (GQFieldRef) content;
				return (fref.getField() != null) ? fref.getField().getColumnName() : fref.getName();
			}
			return String.valueOf(content);

		case AS_IDENTIFIER:
			return childPig(0, inputRelation) + " AS " + (content != null ? content : childPig(1, inputRelation));

		case COMPARISON_OP: {
			String op = String.valueOf(content);
			if (op.equals("=")) {
				// Pig writes equality as == and inequality as !=.
				op = "==";
			} else if (op.equals("<>")) {
				op = "!=";
			}
			return childPig(0, inputRelation) + ' ' + op + ' ' + childPig(1, inputRelation);
		}

		case ADD:
		case MULT:
		case ARITH_OP:
		case MULT_OP:
			if (getNumChildren() == 1) {
				return content + childPig(0, inputRelation);
			}
			// Pig output always parenthesizes a binary operator rather than only nested ones.
			return "(" + childPig(0, inputRelation) + ' ' + content + ' ' + childPig(1, inputRelation) + ")";

		case AND:
		case OR: {
			String op = (type == AND) ? " AND " : " OR ";
			StringBuilder buf = new StringBuilder();
			for (int i = 0; i < getNumChildren(); i++) {
				if (i > 0) {
					buf.append(op);
				}
				buf.append('(').append(childPig(i, inputRelation)).append(')');
			}
			return buf.toString();
		}

		case NOT:
			return "NOT (" + childPig(0, inputRelation) + ")";

		case ISCOMPARE:
			return childPig(0, inputRelation) + ' ' + content + ' ' + childPig(1, inputRelation);

		case PARAMETER:
			return formatValue(content);

		default:
			if (isFunction() || type == AGGREGATEFUNCTION) {
				return DatabaseMapping.convertPig(this, inputRelation);
			}
			return String.valueOf(content);
		}
	}

	private String childPig(int i, Relation inputRelation) {
		LQNode child = getChild(i);
		if (child == null) {
			return "";
		}
		return child.generatePig(inputRelation);
	}

	/**
	 * Builds the attribute that describes the value of this expression in an output relation.
	 */
	public Attribute buildAttribute(GlobalQuery gq) throws SQLException {
		Attribute attr = new Attribute();
		if (type == IDENTIFIER && content instanceof GQFieldRef) {
			GQFieldRef fref = (GQFieldRef) content;
			SourceField sf = fref.getField();
			if (sf != null) {
				// A field of a known source column takes that column's type, size and scale.
				attr = new Attribute(sf.getColumnName(), sf.getDataType(), sf.getColumnSize(), fref);
				attr.setScale(sf.getDecimalDigits());
				return attr;
			}
			// A field with no source column is described as VARCHAR(255).
			return new Attribute(fref.getName(), Types.VARCHAR, 255, fref);
		}
		try {
			// the type of the value follows from the types of the fields and the operators
			buildExpression(null, attr, gq, null, null);
		} catch (SQLException e) {
			attr.setType(Types.VARCHAR);
			attr.setLength(255);
		}
		return attr;
	}

	/**
	 * Builds the expression that computes this node's value from tuples of the input relation, and
	 * fills attr with the name, type and length of the value. A value that the input already holds
	 * (computed by a source or by a grouping below) is read from its attribute.
	 * <p>With a null input relation only attr is filled (the type of the value).
	 *
	 * @param inputRelation relation of the input tuples
	 * @param attr attribute to fill for the output relation
	 * @param gq the global query
	 * @param sq the subquery of the node
	 * @param proj the projection operator the expression is built for, or null
	 * @return the expression
	 * @throws SQLException if the expression cannot be built
	 */
	public Expression buildExpression(Relation inputRelation, Attribute attr, GlobalQuery gq, SubQuery sq,
			Projection proj) throws SQLException {
		// Set first as the default. A field, lookup, or alias below replaces the name.
		attr.setName(toString());
		attr.setReference(this);
		if (type == IDENTIFIER && content instanceof GQFieldRef) {
			// Without an input the index is -1, and the expression built then only serves to give
			// the type.
			int idx = (inputRelation == null) ? -1 : inputRelation.getAttributeIndex(content);
			Attribute in = (idx >= 0) ? inputRelation.getAttribute(idx) : buildAttribute(gq);
			copy(in, attr);
			attr.setReference(content);
			if (idx >= 0 || inputRelation == null) {
				return new ExtractAttribute(idx, in.getType());
			}
			// A field of an enclosing query, read from the outer tuple of a correlated subquery.
			if (sq != null && sq.getParent() != null) {
				return new F_SubQuery.OuterField(sq, content, in.getType());
			}
			throw new SQLException("Field " + content + " not found in input relation.");
		}
		boolean aggregate = type == AGGREGATEFUNCTION || type == DISTINCTAGGREGATEFUNCTION;
		try {
			// An aggregate is first read from the input, where a grouping below may have computed
			// it. Other expressions are computed and looked up only if building them fails.
			if (!aggregate || lookup(inputRelation, attr) == null) {
				return build(inputRelation, attr, gq, sq, proj);
			}
		} catch (SQLException e) {
			// a value the engine cannot compute from the input's fields may be a column of the input
			if (lookup(inputRelation, attr) == null) {
				throw e;
			}
		}
		return lookup(inputRelation, attr);
	}

	/**
	 * The expression reading this node's value from the input, if the input has it (computed by a
	 * source, or by a grouping below), or null.
	 */
	private Expression lookup(Relation inputRelation, Attribute attr) {
		// An alias is never looked up; its value comes from child 0.
		int idx = (inputRelation == null || type == AS_IDENTIFIER) ? -1 : inputRelation.getAttributeIndex(this);
		if (idx < 0) {
			return null;
		}
		copy(inputRelation.getAttribute(idx), attr);
		return new ExtractAttribute(idx, attr.getType());
	}

	private Expression build(Relation inputRelation, Attribute attr, GlobalQuery gq, SubQuery sq, Projection proj)
			throws SQLException {
		int n = getNumChildren();
		Expression[] ex = new Expression[n];
		Attribute[] at = new Attribute[n];
		String op = (content == null) ? "" : content.toString().toUpperCase();
		for (int i = 0; i < n; i++) {
			LQNode c = getChild(i);
			at[i] = new Attribute();
			// Only child 0 of an alias is built; the alias name is not an expression.
			if (i > 0 && type == AS_IDENTIFIER) {
				break;
			}
			if (c.getType() == SUBQUERY) {
				// EXISTS subqueries test for rows. IN and quantified operators such as "= ANY"
				// take a list, and anything else must give a single value.
				ex[i] = subquery(c, type == EXISTS ? F_SubQuery.EXISTS : type == IN || op.contains(" ") ? F_SubQuery.LIST
						: F_SubQuery.SCALAR, at[i], inputRelation, gq);
			} else if (c instanceof LQExprNode && c.getType() != EXPRLIST) {
				ex[i] = ((LQExprNode) c).buildExpression(inputRelation, at[i], gq, sq, proj);
			}
		}
		Expression e;
		// Non-string values are described with a length of 22.
		int len = 22;
		switch (type) {
		case AS_IDENTIFIER:
			copy(at[0], attr);
			attr.setName(content.toString());
			return ex[0];
		case STRING: {
			// The quotes are removed before the length is taken, so 'abc' has length 3.
			String v = StringFunc.removeQuotes(String.valueOf(content));
			e = new F_Constant(v, Types.VARCHAR);
			len = v.length();
			break;
		}
		case DATE:
		case TIME:
		case TIMESTAMP: {
			int t = (type == DATE) ? Types.DATE : (type == TIME) ? Types.TIME : Types.TIMESTAMP;
			e = new F_Constant(F_Cast.cast(StringFunc.removeQuotes(String.valueOf(content != null ? content : reference)), t), t);
			break;
		}
		case INTEGER:
		case REAL:
		case BOOLEAN:
		case PARAMETER: {
			// a number, a Boolean, or the value of a parameter
			Object v = (content instanceof Parameter) ? ((Parameter) content).getValue() : content;
			// The SQL type follows the Java class of the value. Anything else, including an unset
			// parameter's null, is VARCHAR.
			e = new F_Constant(v, (v instanceof Integer) ? Types.INTEGER : (v instanceof Long) ? Types.BIGINT
					: (v instanceof Double) ? Types.DOUBLE : (v instanceof BigDecimal) ? Types.DECIMAL
					: (v instanceof Boolean) ? Types.BOOLEAN : Types.VARCHAR);
			break;
		}
		case NULL:
			e = new F_Constant(null, Types.NULL);
			break;
		case ADD:
		case MULT:
		case ARITH_OP:
		case MULT_OP:
			if (n == 1) {
				e = new F_Arith(null, op, ex[0], at[0].getType());
			} else {
				// "||" concatenates strings. Lengths 10 and 5 give a result length of 15.
				e = new F_Arith(ex[0], op, ex[1], op.equals("||") ? Types.VARCHAR : numType(at[0].getType(), at[1].getType()));
				len = at[0].getLength() + at[1].getLength();
			}
			break;
		case COMPARISON_OP:
		case IN:
		case BETWEEN:
			// op is upper case here, so this matches "IN", "NOT IN", "> ALL", "= ANY" and "<
			// SOME".
			if (op.endsWith("IN") || op.matches(".* (ALL|ANY|SOME)")) {
				// a list of values or a subquery
				LQNode l = getChild(1);
				// With a subquery in place of a list there are no values, and the subquery
				// expression is passed instead.
				Expression[] vals = new Expression[l.getType() == EXPRLIST ? l.getNumChildren() : 0];
				for (int i = 0; i < vals.length; i++) {
					vals[i] = ((LQExprNode) l.getChild(i)).buildExpression(inputRelation, new Attribute(), gq, sq, proj);
				}
				// NOT IN needs "<>" against every value and IN "=" against some value. For ANY,
				// SOME or ALL the comparison is the part before the space: "> ALL" gives ">".
				boolean all = op.equals("NOT IN") || op.endsWith("ALL");
				e = new F_In(ex[0], vals, (ex[1] instanceof F_SubQuery) ? (F_SubQuery) ex[1] : null,
						op.endsWith("IN") ? (all ? "<>" : "=") : op.substring(0, op.indexOf(' ')), all);
			} else if (op.endsWith("BETWEEN")) {
				// x BETWEEN a AND b becomes x >= a AND x <= b, with the expression x shared by
				// both comparisons.
				e = new F_Logic("AND", new F_Compare(ex[0], ">=", ex[1]), new F_Compare(ex[0], "<=", ex[2]));
				if (op.startsWith("NOT")) {
					e = new F_Logic("NOT", e);
				}
			} else if (n == 2 && ex[0] != null && ex[1] != null) {
				e = new F_Compare(ex[0], op, ex[1]);
			} else {
				throw unsupported();
			}
			break;
		case AND:
		case OR:
		case XOR:
			e = new F_Logic(type == AND ? "AND" : type == OR ? "OR" : "XOR", ex);
			break;
		case NOT:
			e = new F_Logic("NOT", ex[0]);
			break;
		case SQLPATTERN:
			e = new F_Like(ex[0], ex[1], op.startsWith("NOT"));
			break;
		case ISCOMPARE:
			// IS NULL passes null. Otherwise the child's text gives the Boolean, so "TRUE" is true
			// and any other text false.
			e = new F_Is(ex[0], getChild(1).getType() == NULL ? null : Boolean.valueOf(String.valueOf(getChild(1).getContent())),
					op.contains("NOT"));
			break;
		case EXISTS:
			e = ex[0];
			break;
		case SUBQUERY:
			e = subquery(this, F_SubQuery.SCALAR, attr, inputRelation, gq);
			len = attr.getLength();
			break;
		case CASE: {
			// WHEN/THEN pairs and an optional ELSE value
			int pairs = n / 2;
			Expression[] when = new Expression[pairs], then = new Expression[pairs];
			int t = Types.NULL;
			for (int i = 0; i < pairs; i++) {
				when[i] = ex[2 * i];
				then[i] = ex[2 * i + 1];
				t = (t == Types.NULL) ? at[2 * i + 1].getType() : t;
			}
			e = new F_Case(when, then, (n % 2 == 1) ? ex[n - 1] : null, (t == Types.NULL && n % 2 == 1) ? at[n - 1].getType() : t);
			len = 255;
			break;
		}
		case AGGREGATEFUNCTION:
		case DISTINCTAGGREGATEFUNCTION:
			// Without an argument (COUNT(*)) the argument and its attribute are null.
			e = aggregate(op, n == 0 ? null : ex[0], n == 0 ? null : at[0]);
			break;
		default:
			// CAST is parsed as one AS_IDENTIFIER child, whose content names the target type.
			if (isFunction() && op.equals("CAST") && n == 1 && getChild(0).getType() == AS_IDENTIFIER) {
				e = new F_Cast(ex[0], at[0].getType(), F_Cast.getType(String.valueOf(getChild(0).getContent())));
				len = at[0].getLength();
			} else {
				throw unsupported();
			}
		}
		attr.setType(e.getReturnType());
		// String lengths are at least 1, and every other type is described with length 22.
		attr.setLength(Attribute.isStringType(e.getReturnType()) ? Math.max(len, 1) : 22);
		return e;
	}

	private static void copy(Attribute from, Attribute to) {
		to.setName(from.getName());
		to.setType(from.getType());
		to.setLength(from.getLength());
		to.setScale(from.getScale());
		to.setReference(from.getReference());
	}

	private SQLException unsupported() {
		return new SQLException("The Unity engine cannot evaluate " + toString()
				+ " (its parts come from different sources or from a source that cannot compute it).");
	}

	/**
	 * The type of the value of an arithmetic operator on values of types a and b.
	 */
	private static int numType(int a, int b) {
		// For example INTEGER and SMALLINT give INTEGER, INTEGER and BIGINT give BIGINT, INTEGER
		// and DECIMAL give DECIMAL, and any REAL or double gives DOUBLE.
		if (Attribute.isDoubleType(a) || Attribute.isDoubleType(b) || a == Types.REAL || b == Types.REAL) {
			return Types.DOUBLE;
		}
		boolean ia = a == Types.INTEGER || a == Types.SMALLINT || a == Types.TINYINT;
		boolean ib = b == Types.INTEGER || b == Types.SMALLINT || b == Types.TINYINT;
		if ((ia || a == Types.BIGINT) && (ib || b == Types.BIGINT)) {
			return (ia && ib) ? Types.INTEGER : Types.BIGINT;
		}
		return Types.DECIMAL;
	}

	/**
	 * Builds the aggregate function of the class unity.functions.A_Xxx for the function XXX.
	 */
	private Expression aggregate(String name, Expression arg, Attribute argAttr) throws SQLException {
		// SUM and sum both look up A_Sum, which must be an Aggregate_Function with a no-argument
		// constructor.
		Class<?> c = findClass("A_" + formatFunctionName(name));
		if (c == null || !Aggregate_Function.class.isAssignableFrom(c)) {
			throw unsupported();
		}
		Aggregate_Function f;
		try {
			f = (Aggregate_Function) c.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new SQLException(e.toString());
		}
		f.setArgument(name, arg, type == DISTINCTAGGREGATEFUNCTION);
		int t = (argAttr == null) ? Types.BIGINT : argAttr.getType();
		boolean dec = t == Types.DECIMAL || t == Types.NUMERIC;
		// COUNT is BIGINT. AVG keeps a DECIMAL or NUMERIC type and is DOUBLE otherwise. SUM widens
		// an INTEGER to BIGINT, keeps DOUBLE and turns DECIMAL into DECIMAL; others, such as MIN,
		// keep the argument's type.
		f.setReturnType(name.equals("COUNT") ? Types.BIGINT : name.equals("AVG") ? (dec ? t : Types.DOUBLE)
				: name.equals("SUM") ? numType(t, Types.BIGINT) : t);
		return f;
	}

	/**
	 * Builds the operator tree of a subquery that the engine runs, and the expression giving its
	 * value. Its local queries join those of the global query.
	 */
	private Expression subquery(LQNode node, int mode, Attribute attr, Relation inputRelation, GlobalQuery gq)
			throws SQLException {
		// With no input (a type-only build) no plan is made, and the value is a VARCHAR null.
		if (inputRelation == null || !(node.getContent() instanceof SubQuery)) {
			attr.setType(Types.VARCHAR);
			return new F_Constant(null, Types.VARCHAR);
		}
		SubQuery s = (SubQuery) node.getContent();
		Operator op = Optimizer.buildExecTree(s.getLogicalQueryTree().getRoot(), gq.getLocalQueries(),
				s.getLocalQueryNodes(), gq, s);
		Relation r = op.getOutputRelation();
		// The value takes the type of the subquery's first column.
		if (r != null && r.getNumAttributes() > 0) {
			copy(r.getAttribute(0), attr);
		}
		return new F_SubQuery(op, s, mode, attr.getType());
	}

	/**
	 * Table references report the database of their table, subqueries the databases they use, and
	 * functions that the node's database lacks but Unity knows move to Unity.
	 */
	protected HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef parentDB, boolean localExecution) {
		HashSet<GQDatabaseRef> refs = new HashSet<GQDatabaseRef>(2);
		if (type == IDENTIFIER) {
			if (content instanceof GQFieldRef) {
				GQTableRef tref = ((GQFieldRef) content).getTable();
				if (tref != null && tref.getParentDB() != null) {
					refs.add(tref.getParentDB());
				}
			}
		} else if (type == TABLE || type == TABLE_IDENTIFIER) {
			if (content instanceof GQTableRef && ((GQTableRef) content).getParentDB() != null) {
				refs.add(((GQTableRef) content).getParentDB());
			}
		} else if (type == SUBQUERY) {
			if (content instanceof SubQuery) {
				Iterator<GQDatabaseRef> it = ((SubQuery) content).getDBRefs().values().iterator();
				while (it.hasNext()) {
					refs.add(it.next());
				}
			}
		} else if (isFunction() && content != null && database != null
				&& database != GQDatabaseRef.PELVELIN_DBREF) {
			// 2: Unity knows the function but the source does not. An unknown function (0) is passed
			// to the source as written.
			if (DatabaseMapping.isSupported(content.toString(), database, this) == 2) {
				database = GQDatabaseRef.PELVELIN_DBREF;
				refs.add(database);
			}
		}
		return refs;
	}

	/**
	 * Only a DISTINCT node (DUPLICATE_ELIMINATION) is an operator: its input is sorted on all
	 * columns and equal rows are returned once.
	 */
	@Override
	public Operator buildOperator(Operator[] childrenOperators, GlobalQuery gq, SubQuery sq) throws SQLException {
		if (type != DUPLICATE_ELIMINATION) {
			throw new SQLException("No operator exists for the expression: " + toString());
		}
		outputRelation = childrenOperators[0].getOutputRelation();
		// Sorting ascending on every column makes equal rows adjacent, so they can be returned
		// once.
		int[] locs = new int[outputRelation.getNumAttributes()];
		boolean[] asc = new boolean[locs.length];
		for (int i = 0; i < locs.length; i++) {
			locs[i] = i;
			asc[i] = true;
		}
		SortComparator sorter = new SortComparator(locs, asc);
		Operator op = new SetUnion(new Operator[] {new MergeSort(childrenOperators[0], getMemorySize(), sorter, this)},
				sorter, outputRelation);
		op.setQueryNode(this);
		setOperator(op);
		return op;
	}

	/**
	 * A table reference estimates the rows of its table. Other expressions give no estimate.
	 */
	@Override
	public int numTuples() {
		if ((type == TABLE || type == TABLE_IDENTIFIER) && content instanceof GQTableRef) {
			AnnotatedSourceTable ast = ((GQTableRef) content).getTable();
			// A table with no positive row count uses the default estimate.
			if (ast != null && ast.getNumTuples() > 0) {
				return ast.getNumTuples();
			}
			return DEFAULT_ROW_COUNT;
		}
		return 0;
	}

	@Override
	public int tupleSize() {
		if ((type == TABLE || type == TABLE_IDENTIFIER) && content instanceof GQTableRef) {
			AnnotatedSourceTable ast = ((GQTableRef) content).getTable();
			if (ast != null && ast.getTupleSize() > 0) {
				return ast.getTupleSize();
			}
			return DEFAULT_ROW_SIZE;
		}
		return 0;
	}

	@Override
	public void computeCost() {
		rows = numTuples();
		// Each row is charged one predicate evaluation; non-table expressions give zero rows and
		// zero cost.
		cost = rows * PREDICATE_EVALUATE_COST;
	}
}
