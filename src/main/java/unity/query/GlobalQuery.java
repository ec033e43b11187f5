package unity.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;

import unity.annotation.SourceTable;
import unity.engine.Attribute;
import unity.engine.Relation;
import unity.jdbc.UnityConnection;
import unity.operators.Operator;
import unity.operators.ResultSetScan;
import unity.util.StringFunc;

/**
 * <p>This is a Global Query which keeps the <code>LogicalQueryTree</code>
 *    and the SubQueries for the query.  It may also hold the local
 *    queries required to execute the SQL statement.
 *
 */

public class GlobalQuery extends GlobalCommand implements Serializable {

    private static final long serialVersionUID = 3087997720388186192L;

    /**
     * The LogicalQueryTree
     */
    private LQTree logicalQueryTree;

    /**
     * The Execution Tree
     */
    private Operator executionTreeRoot;

    /**
     * The list of local queries
     */
    private ArrayList<LocalQuery> localQueries;

    /**
     * The SubQueries for this GlobalQuery
     */
    private ArrayList<SubQuery> subqueries;

    /**
     * The output relation
     */
    private Relation outputRelation;

    /**
     * Indicates whether or not to perform local processing
     */
    private boolean localProcessing;
    
    /** Index variable for unique expressions numbers */
    private int exprCount = 0;
    
    private String queryString;

    /**
     * Transient: the connection is not serialized and is null after deserialization.
     */
    private transient UnityConnection ucon;

    /**
     * Constructor of GlobalQuery
     */
    public GlobalQuery() {
        this.subqueries = new ArrayList<SubQuery>();
    }

    /**
     * Add a SubQuery
     */
    public void addSubQuery(SubQuery sq){
        subqueries.add(sq);
    }

    /**
     * Get an ArrayList of all SubQueries
     */
    public ArrayList<SubQuery> getSubQueries(){
        return subqueries;
    }

    public Relation getOutputRelation(){
        // The relation is computed once and cached, so later changes to the trees are not
        // reflected. Only a ResultSetScan root adjusts the relation taken from the logical tree
        // root.
        if(outputRelation==null){
	    if(executionTreeRoot instanceof ResultSetScan){
		outputRelation=((ResultSetScan)executionTreeRoot).updateOutputRelation(logicalQueryTree.getRoot().getOutputRelation());
	    } else {
		outputRelation=logicalQueryTree.getRoot().getOutputRelation();
	    }
        }
        return outputRelation;
    }

    /**
     * Returns a list of all database references for all SubQueries
     */
    public ArrayList<GQDatabaseRef> getAllDBRefs(){
        ArrayList<GQDatabaseRef> result = new ArrayList<GQDatabaseRef>();
        for(int i=0;i<subqueries.size();i++){
            result.addAll(subqueries.get(i).getDBRefs().values());
        }
        return result;
    }

    public GQDatabaseRef getDatabaseRef(String name){
        for(int i=0;i<subqueries.size();i++){
            SubQuery sq = subqueries.get(i);
            // Returns the first match in subquery order, or null if no subquery has the name.
            GQDatabaseRef dbref = sq.getDBRef(name);
            if(dbref != null) return dbref;
        }
        return null;
    }

    /**
     * Set a flag indicating if Unity should perform local processing
     */
    public void setLocalProcessing(boolean b){
        localProcessing=b;
    }

    public boolean getLocalProcessing(){
        return localProcessing;
    }

    public int getUniqueExprNum(){
        // Post-increment, so calls return 0, then 1, 2 and so on.
        return this.exprCount++;
    }
    
    /**
     * Sets the LogicalQueryTree
     */
    public void setLogicalQueryTree(unity.query.LQTree lqt) {
        this.logicalQueryTree = lqt;
    }

    /**
     * Returns the LogicalQueryTree
     */
    public LQTree getLogicalQueryTree() {
        return logicalQueryTree;
    }

    /**
     * Sets the Execution Tree for this query
     */
    public void setExecutionTree(Operator root) {
        this.executionTreeRoot = root;
    }

    /**
     * Returns the Execution Tree for this query
     */
    public Operator getExecutionTree() {
        return executionTreeRoot;
    }

