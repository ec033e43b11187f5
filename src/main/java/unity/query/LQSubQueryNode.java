/*
 * Wraps a SubQuery as a node of the logical query tree. Its SQL is the subquery's own tree
 * rendered by Optimizer.buildSQL, put in parentheses and followed by the alias of the node's
 * GQTableRef content. At execution it puts a Scan over the first child operator that passes each
 * input column through unchanged, tagged with the subquery's output field references. If the
 * node's database mapping does not support subqueries, the node moves to PELVELIN_DBREF; otherwise
 * it reports the databases the subquery uses.
 */
package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.functions.Expression;
import unity.functions.ExtractAttribute;
import unity.mapping.DatabaseMapping;
import unity.operators.Operator;
import unity.operators.Scan;

public class LQSubQueryNode extends LQNode
{
    private static final long serialVersionUID = 1L;
	/**
	 * The subquery this node stands for; it must be set before SQL generation, operator building
	 * or the database-ref lookup, since each of them dereferences it.
	 */
	private SubQuery sq;

	public LQSubQueryNode() {
        super();
		type = SUBQUERY;
	}

	
	public SubQuery getSq() {
		return sq;
	}

	public void setSq(SubQuery sq) {
		this.sq = sq;
	}
	
	public String generateSQLNoAlias() {
		return Optimizer.buildSQL(sq.getLogicalQueryTree().getRoot());
	}
	
	/** return the SQL representation of the subquery. It helps to include
	 * the alias identifier for the sub query.
	 */
	public String generateSQL() {
		StringBuffer buf = new StringBuffer(100);
		buf.append('(');
		buf.append(Optimizer.buildSQL(sq.getLogicalQueryTree().getRoot()));
        buf.append(") ");
		// The content must be a GQTableRef, because its alias is written right after the closing
		// parenthesis of the subquery text.
		GQTableRef gqtref = (GQTableRef) getContent();
		buf.append(gqtref.getAliasName());
		return buf.toString();
	}
	

	public String toString() {
		StringBuilder buf = new StringBuilder(100);
		buf.append("SUBQUERY");
		buf.append(super.toString());
		return buf.toString();
	}
	
	
	
	public Operator buildOperator(Operator childrenOperators[], GlobalQuery gq, SubQuery sq)
		throws SQLException
	{
		Relation inputRelation = childrenOperators[0].getOutputRelation();
		int num = inputRelation.getNumAttributes();
		Attribute[] attr = new Attribute[num];
		Expression exprList[] = new Expression[attr.length];
		// Field references come from this node's own subquery, not the sq argument, and the list
		// must hold at least as many entries as the input has attributes, or get(i) throws.
		ArrayList<GQFieldRef> frefs = this.sq.getOutputFieldReferences();
		// build the output attributes for the Scan operator
		for (int i=0; i<num; i++)
		{
			attr[i] = new Attribute();
			// ExtractAttribute(i) copies input column i, so output position i always matches input
			// position i with the same type, name and length.
			exprList[i] = new ExtractAttribute(i);
			Attribute inAttribute = inputRelation.getAttribute(i);
			exprList[i].setReturnType(inAttribute.getType());
			attr[i].setType(inAttribute.getType());
			attr[i].setName(inAttribute.getName());
			attr[i].setLength(inAttribute.getLength());
			attr[i].setReference(frefs.get(i));
		}
		outputRelation = new Relation(attr);
		Scan scanop = new Scan(childrenOperators[0], outputRelation);
		setOperator(scanop);
        scanop.setQueryNode(this);
		return scanop;
	}


    protected HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef parentDB, boolean localExecution)
    {
        HashSet<GQDatabaseRef> refs = new HashSet<GQDatabaseRef>(5);

        // If the database does not support subqueries handle it in the global layer
    	int result = DatabaseMapping.isSupported("#SUBQUERY#", database, null);
        if (result != 1) {
            database = GQDatabaseRef.PELVELIN_DBREF;
            refs.add(database);
        } else {

            HashMap<String, GQDatabaseRef> dbrefs = getSq().getDBRefs();

            // Both branches add every database the subquery uses; with none, the returned set is
            // empty and the database field is left unchanged.
            if ( dbrefs.size() > 1 ) {
                for (Iterator<Map.Entry<String, GQDatabaseRef>> it = dbrefs.entrySet().iterator(); it.hasNext();) {
                    refs.add(it.next().getValue());
                }
            }
            else if ( dbrefs.size() > 0 )
                refs.add(dbrefs.entrySet().iterator().next().getValue());
        }
        return refs;
    }

    public void computeCost() {
        long inputRows = getChild(0).getRows();
        // Cost counts only the child's rows at one unit each, without the child's own cost; for
        // example, 500 input rows give cost 500.0 and 500 rows.
        cost = inputRows * 1.0;
        rows = inputRows;
    }
}
