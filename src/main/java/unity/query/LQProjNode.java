package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import unity.annotation.SourceField;
import unity.engine.Attribute;
import unity.engine.Relation;
import unity.functions.Expression;
import unity.jdbc.UnityDriver;
import unity.mapping.DatabaseMapping;
import unity.operators.Operator;
import unity.operators.Projection;

/** This is the node of query tree holding the projection operations
 *
 */
public class LQProjNode extends LQNode
{
    private static final long serialVersionUID = 1L;
	// list of node that holds the selection list columns
	private ArrayList<LQExprNode> selList;
	
	// indicates if select all operation
	private boolean selectAll;
	
	/**
	 * A new node starts with an empty select list and select-all off.
	 */
	public LQProjNode()
	{
		super();
		selList = new ArrayList<LQExprNode>();
		type = PROJECTION;
		selectAll = false;
	}
		
	/** Add an expression to the projection.
	*/
    public void addExpression(LQExprNode exprNode) {
        selList.add(exprNode); }

    /** Methods to manage the expressions.
    */
    public void setProjectionExpressions(ArrayList<LQExprNode> exprlist)
    {
        // The given list is stored as is, so later additions through this node also appear in the
        // caller's list.
        this.selList = exprlist;
    }

    public int getNumColumns() {
        return selList.size(); }

    public boolean isSelectAll() { return this.selectAll; }

    public void setSelectAll(boolean selectAll) { this.selectAll = selectAll; }

    /** Add expression only if unique. Takes care of expressions like
      *  TABLE1.COLUMN1 and COLUMN1. */
    public void addNoDupExpression(LQExprNode newExprNode)
    {
        for (int i=0; i < selList.size(); i++) {
            LQExprNode expr = selList.get(i);
            if (expr == newExprNode || expr.getContent() == newExprNode.getContent())
                return; // Already have this column expression. Ignore this one.
            else if (expr.getType() == IDENTIFIER && newExprNode.getType() == IDENTIFIER) {
                Object exprContent = expr.getContent();
                Object newContent = newExprNode.getContent();
                if (exprContent != null && newContent != null) {
                    // Ensure that the fully qualified name expression is not being added.
                    if (exprContent.toString().equals(newContent.toString()))
                         return;    // Ignore it

                    // Both reference the same source field
                    else if ( (exprContent instanceof GQFieldRef) && (newContent instanceof GQFieldRef) &&
                            ((GQFieldRef) exprContent).getField() == ((GQFieldRef) newContent).getField() )
                        return;

                }

            }
        }

        // Didn't find duplicates. Add the new expression.
        selList.add(newExprNode);
    }


    	/** returns true if the get columnname keyword exists in the projection list or not
	 *  In case of function, we do a simple string comparison to see if the expression
	 * exists while in other cases, compare the literal names.
	*/
	public boolean hasExpression(String st) {
		// look for the column from the expression
        for (int j=0; j < selList.size(); j++)
		{
			LQExprNode en = selList.get(j);
			// An aliased entry matches only when the alias wraps a plain identifier whose SQL
			// equals st, ignoring case. The alias name itself is never compared.
			if (en.getType() == AS_IDENTIFIER) {

                String expr = ((LQExprNode) en.getChild(0)).generateSQL();
                if (en.getChild(0).getType() == IDENTIFIER) {
                    if (expr.equalsIgnoreCase(st))
					return true;
                }
			}
            else
            {
                // Any other entry matches if its SQL appears anywhere inside st. For example, an
                // entry A matches st "MAX(A)".
                String expr = en.generateSQL();
                if (st.indexOf(expr) >= 0) {
                    return true;
                }
            }

		}

		return false;
	}

