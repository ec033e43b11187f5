package unity.query;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import unity.annotation.AnnotatedSourceTable;
import unity.annotation.SourceField;
import unity.engine.Attribute;
import unity.engine.Relation;
import unity.functions.Expression;
import unity.functions.ExtractAttribute;
import unity.generic.jdbc.Parameter;
import unity.mapping.DatabaseMapping;
import unity.operators.Operator;
import unity.operators.Projection;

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
		ArrayList<Object> a = new ArrayList<Object>();
		if (type == IDENTIFIER) {
			if (content instanceof GQFieldRef) {
				a.add(content);
			}
			return a;
		}
		if (type == SUBQUERY) {
			// the fields of a subquery belong to its own tables
			return a;
		}
		if (type == EXPRESSION && content instanceof LQExprNode) {
			a.addAll(((LQExprNode) content).getRequiredFields());
		}
		for (int i = 0; i < getNumChildren(); i++) {
			LQNode child = getChild(i);
			if (child != null) {
				a.addAll(child.getRequiredFields());
			}
		}
		return a;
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
				return content + operand(0, sql);
			}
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
			if (getNumChildren() == 2 && second != null
					&& (second.getType() == SUBQUERY || second.getType() == EXPRLIST)) {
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
			// TODO(issue 3): match the CASE layout the grammar builds. Here the children are
			// WHEN/THEN pairs followed by an optional ELSE expression.
			StringBuilder buf = new StringBuilder();
			buf.append("CASE");
			int n = getNumChildren();
			int i = 0;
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
		if (st.equals("?")) {
			return st;
		}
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
		Attribute attr;
		switch (type) {
		case IDENTIFIER:
			if (content instanceof GQFieldRef) {
				GQFieldRef fref = (GQFieldRef) content;
				SourceField sf = fref.getField();
				if (sf != null) {
					attr = new Attribute(sf.getColumnName(), sf.getDataType(), sf.getColumnSize(), fref);
					attr.setScale(sf.getDecimalDigits());
					return attr;
				}
				return new Attribute(fref.getName(), Types.VARCHAR, 255, fref);
			}
			return new Attribute(String.valueOf(content), Types.VARCHAR, 255);

		case AS_IDENTIFIER: {
			LQNode child = getChild(0);
			if (child instanceof LQExprNode) {
				attr = ((LQExprNode) child).buildAttribute(gq);
			} else {
				attr = new Attribute();
			}
			String alias = (content != null) ? content.toString() : String.valueOf(getChild(1));
			attr.setName(alias);
			return attr;
		}

		case INTEGER:
			return new Attribute(toString(), Types.INTEGER, 11);

		case REAL:
			return new Attribute(toString(), Types.DOUBLE, 22);

		case STRING:
			return new Attribute(toString(), Types.VARCHAR, content == null ? 0 : content.toString().length());

		default:
			// TODO(issue 3/4): derive the type of functions and operators from their arguments.
			// The type of a pushed-down column is corrected from the source's result set metadata.
			return new Attribute(toString(), Types.VARCHAR, 255);
		}
	}

	/**
	 * Builds the expression that computes this node's value from tuples of the input relation, and
	 * fills attr with the name, type and length of the value.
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
		if (type == IDENTIFIER && content instanceof GQFieldRef && inputRelation != null) {
			int idx = inputRelation.getAttributeIndex(content);
			if (idx < 0) {
				throw new SQLException("Field " + content + " not found in input relation.");
			}
			Attribute in = inputRelation.getAttribute(idx);
			attr.setName(in.getName());
			attr.setType(in.getType());
			attr.setLength(in.getLength());
			attr.setScale(in.getScale());
			attr.setReference(content);
			ExtractAttribute ea = new ExtractAttribute(idx, in.getType());
			return ea;
		}
		if (type == AS_IDENTIFIER && getChild(0) instanceof LQExprNode) {
			Expression e = ((LQExprNode) getChild(0)).buildExpression(inputRelation, attr, gq, sq, proj);
			attr.setName((content != null) ? content.toString() : String.valueOf(getChild(1)));
			return e;
		}
		// TODO(issue 3/4): build the expressions of constants, functions, operators, CASE,
		// aggregates and subqueries.
		throw new SQLException("Expression not supported by the Unity engine yet: " + toString());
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

	@Override
	public Operator buildOperator(Operator[] childrenOperators, GlobalQuery gq, SubQuery sq) throws SQLException {
		throw new SQLException("No operator exists for the expression: " + toString());
	}

	/**
	 * A table reference estimates the rows of its table. Other expressions give no estimate.
	 */
	@Override
	public int numTuples() {
		if ((type == TABLE || type == TABLE_IDENTIFIER) && content instanceof GQTableRef) {
			AnnotatedSourceTable ast = ((GQTableRef) content).getTable();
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
		cost = rows * PREDICATE_EVALUATE_COST;
	}
}