    /**
     * Sets a list of Local Queries
     */
    public void setLocalQueries(ArrayList<LocalQuery> qrys) {
        this.localQueries = qrys;
    }

    /**
     * Returns an ArrayList of all Local Queries
     */
    public ArrayList<LocalQuery> getLocalQueries() {
        return localQueries;
    }

    /**
     * Adds a Local Query
     */
    public void addLocalQuery(LocalQuery lq) {
        // localQueries is null until setLocalQueries is called.
        this.localQueries.add(lq);
    }

    /**
     * An ArrayList of all Local Query Nodes
     */
    public ArrayList<LQNode> getLocalQueryRootNodes() {

        ArrayList<LQNode> lqn = new ArrayList<LQNode>();
        for(int i=0;i<subqueries.size();i++){
            SubQuery sq = subqueries.get(i);
            ArrayList<LQNode> localNodes = sq.getLocalQueryNodes();
            if(localNodes != null) lqn.addAll(localNodes);
        }
        return lqn;
    }

    /**
     * Prints the Tree
     */
    public void printTree() {
        LQTree.printTree(logicalQueryTree.getRoot(), 0);
    }

    public String getQueryString() {
	return queryString;
    }

    public void setQueryString(String queryString) {
	this.queryString = queryString;
    }

    public UnityConnection getConnection() {
	return ucon;
    }

    public void setConnection(UnityConnection con) {
	this.ucon = con;
    }
    
    public void setParameter(int index, int type, Object value) throws SQLException {
        GQFieldRef fref =  this.getParameter(index).getFieldRef();
        // The field reference's reference must be the LQNode holding the literal, and its content
        // is replaced.
        LQNode lqn = (LQNode) fref.getReference();

        // A null value clears the content.
        if (value == null) {
            lqn.setContent(null);
            return;
        }
        if (Attribute.isNumberType(type)){

            // The value is parsed from its string form. For example, INTEGER "42" becomes Integer
            // 42. FLOAT and DOUBLE become Double, and other number types become BigDecimal.
            // Non-numbers are stored as their string.
            if(type == java.sql.Types.INTEGER) {
                lqn.setContent(Integer.parseInt(value.toString()));
            } else if(type == java.sql.Types.BIGINT) {
                lqn.setContent(Long.parseLong(value.toString()));
            } else if(type == java.sql.Types.FLOAT || type == java.sql.Types.DOUBLE) {
                lqn.setContent(Double.parseDouble(value.toString()));
            } else if(type == java.sql.Types.DECIMAL){
                lqn. setContent(new BigDecimal(value.toString()));
            } else {
                lqn. setContent(new BigDecimal(value.toString()));
	    }
        } else {
            lqn.setContent(value.toString());
        }
        Object v = lqn.getContent();

        unity.jdbc.UnityDriver.debug("Set parameter index: " + index + " Value: " + v + " Class: " + v.getClass().toString() + " Original value: " + value + " SQL Type: "  + type + " Class: " + v.getClass().toString());
    }
    /**
     * Returns the database information for the query as a JSON fragment
     */
    public String getDatabaseInfo() {
	if(this.localQueries != null){
	    StringBuilder buf = new StringBuilder();
	    buf.append("[");

	    for(LocalQuery l : this.localQueries) {
		// A buffer longer than "[" means an entry was already written, so only later entries get
		// the separator.
		if(buf.length() > 1) buf.append(" , ");

		buf.append("{\"database\" : \"");
		// Every value goes through safeMongo before being placed inside quotes.
		buf.append(StringFunc.safeMongo(l.getDatabaseName()));
		buf.append("\", \"url\" : \"");
		buf.append(StringFunc.safeMongo(l.getDatabase().getURL()));
		buf.append("\", \"sql\" : \"");
		buf.append(StringFunc.safeMongo(StringFunc.oneLineSQL(l.getSQLQueryString())));
		buf.append("\"}");
	    }
	    buf.append("]");
	    return buf.toString();
	}

	// Returned when setLocalQueries was never called.
	return "UNKNOWN";
    }

    public boolean usesTable(SourceTable table) { 
	if(subqueries != null) { 
	    for(SubQuery q : subqueries) { 
		if(q.usesTable(table)) return true;
	    }
	}
	return false;
    }
}