    /** Finds the expression in the select list. Return null if not found. */
    public LQExprNode findExpression(LQExprNode en) {
        // Matches the same node, or an alias whose child is that node or produces the same SQL
        // text. A non-aliased entry with equal SQL but a different node is not matched.
        for (int i=0; i < selList.size(); i++) {
            LQExprNode e = selList.get(i);
            if (en == e) return e;
            else if (e.getType() == AS_IDENTIFIER &&
                     (e.getChild(0) == en || e.getChild(0).generateSQL().equals(en.generateSQL())) ) return e;
        }
        return null;
    }

	// return the SQL representation of the projection
	public String generateSQL() {
		StringBuffer buf = new StringBuffer(100);
		// A null or empty select list gives an empty string.
		if (selList == null || selList.size() == 0) return "";
		buf.append(selList.get(0).generateSQL());
		for (int i=1; i < selList.size(); i++)
		{
			LQExprNode child = selList.get(i);
			buf.append(", ");
			buf.append(child.generateSQL());
		}
		return buf.toString();
	}
	
	// return the String representation
	public String toString() {
		StringBuffer buf = new StringBuffer(100);
		buf.append("PROJECT: ");
		if (selList != null && selList.size() > 0)
		{
	        buf.append(selList.get(0).toString());
			for (int i=1; i < selList.size(); i++)
			{
				LQExprNode child = selList.get(i);
				buf.append(", ");
				buf.append(child.toString());
			}
		}
		buf.append(super.toString());
		return buf.toString();
	}
	
	/**
	 * Builds one attribute per select item, in select-list order.
	 */
	public Relation buildOutputRelation(GlobalQuery gq) throws SQLException {
		Attribute[] attr = new Attribute[ selList.size() ];
		for (int i=0; i < selList.size(); i++) {
			attr[i] = selList.get(i).buildAttribute(gq);
		}
		outputRelation = new Relation(attr);
		return outputRelation;
	}

	// build the operator for the projection node
	public Operator buildOperator(Operator opchildren[], GlobalQuery gq, SubQuery sq)
		throws SQLException
	{
		Attribute[] attr = new Attribute[ selList.size() ];
		// Only the first child is used as input. If that child's node has no output relation, the
		// relation of its built operator is used instead.
		LQNode child = children.get(0);
		Relation inputRelation = child.getOutputRelation();
		
		// check if query has change from homogeneous to non-homogeneous
		if (inputRelation == null)
		{
			if (child.op != null  && child.op.getOutputRelation() != null)
				inputRelation = child.op.getOutputRelation();
			else
				throw new SQLException(UnityDriver.i18n.getString("LQProjNode.NoInputRelation") + this);
		}
		Expression exprList[] = new Expression[selList.size()];
		outputRelation = new Relation(attr);
		// The Projection is created before the expressions because each buildExpression call
		// receives it. attr and exprList are then filled through the same arrays passed here.
		Projection projOp = new Projection(opchildren[0], exprList, outputRelation, this);
		// create expression for each of the column
		for (int i=0; i < selList.size(); i++) {
			attr[i] = new Attribute();
		    exprList[i] = selList.get(i).buildExpression(inputRelation, attr[i], gq, sq, projOp);
		}
		setOperator(projOp);
		return projOp;
	}

	
	/**
	 * This method returns projected fields
	 * @param projectFields specify all the projected fields
	 *
	 */
	
	public ArrayList<Object> getProjectedFields(ArrayList<Object> projectFields) {

        // Appends to the given list and returns that list. Fields are not de-duplicated.
        for (int i = 0; i < selList.size(); i++) {
            LQExprNode child = selList.get(i);
            if (child.getType() == IDENTIFIER) {
                projectFields.add(child.getContent());
            }
            else
                CollectIdentifierExpression(child, projectFields);
        }

		return projectFields;
	}

