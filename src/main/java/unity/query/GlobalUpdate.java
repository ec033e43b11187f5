package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.SourceTable;
import unity.engine.Attribute;

/**
 * The GlobalUpdate contains the LogicalQueryTree for an INSERT, DELETE, or UPDATE
 * statements.  
 */

public class GlobalUpdate extends GlobalCommand {

    private static final long serialVersionUID = 1L;

    /**
     * A pointer to the source database
     */
    private AnnotatedSourceDatabase targetDB;
    
    /**
     * The Logical Query Tree plan
     */

    private SubQuery queryPlan;
    
    /** Array of all GlobalQueries for subqueries */
    private ArrayList<GlobalQuery> subqueries;
    
    /** Indicates if there's a globalSubQuery */
    private boolean hasGlobalSubQuery = false;
    
    /** Update type: INSERT, DELETE, UPDATE */
    private int type;
    
    /** The full statement */
    private String statement;

    /**
     * Constructor of GlobalUpdate
     */
    public GlobalUpdate() {
        super();
    }

    /**
     * Sets the query plan for this update
     */
    public void setPlan(SubQuery sq) {
        queryPlan = sq;
    }

    public SubQuery getPlan(){
        return queryPlan;
    }

    /**
     * Returns the SQL generated before doing any substitution
     */
    public String generateBaseSQL(){
        LQNode root = queryPlan.getLogicalQueryTree().getRoot();
        // Insert roots produce their own base SQL; all other roots give the same text as
        // generateSQL.
        if (root instanceof LQInsertNode){
            return ((LQInsertNode) root).generateBaseSQL();
	} else {		
	    return root.generateSQL();
	}
    }

    /**
     * Return the SQL statement
     */
    public String generateSQL() {
        return queryPlan.getLogicalQueryTree().getRoot().generateSQL();
    }

    /**
     * Returns the SQL from the Condition
     */
    public String generateConditionSQL(){
        LQNode root=queryPlan.getLogicalQueryTree().getRoot();
        // Only delete and update roots have a condition; any other root gives an empty string.
        if(root instanceof LQDeleteNode){
            return ((LQDeleteNode)root).getCondition().generateSQL();
        } else if(root instanceof LQUpdateNode){
            return ((LQUpdateNode)root).getCondition().generateSQL();
        }

        return "";
    }

    /**
     * Replaces subqueries on other databases with their results
     */
    public void substituteResults(String[] results) throws SQLException {
        substituteResults(queryPlan.getLogicalQueryTree().getRoot(),results);
    }
    public void substituteResults(LQNode node, String[] results) throws SQLException {
        int nodetype = node.getType();

        // Type 20 nodes are handled as LQDeleteNode and type 21 nodes as LQUpdateNode; the walk
        // goes into their condition.
        if(nodetype == LQTreeConstants.DELETE){
            substituteResults(((LQDeleteNode)node).getCondition(),results);
        } else if(nodetype == LQTreeConstants.UPDATE){
            substituteResults(((LQUpdateNode)node).getCondition(),results);
	} else if(nodetype == LQTreeConstants.SUBQUERY){
            SubQuery nsq = (SubQuery)node.getContent();

	    /* If the subquery runs on the same database as the plan, don't
	       change anything */
            if(nsq.getFirstDatabaseRef() != null && 
                    nsq.getFirstDatabaseRef().getDatabase() == this.queryPlan.getFirstDatabaseRef().getDatabase()){
                return;
            }
            // results must be aligned with subqueries, because the position of the subquery's
            // GlobalQuery picks its result.
            int idx = subqueries.indexOf(nsq.getGlobalQuery());
            if(idx < 0){
                throw new SQLException("Error substituting subquery values.  Unable to find subquery: " + nsq);
	    } else {

		LQNode parent = node.getParent();
		int parentType = parent.getType();

		switch(parentType){
		// A type 135 parent becomes the content "true" when the result is longer than 2
		// characters, otherwise "false", and it loses its first child.
		case LQTreeConstants.EXISTS:
		    if(results[idx].length() > 2){
			parent.setContent("true");
		    } else {
			parent.setContent("false");
		    }
		    parent.setType(LQTreeConstants.STRING);
		    parent.setReference(nsq);
		    parent.removeChild(0);
		    break;

		case LQTreeConstants.IN:
		    // With no rows, IN is false and NOT IN true ("x IN ()" is not SQL).
		    if(results[idx].equals("()")){
			parent.setContent("IN".equals(parent.getContent()) ? "1 = 0" : "1 = 1");
			parent.setType(LQTreeConstants.STRING);
			parent.removeChild(1);
			parent.removeChild(0);
			break;
		    }

		default:
		    // Otherwise the subquery node itself takes the result text.
		    node.setContent(results[idx]);
		    node.setType(LQTreeConstants.STRING);
		    node.setReference(nsq);
		    break;
		}
	    }
        }

        // Children are visited after any change, so the walk sees the updated tree.
        for(int i=0;i< node.getNumChildren();i++){
            substituteResults(node.getChild(i),results);
        }
    }

