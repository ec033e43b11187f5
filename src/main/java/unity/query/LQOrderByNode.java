package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;

import unity.annotation.SourceField;
import unity.annotation.SourceTable;
import unity.engine.Attribute;
import unity.engine.Relation;
import unity.functions.Expression;
import unity.mapping.DatabaseMapping;
import unity.operators.MergeSort;
import unity.operators.Operator;
import unity.predicates.ExprSortComparator;
import unity.predicates.SortComparator;

/**
 * LQOrderByNode is a logical query node for order bys. 
 * It is a list of expressions with a list of sorting order corresponding to those
 * expressions 
 *
 */
public class LQOrderByNode extends LQNode {
	
	private static final long serialVersionUID = 1L;
	/**
	 * orderList and sortOrderList are parallel. addExpression keeps entry i of each for the same
	 * sort key.
	 */
	private ArrayList<LQExprNode> orderList;
	private ArrayList<String> sortOrderList;
	private boolean projectLast;
	public LQOrderByNode() {
		type = ORDERBY;
		orderList = new ArrayList<LQExprNode>();
		sortOrderList = new ArrayList<String>();
		projectLast = false;
	}
	
	public void addExpression(LQExprNode exprNode, String direction) {
		orderList.add(exprNode);
		sortOrderList.add(direction);
	}
	
	/**
	 * For example, expressions a and b with ASC and DESC give "a ASC, b DESC". The ORDER BY
	 * keyword is not included, and an empty list gives "".
	 */
	public String generateSQL() {
		if (orderList == null || orderList.size() == 0) {
			return "";
		}
		String result = "";
		LQExprNode child = orderList.get(0);
		result += child.generateSQL() + ' ' + sortOrderList.get(0);
		for (int i = 1; i < orderList.size(); i++) {
			child = orderList.get(i);
			result += ", " + child.generateSQL() + ' ' + sortOrderList.get(i);
		}

		return result;
	}

	public String generatePig(Relation inputRelation) {
		if (orderList == null || orderList.size() == 0) {
			return "";
		}
		String result = "";
		LQExprNode child = orderList.get(0);
		result += child.generatePig(inputRelation) + ' ' + sortOrderList.get(0);
		for (int i = 1; i < orderList.size(); i++) {
			child = orderList.get(i);
			result += ", " + child.generatePig(inputRelation) + ' ' + sortOrderList.get(i);
		}

		return result;
	}
	
	public String toString() {
		return "ORDER BY: " + generateSQL() + super.toString();
	}

	public boolean getProjectLast() {
		return projectLast;
	}

	public void setProjectLast(boolean b) {
		projectLast = b;
	}

	public Operator buildOperator(Operator[] childrenOperators, GlobalQuery gq, SubQuery sq) throws SQLException {
		
		//do special case if all sort expressions are simple fields
        int [] fieldLocs = new int[orderList.size()];
        boolean [] ascDesc = new boolean[orderList.size()];
        
        // The field-index comparator is used only when every sort key is a type 100 field. After
        // the first other key, field locations are no longer looked up.
        boolean simpleFieldOnlySort = true;
        
		//get input relation field locations
		Relation inputRelation = childrenOperators[0].getOutputRelation();
		for (int i = 0; i < orderList.size(); i++) {
			LQExprNode en = orderList.get(i);
			if (en.getType() != IDENTIFIER) {
				simpleFieldOnlySort = false;
			} else {
				if (simpleFieldOnlySort) {
					//get field location of thing to be sorted
                    fieldLocs[i] = inputRelation.getAttributeIndex(en.getContent());
				}
			}
          
			//find out if ascending or descending
			String sorttype = sortOrderList.get(i);
			// The comparison is case-sensitive, so any direction other than exactly "ASC",
			// including "asc", sorts descending.
			ascDesc[i] = (sorttype.equals("ASC"));
		}
		//build sort comparator based on expressions
		SortComparator sorter = null;
		if (!simpleFieldOnlySort) {
            Expression[] exprList = new Expression[orderList.size()];
            for (int i = 0; i < orderList.size(); i++) {
            	LQExprNode en = orderList.get(i);
            	exprList[i] = en.buildExpression(inputRelation, new Attribute(), gq, sq, null);
            }
            sorter = new ExprSortComparator(exprList, ascDesc);
		} else {
			sorter = new SortComparator(fieldLocs, ascDesc); 
		}
        
        // getMemorySize gives the sort at least 1,000,000.
        MergeSort mergeSortOp = new MergeSort(childrenOperators[0], getMemorySize(), sorter, this);
        setOperator(mergeSortOp);

        //clone input relation since no changes made
        outputRelation = new Relation(inputRelation); 
       
        return mergeSortOp; 
	}

	public String getDirection(int index) {
		// The constructor always creates the list, so the index must be valid or get throws.
		if (sortOrderList != null) {
			return sortOrderList.get(index);
		}
		return "ASC";
	}

	public int getOrderNumChildren() {
		return orderList.size();
	}

	public LQNode getOrderChild(int index) {
		return (index < getOrderNumChildren() && index >= 0) ? orderList
				.get(index) : null;
	}
	
	public int numTuples() {
		// Requires a first child, and the row count passes through unchanged.
		return children.get(0).numTuples();

	}
	
	protected HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef parentDB, boolean localExecution) {
		HashSet<GQDatabaseRef> refs = new HashSet<GQDatabaseRef>(5);
		// Only a result of exactly 1 lets the source database sort. Any other result forces this
		// node and its refs onto PelveLin.
		if (DatabaseMapping.isSupported("#ORDERBY#", this.database, null) != 1) {
			this.database = GQDatabaseRef.PELVELIN_DBREF;
			refs.add(this.database);			
			return refs;
		}
		//special case of mongodb and sorting on nested or references
        if (DatabaseMapping.isMongo(this.database.getDatabase())) {
        	boolean needsUnity = false;
        	for (int i = 0; i < orderList.size(); i++) {
				/* for each expression */
				LQExprNode en = orderList.get(i);
				Object o = en.getContent();
				// Sorting on a nested field, or on a table with any foreign key, cannot be sent to
				// a Mongo source.
				if (o != null && o instanceof GQFieldRef) {
					SourceField sf = ((GQFieldRef)o).getField();
					if (sf != null) {
						SourceTable parentTable = sf.getParentTable();
						if (parentTable != null && (parentTable.isNestedField(sf)
								|| parentTable.getForeignKeys().size() > 0)) {
							needsUnity = true;
							break;
						}
					}
				}
			}
        	if (needsUnity) {
	    		//force this node to be on PelveLin
	    		this.database = GQDatabaseRef.PELVELIN_DBREF;
	    		refs.add(this.database);			
				return refs;
        	}
        }
        
        if (orderList != null) {
        	for (int i=0; i < orderList.size(); i++) {
        		// Each sort expression is placed on this node's database, and its ref joins the
        		// set merged in LQNode.setDatabase.
        		GQDatabaseRef ref = orderList.get(i).setDatabase(this.getDatabase(), localExecution);
        		if (ref != null) {
        			refs.add(ref);
        		}
        	}
        }
		return refs;
	}

	@Override
	public void computeCost() {
		long inputRows = getChild(0).getRows();
		int inputTupleSize = getChild(0).tupleSize();
		//order by overhead is still based on input rows
		this.cost = 3*inputRows*(1+0.005*inputTupleSize);
		this.rows = inputRows;
	}
	
	public ArrayList<LQExprNode> getExprList(){
		return orderList;
	}
}