    /**
     * A subquery contributes its required fields without descending into it. Any other
     * non-identifier contributes its required fields and then recurses. Every child is cast to
     * LQExprNode.
     */
    public void CollectIdentifierExpression(LQExprNode lqNode, ArrayList<Object> projectFields) {

        if (lqNode.getType() == IDENTIFIER)
            projectFields.add(lqNode.getContent());
        else
        if (lqNode.getType() == SUBQUERY)
        {
            // subquery children are not descended into
            projectFields.addAll(lqNode.getRequiredFields());
            return;
        }
        else
            projectFields.addAll(lqNode.getRequiredFields());

        for (int j = 0; j < lqNode.getNumChildren(); j++) {
            LQNode n = lqNode.getChild(j);
            CollectIdentifierExpression((LQExprNode) n, projectFields);

        }

    }

    public ArrayList<LQExprNode> getExpressions() { return selList; }

    public ArrayList<Object> getRequiredFields(){


        return getProjectedFields(new ArrayList<Object>());


    }

	@Override
	public int numTuples() {
		// -9 is returned when the node does not have exactly one child.
		if (getNumChildren()==1) return children.get(0).numTuples();
		return -9;
	}

	@Override
	public int tupleSize() {
        // A field reference adds its byte size. Anything else adds DEFAULT_ROW_SIZE/100, which is
        // 10. For example, fields of 4 and 8 bytes plus one function give 22.
        int totalSize = 0;
        for (int i = 0; i < selList.size(); i++) {
            LQExprNode child = selList.get(i);
            if (child.getType() == IDENTIFIER) {
                Object obj = child.getContent();
                if (obj != null && obj instanceof GQFieldRef) {
                    GQFieldRef fref = (GQFieldRef) child.getContent();
                    int size = fref.getField().getByteSize();
                    totalSize += size;
                } else
                    totalSize += DEFAULT_ROW_SIZE/100;
            }
            else
                totalSize += DEFAULT_ROW_SIZE/100;
        }
        return totalSize;
	}

	@Override
	protected HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef parentDB, boolean localExecution)
	{
		HashSet<GQDatabaseRef> refs = new HashSet<GQDatabaseRef>(5);

		// Do we need to handle a select list that's too long?
		int result = DatabaseMapping.isSupported("#FIELD_LIST#", database, null);
		// Any result other than 1 moves the whole projection to the global layer, and the
		// per-expression checks are skipped.
		if (result != 1) {
			database = GQDatabaseRef.PELVELIN_DBREF;
			refs.add(database);
			return refs;
		}

        boolean     hasDuplicates = false;
        // Keyed by column name only, so A.ID and B.ID count as duplicates.
        HashMap<String, SourceField> refFields = new HashMap<String, SourceField>();

		for (int i=0; i < selList.size(); i++)
		{
			LQExprNode en = selList.get(i);
			GQDatabaseRef ref = en.setDatabase(getDatabase(), localExecution);
			if (ref != null)
				refs.add(ref);

           // Aliases are unwrapped so the aliased field is checked for duplicates.
           if (en.type == AS_IDENTIFIER) en = (LQExprNode) en.getChild(0);
            if (en.type == IDENTIFIER && en.content instanceof GQFieldRef) {
                GQFieldRef fref = (GQFieldRef) en.content;
                SourceField sf = fref.getField();
                if (sf != null) {
                    String name = sf.getColumnName();
                    if (refFields.containsKey(name)) hasDuplicates = true;
                    else refFields.put(name, sf);
                }
            }
		}


        // If duplicate names are unsupported, the global layer is added to the refs already
        // collected from the expressions.
        if (hasDuplicates) {
            result = DatabaseMapping.isSupported("#DUPLICATE_FIELD#", database, null);
            if (result != 1) {
                database = GQDatabaseRef.PELVELIN_DBREF;
                refs.add(database);
                return refs;
            }
        }

		return refs;
	}

    @Override
    public void computeCost() {
        // Cost is the child's cost plus one per input row. For example, 1000 rows over a child
        // cost of 500 gives 1500. The row count is unchanged.
        long inputRows = getChild(0).getRows();
        cost = getChild(0).getCost() + inputRows * 1.0;
        rows = inputRows;
    }

}