    public void setDatabase(AnnotatedSourceDatabase db){
        targetDB=db;
    }

    public AnnotatedSourceDatabase getDatabase(){
        return targetDB;
    }


    public GlobalQuery getSubQuery() {
        // subqueries is null until addSubQuery is called, so at least one must have been added.
        return subqueries.get(0);
    }
    
    public ArrayList<GlobalQuery> getSubQueries(){
        return subqueries;
    }
    
    public String getSqlStmt(){
        if (queryPlan == null) return "";
        return queryPlan.getLogicalQueryTree().getRoot().generateSQL();
    }

    public boolean hasGlobalSubQuery(){
        return hasGlobalSubQuery;
    }
    public void setHasGlobalSubQuery(boolean hasGlobalSubQuery){
        this.hasGlobalSubQuery = hasGlobalSubQuery;
    }
    
    public void addSubQuery(GlobalQuery gq){
        if(subqueries == null){
            subqueries = new ArrayList<GlobalQuery>();
        }
        
        subqueries.add(gq);
    }
    
    /**
     * Determine if there is a subquery and if so mark it
     */
    public void checkGlobalQuery(){
        
        if(subqueries==null || subqueries.size()==0){
            hasGlobalSubQuery = false;
        } else {
            // It is possible to have multiple subqueries but only
            // the first one is checked
            GlobalQuery gq = subqueries.get(0);

            ArrayList<GQDatabaseRef> result = gq.getAllDBRefs();
            // A first subquery touching more than one database, or a database other than the
            // target by identity, marks a global subquery. This branch never resets the flag to
            // false.
            if(result.size()>1 || result.get(0).getDatabase()!=targetDB){
                hasGlobalSubQuery = true;
            }
	}
    }

    /**
     * Returns the type
     */
    public int getType(){
        return this.type;
    }

    /**
     * Sets the Type
     */
    public void setType(int type){
        this.type=type;
    }

    public String getStatement(){
        return this.statement;
    }

    public void setStatement(String statement){
        this.statement = statement;
    }

    public void setParameter(int index, int type, Object value) throws SQLException {
        GQFieldRef fref =  this.getParameter(index).getFieldRef();
        LQNode lqn = (LQNode) fref.getReference();

	// A null value clears the content. Number types other than INTEGER, BIGINT, FLOAT and DOUBLE,
	// and non-numbers, are stored as the given object, not its string.
	if(value == null){
	    lqn.setContent(null);
	} else if (Attribute.isNumberType(type)){

            if(type == java.sql.Types.INTEGER) {
                lqn.setContent(Integer.parseInt(value.toString()));
            } else if(type == java.sql.Types.BIGINT) {
                lqn.setContent(Long.parseLong(value.toString()));
            } else if(type == java.sql.Types.FLOAT || type == java.sql.Types.DOUBLE) {
                lqn.setContent(Double.parseDouble(value.toString()));
            } else {
                lqn.setContent(value);
            }
        } else {
            lqn.setContent(value);
        }
    }
    /**
     * Returns the database information for the query in string form
     */
    public String getDatabaseInfo() {
	if(this.targetDB != null){
	    StringBuilder buf = new StringBuilder();
	    buf.append(this.targetDB.getDatabaseName());
	    buf.append(" (");
	    buf.append(this.targetDB.getURL());
	    buf.append(")");
	    buf.append(" SQL: ");
	    // The output is "name (url) SQL: statement", and the statement is empty when no plan is
	    // set.
	    buf.append(getSqlStmt());
	    return buf.toString();
	}

	return "UNKNOWN";
    }

    public SourceTable getTable() {
	if(queryPlan == null) return null;
	LQNode root = queryPlan.getLogicalQueryTree().getRoot();
        if (root instanceof LQInsertNode){
            GQTableRef tref = ((LQInsertNode) root).getSourceTable();
	    if(tref != null) return tref.getTable();
	} else if(root instanceof LQDeleteNode){
	    GQTableRef tref = ((LQDeleteNode) root).getSourceTable();
	    if(tref != null) return tref.getTable();
	} else if(root instanceof LQUpdateNode) {
	    GQTableRef tref = ((LQUpdateNode) root).getTable();
	    if(tref != null) return tref.getTable();
	}

	// Also null when the root is not an insert, delete or update node, or when it has no table
	// reference.
	return null;
    }
}
