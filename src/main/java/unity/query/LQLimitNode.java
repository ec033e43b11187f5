/*
 * Represents a LIMIT/OFFSET clause in the logical plan: it renders SQL generically or through the
 * database mapping, builds a Limit operator at run time, and decides where the limit is evaluated.
 * generateSQL_Limit records which dialect the mapping chose in limitType, so getLimitType reflects
 * only the most recent call. getDatabaseRefs may reshape the tree, moving this node to PelveLin
 * above a new pushed-down limit.
 */
package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;

import unity.engine.Relation;
import unity.mapping.DatabaseFunction;
import unity.mapping.DatabaseMapping;
import unity.operators.Limit;
import unity.operators.Operator;

/**
 * The class for a LIMIT/OFFSET clause.<br>
 * Databases with a different syntax (TOP, OVER, ROWNUM) are handled through
 * the database mapping functions.
 */
public class LQLimitNode extends LQNode{

	private static final long serialVersionUID = 1L;
	private LQExprNode start;
	private LQExprNode count;
	private int limitType;
	public static final int TYPE_LIMIT = 1;
	public static final int TYPE_TOP = 2;
	public static final int TYPE_OVER = 3;
	public static final int TYPE_ROWNUM = 4;

	public LQLimitNode(LQExprNode start, LQExprNode count) {
		super();
		type = LIMIT;
		this.start = start;
		this.count = count;
	}

	public String generateSQL() {
		StringBuffer buf = new StringBuffer(100);
		if (count != null) {
			buf.append("LIMIT " + count);
		}
		if (start != null) {
			buf.append(" OFFSET " + start);
		}
		return buf.toString();
	}

	/** get the SQL keyword depends on the database type
	 */
	public String generateSQL_Limit() {
		ArrayList<String> param = new ArrayList<String>(2);
		param.add(""+count);
		param.add(""+start);
		String key = getSignature();
		String text = "";
		limitType = TYPE_LIMIT; 
		text = DatabaseMapping.convert(key, this, param, null);
		// Mapped text starts with a dialect marker; each substring strips exactly that marker's
		// length, e.g. "#ROWNUM#" is 8 characters. Text without a known marker is returned whole
		// as plain LIMIT syntax.
		if (text.contains("#")) {
			if (text.contains("#TOP#")) {
				limitType = TYPE_TOP; 
				return text.substring(5);
			}
			if (text.contains("#TOPO#")) {
				limitType = TYPE_TOP; 
				return text.substring(6);
			}
			if (text.contains("#OVER#")) {
				limitType = TYPE_OVER; 
				return text.substring(6);
			}
			if (text.contains("#ROWNUM#")) {
				limitType = TYPE_ROWNUM; 
				return text.substring(8);
			}
		}
		//otherwise use the text directly
		return text;
	}
	
	
	/**
	 * The same key is used by generateSQL_Limit and getDatabaseRefs, so a database may support
	 * LIMIT yet lack a mapping for LIMIT with OFFSET.
	 */
	public String getSignature() {
		if (start != null) {
			return "#LIMIT_OFFSET#";
		} else {
			return "#LIMIT#";
		}
	}
	
	public boolean hasOffset() {
		return start != null;
	}
	
	public String toString() {
		return generateSQL() + super.toString();
	}
	
	public Operator buildOperator(Operator[] childrenOperators, GlobalQuery gq, SubQuery sq) throws SQLException{
		outputRelation = new Relation(childrenOperators[0].getOutputRelation());
		int start = getIntValue(this.start);
		int count = getIntValue(this.count);
		return new Limit(childrenOperators[0], start, count);
	}

	/**
	 * A missing expression counts as 0, so no offset starts at row 0. Non-integer text makes
	 * parseInt throw NumberFormatException.
	 */
	private int getIntValue(LQExprNode en) {
		if (en == null) return 0;
		return Integer.parseInt(en.toString());
	}
	
	public int getStart() {
		return getIntValue(start);
	}

	public int getCount() {
		return getIntValue(count);
	}
	
	@Override
	protected HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef parentDB, boolean localExecution) {
		HashSet<GQDatabaseRef> refs = new HashSet<GQDatabaseRef>(2);
		//Use DatabaseMapping to see if limit is supported.
		DatabaseFunction df = DatabaseMapping.getMapping(getSignature(),getDatabase(),null);
		if(df == null) {
			refs.add(GQDatabaseRef.PELVELIN_DBREF);
		}else {
			String st = df.getExprText();
			if (st.contains("#TOPO#")) {
				//push a limit of count+start rows down to the database,
				//this node then applies the actual limit in PelveLin
				LQLimitNode newLN = new LQLimitNode(null, LQExprNode.buildIntExprNode(getCount()+ getStart()));
				// The new node takes the old child before it is removed, so it ends up as this
				// node's only child.
				newLN.addChild(getChild(0));
				newLN.setDatabase(getDatabase());
				removeChild(0);
				addChild(newLN);
				setDatabase(GQDatabaseRef.PELVELIN_DBREF);
				refs.add(newLN.getDatabase());
				refs.add(GQDatabaseRef.PELVELIN_DBREF);
			}
		}
		return refs;
	}

	public int getLimitType() {
		return limitType;
	}
	
	@Override
	public void computeCost(){
		// Cost is one unit per input row; the row estimate is the count, or 0 when no count is
		// given.
		long inputRows = getChild(0).getRows();
		cost = (double)inputRows * (double)1;
		
		//number of rows returned 
		rows = (long) getCount();
	}
}
