package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;

import unity.engine.Relation;
import unity.mapping.DatabaseMapping;
import unity.operators.DistributedJoin;
import unity.operators.DistributedJoinHDFS;
import unity.operators.DistributedJoinSQL;
import unity.operators.DynamicHashJoin;
import unity.operators.NestedLoopJoin;
import unity.operators.Operator;
import unity.operators.ResultSetScan;
import unity.predicates.JoinPredicate;

/**
 * Logical query plan node for a join. Holds the join condition and the
 * information used to compute costs of possible query plans.
 */


public class LQJoinNode extends LQNode {
	
	private static final long serialVersionUID = 1L;
	
	protected LQCondNode conditionRoot;
	protected int numTuples;
	protected int tupleSize;
	
	/**
	 * Controls how often the join costs are weighted by tuple size. The field is static, so a
	 * change applies to every join node.
	 */
	protected static double penaltyFactor = 1.0;
	
	/** dynamic hash: 301, distributed: 302, early hash: 303, early hash not buffered: 304, nested loop: 305, distributed SQL: 306 */
	protected int joinType;
	
	/** used by distributed joins */
	protected boolean swapChildren = false;
	
	/** denotes if this join should not be performed as a distributed join */
	protected boolean noDistributedJoin  = false;
	
	protected int oneSideRelation;
	
	/** fields from both sides to be used with distributed join */
	protected ArrayList<GQFieldRef> leftFields, rightFields;
	
	/** right or full outer join? */
	protected boolean isRightOuterJoin;
	
	/** left or full outer join? */
	protected boolean isLeftOuterJoin;
	
	/** TES and required tables for dependencies */
	protected BitSet tes, requiredTables;
	
	/** used to generate additional joins for flattened calculations */
	protected ArrayList<LQJoinNode> splitJoins;

	/** tables referenced by the join */	
	protected BitSet leftTables, rightTables;
	
	/** left side table set and right side table set of the set of conditions*/
	protected BitSet lCondTables,rCondTables;
	
	/** is this join node a non equi join*/
	protected boolean isComplexJoin;

	/** If the join node is a complex one, here is the corresponding selection node after plan split*/
	protected LQSelNode selNode;

	/** Tables below this join node*/
	protected BitSet belowTables;
	
	/** conflict with other operators */
	protected boolean mayConflict;

	/**
	 * Extra condition that is ANDed onto the join condition in the generated SQL. It is evaluated
	 * as a filter predicate on the built join.
	 */
	protected LQCondNode filterCondition;
	
	/**
     * Create a new LQJoinNode object.
     *
     */
	
	public LQJoinNode(){
		super();
		// New nodes are dynamic hash joins (301) until setJoinType chooses another strategy.
		type = JOIN;
		joinType = DYNAMICHASHJOIN;
		isComplexJoin = false;
		mayConflict = false;
	}
	
	/** update the left fields of the LQ node when exchanging two children
	* @param fields the new left fields
	*/
	public void setLeftFields(ArrayList<GQFieldRef> fields) {
		leftFields = fields;
	}

	/** update the right fields of the LQ node when exchanging two children
	* @param fields the new right fields
	*/
	public void setRightFields(ArrayList<GQFieldRef> fields) {
		rightFields = fields;
	}	
	
	/** get the left fields of the LQ node
	* @return leftFields the current left fields
	*/
	public ArrayList<GQFieldRef> getLeftFields() {
		return leftFields;
	}

	/** get the right fields of the LQ node
	* @return rightFields the current right fields
	*/
	public ArrayList<GQFieldRef> getRightFields() {
		return rightFields;
	}	
	
	/** set how handle the join
	* @param noDistributed 
	*/
	public void setNoDistributedJoin(boolean noDistributed) {
		noDistributedJoin = noDistributed;
	}	
	
	/** get if this join can be performed as a distributed join
	* @return noDistributed true if it was decided that the join should not be
	*         performed as distributed join 
	*/
	public boolean getNoDistributedJoin() {
		return noDistributedJoin;
	}	
	
	/** Set children swap to true*/
	public void setSwap(){
		swapChildren = true;
	}

	/**
	 * Set join type.
	 * @param jtype the join type
     */
	public void setJoinType(int jtype){
		joinType = jtype;
	}
    /**
     * Set the root of the condition expression tree.
     * @param cond The root of the expression.
     */
    public void setCondition(LQCondNode cond) {
		conditionRoot = cond;
    }

	public void setFilterCondition(LQCondNode cond) {
		filterCondition = cond;
	}

	public LQCondNode getFilterCondition() {
		return filterCondition;
	}

    /**
     * getCondition -- get the expression tree.
     *
     */
    public LQCondNode getCondition() {
	    return conditionRoot;
    }
    
	public String generateSQL() {
		// Requires a non-null condition. Without one, this throws NullPointerException.
		String st = conditionRoot.generateSQL();
		if (filterCondition != null) {
			st = st + " AND " + filterCondition.generateSQL();
		}
		return st;
	}
    
	/**
	 * Returns the JOIN keyword for the outer join settings of this node.
	 */
	public String generateJoinSQL() {	  
		String joinType="";
	  
		if ( isLeftOuterJoin && isRightOuterJoin)  joinType = " FULL OUTER JOIN ";
    	else if ( isLeftOuterJoin)				   joinType = " LEFT OUTER JOIN ";    
    	else if (isRightOuterJoin)				   joinType =  " RIGHT OUTER JOIN ";
	    else								   joinType =  " JOIN ";
	  
		return joinType;
	}
    
    public boolean isComplex(){
	    LQCondNode cn = this.conditionRoot;
	    // This is computed from the condition tree on each call. It is independent of the
	    // isComplexJoin flag set by setComplex.
	    return cn.hasExpression();
    }
    
    /**
     *
     * Builds an operator using two other operators.
     * @param childrenOperators The children of the node.
     * @return The actual operator.
     */
    
    public Operator buildOperator(Operator[] childrenOperators, GlobalQuery gq, SubQuery sq) throws SQLException{
	    //set the output relation
	    outputRelation = new Relation(children.get(0).getOutputRelation());
	    outputRelation.mergeRelation(children.get(1).getOutputRelation());
	    JoinPredicate predicate = null;
	    
	    //child 0 is the left, child 1 is the right
	    //build the join conditions
	    if (this.conditionRoot!=null) {
		    // A null result means the condition cannot be split into join keys.
		    predicate = this.conditionRoot.buildJoinPredicate(childrenOperators, this, gq, sq);
		    //no join predicate could be built: evaluate the condition with a nested loop join
		    if (predicate == null) {
		    	predicate = new JoinPredicate(conditionRoot.buildSelectionPredicate(outputRelation, gq, sq, null));
		    	// Overwrites the planned strategy on this node, so the branches below always build
		    	// a nested loop join for this condition.
		    	joinType = NESTEDLOOPJOIN;
		    }
		    if(filterCondition != null){
			    // The filter is attached to whichever predicate was built above.
			    predicate.setFilterPredicate(filterCondition.buildSelectionPredicate(outputRelation, gq, sq, null));
		    }
	    }
	    else {
		    // With no condition, the empty predicate yields the cross product, filtered by the
		    // filter condition if there is one. This matches the estimate in numTuples.
		    predicate = new JoinPredicate(filterCondition == null ? null : filterCondition.buildSelectionPredicate(outputRelation, gq, sq, null));
	    }
 
	    if(joinType == DYNAMICHASHJOIN) {
		DynamicHashJoin dhj = new DynamicHashJoin(childrenOperators, predicate, 
							  getMemorySize(),
							  isLeftOuterJoin, 
							  isRightOuterJoin,
							  this);
		
		setOperator(dhj);
		return dhj;
	    }
	    if(joinType == DISTRIBUTEDJOIN || joinType == DISTRIBUTEDJOIN_PUSHDOWNDATA) {

		    ResultSetScan rsop;
		    if (swapChildren) {
			    // The child picked here must be a ResultSetScan, or the cast throws
			    // ClassCastException. swapChildren decides which side it is taken from.
			    rsop = (ResultSetScan)childrenOperators[0];
		    }
		    else {
			    rsop = (ResultSetScan)childrenOperators[1];
		    }
		    Operator dhj = null;
		    
		    if (joinType == DISTRIBUTEDJOIN_PUSHDOWNDATA && rsop.getQuery().getDatabase().getDatabaseProductName().contains("Pig")) {
				// This returns before setDelayedExecution, so the Pig-backed scan is not marked as
				// delayed.
				dhj = new DistributedJoinHDFS(childrenOperators, predicate, swapChildren, gq);
			setOperator(dhj);
			return dhj;
		}	
		    
	        // The scan is marked for delayed execution before the distributed operator is created
	        // over it.
	        rsop.setDelayedExecution(true);
		    if (joinType == DISTRIBUTEDJOIN_PUSHDOWNDATA) {
			    dhj = new DistributedJoinSQL(childrenOperators, predicate, swapChildren, gq, this.database);	
		   }
		    else{
			    dhj = new DistributedJoin(childrenOperators, predicate, swapChildren, gq);
		    }
		    setOperator(dhj);
		    return dhj;
	    }
	    else if (joinType == NESTEDLOOPJOIN) {
		    // Buffer capacity in tuples for the nested loop join: 50000 + 1 = 50001.
		    int bufferSizeTuples = 50000 + 1;
		    
		    NestedLoopJoin nlj = new NestedLoopJoin(childrenOperators, predicate, bufferSizeTuples, this);
		    // Unlike the other branches, this one sets the output relation on the operator
		    // directly and does not record it with setOperator.
		    nlj.setOutputRelation(outputRelation);
		    return nlj;
	    }		
	    // Types 303, 304 and any unknown value build no operator and return null.
	    return null;
    }
  
	public String toString(){
	    String joinString = "";
	    // Type 306 and unknown types get an empty label.
	    if (joinType==DYNAMICHASHJOIN) {
		    joinString = "Dynamic Hash";
	    }
	    else if (joinType==DISTRIBUTEDJOIN ) {
		    joinString = "Distributed";
	    }
	    else if (joinType==EARLYHASHJOIN ) {
		    joinString = "Early Hash";
	    }
	    else if (joinType==EARLYHASHJOIN_NOBUFFER ) {
		    joinString = "Early Hash (not buffered)";
	    }
	    else if (joinType==NESTEDLOOPJOIN ) {
		    joinString = "Nested Loop Join";
	    }
	    
	    String conditionString = "";
	    if (this.conditionRoot != null) {
			conditionString = conditionRoot.generateSQL();
		}
	    if (filterCondition != null) {
			    conditionString = conditionString + " AND " + filterCondition.generateSQL();
	    }

	    
	    String outerType = "";
	    if (this.isRightOuterJoin && this.isLeftOuterJoin) {
		    outerType = "FULL OUTER";
	    }
	    else if (this.isRightOuterJoin) {
		    outerType = "RIGHT OUTER";
	    }
	    else if (this.isLeftOuterJoin) {
		    outerType = "LEFT OUTER";
	    }

	   return outerType + " JOIN:    " + conditionString + " type: " + joinString + super.toString();
    }
    
    public ArrayList<Object> getRequiredFields(){
	    return conditionRoot.getRequiredFields();
    }
   
    public double getCost(){
	    return this.cost;
    }
  
    public void computeCost(){
	    int ltuples = children.get(0).numTuples();
	    int rtuples = children.get(1).numTuples();
	    int ltuplesSize = children.get(0).tupleSize();
	    int rtuplesSize = children.get(1).tupleSize();
	    tupleSize = ltuplesSize+rtuplesSize;
	    numTuples = numTuples();

	    // Each left tuple costs 5 to build into the hash table, against 1 per right tuple probed.
	    int buildTupleCost = 5;
	    
	    if (penaltyFactor == 1.0) {
		    // Example: 1000 left and 2000 right rows give 1000*5 + 2000 = 7000, before child costs
		    // are added. The products are int arithmetic and wrap for very large counts.
		    cost = ltuples*buildTupleCost + rtuples;  
	    }
	    else {
		    // Example: factor 2.0, 1000 left rows of size 10 and 2000 right rows of size 20 give
		    // 2*(50000 + 40000) = 180000.
		    cost = penaltyFactor * (ltuples*buildTupleCost*ltuplesSize + rtuples*rtuplesSize);
	    }
	    
	    //number of rows returned
	    rows = numTuples;
	   
	    //add the cost of children to the join cost
	    cost += getChild(0).getCost() + getChild(1).getCost();
    }
    
    public int getNumTuples(){
	    return this.numTuples;
    }
    public int getTupleSize(){
	    return this.tupleSize;
    }
    public int numTuples(){
	    int ltuples = children.get(0).numTuples();
	    int rtuples = children.get(1).numTuples();
	    
	    if (conditionRoot == null) {
	    	// Estimates: with 100 and 40 rows, no condition gives 4000, full outer 140, left 100,
	    	// right 40 and inner the larger side, 100.
	    	return ltuples*rtuples;
	    }
	    if ( isLeftOuterJoin && isRightOuterJoin) {
      		return ltuples + rtuples;
	    }
	    else if ( isLeftOuterJoin) {
	    	return ltuples;
	    }
	    else if ( isRightOuterJoin) {
	    	return rtuples;
	    }	
	    else {
	    	return ltuples > rtuples ? ltuples : rtuples;
	    }
    }
    public int tupleSize(){
	    return children.get(0).tupleSize() + children.get(1).tupleSize();
    }
    
    public boolean isOuterJoin() {
    	return this.isRightOuterJoin || this.isLeftOuterJoin;
    }
    
    public boolean isRightOuterJoin() {
    	return isRightOuterJoin;
    }
    
    public void setRightOuterJoin(boolean isRightOuterJoin){
    	this.isRightOuterJoin =  isRightOuterJoin;
    }
    
    public boolean isLeftOuterJoin() {
    	return isLeftOuterJoin;
    }   
    
    public void setLeftOuterJoin(boolean isLeftOuterJoin) {
    	this.isLeftOuterJoin = isLeftOuterJoin;
    }
    
    
    public BitSet getTES(){
    	return tes;
    }
    
    public BitSet getRequiredTables(){
    	return requiredTables;
    }
    
    public void setLRTablesTES( BitSet left, BitSet right){
    	lCondTables = left;
    	rCondTables = right;
    	// Copies are taken so that ORing in the right side leaves the caller's left set unchanged.
    	// requiredTables stays fixed when addTES later widens tes.
    	tes = (BitSet)left.clone();
    	tes.or(right);
    	requiredTables = (BitSet)tes.clone();
    }
    
    public void setReqTablesTES( BitSet tes){
    	// The given set is stored without copying. A later addTES therefore also changes the
    	// caller's BitSet.
    	this.tes = tes;
    	requiredTables = (BitSet)tes.clone();
    }    
    
    public void addTES( BitSet tes) {
    	// Mutates tes in place. It must have been set by setLRTablesTES or setReqTablesTES first.
    	this.tes.or( tes);
    }    
    
    public ArrayList<LQJoinNode> getSplitJoins() {
    	return splitJoins;
    }
    
    public void setSplitJoins( ArrayList<LQJoinNode> splitJoins) {
    	this.splitJoins = splitJoins;
    }
    
    public BitSet getLeftTables() {
    	return leftTables;
    }
    
    public BitSet getRightTables(){
    	return rightTables;
    }
    
    public void setLeftTables(BitSet left) {
    	leftTables = left;
    }
    
    public void setRightTables(BitSet right){
    	rightTables = right;
    }
    
    public void setComplex(){
	    isComplexJoin = true;
    }
    
    public LQSelNode getSelNode(){
	    return selNode;
    }
    
    public void setSelNode(LQSelNode sel){
	    selNode = sel;
    }
    
    public BitSet getLCondTables(){
	    return lCondTables;
    }
    
    public BitSet getRCondTables(){
	    return rCondTables;
    }
    
    public void setMayConflict(boolean conflict) {
    	mayConflict = conflict;
    }
    
    public BitSet getBelowTables(){
    	// Computed once and cached. Later changes to leftTables or rightTables are not reflected,
    	// and both must be non-null on the first call.
    	if( belowTables == null) {
    		belowTables = (BitSet)leftTables.clone();
    		belowTables.or( rightTables);
    	}
    	return belowTables;
    }
    
    /**
     * Clones itself.
     */
    public LQJoinNode clone() {
    	LQJoinNode jn = new LQJoinNode();
    	// This is a shallow copy. The clone gets its own children list holding the same child
    	// nodes, and all referenced objects are shared.
    	if( children != null)
    		jn.children = (ArrayList<LQNode>)children.clone();
    	else {
        	jn.children = new ArrayList<LQNode>();
        	// Two null slots keep child indexes 0 and 1 valid for later assignment.
        	for (int i=0; i<2; ++i) {
        		jn.children.add( null);
        	}
    	}
	    jn.conditionRoot = conditionRoot;
	    jn.filterCondition = filterCondition;
	    jn.content = this.content;
	    jn.cost = this.cost;
	    jn.isLeftOuterJoin = this.isLeftOuterJoin;
	    jn.isRightOuterJoin = this.isRightOuterJoin;
	    jn.joinType = this.joinType;
	    jn.leftFields = this.leftFields;
	    jn.memorySize = this.memorySize;
	    jn.noDistributedJoin = this.noDistributedJoin;
	    jn.numTuples = this.numTuples;
	    jn.oneSideRelation = this.oneSideRelation;
	    jn.op = this.op;
	    jn.outputRelation = this.outputRelation;
	    jn.parent = this.parent;
	    jn.reference = this.reference;
	    jn.rightFields = this.rightFields;
	    jn.swapChildren = this.swapChildren;
	    jn.tupleSize = this.tupleSize;
	    jn.type = this.type;
	    jn.isComplexJoin = this.isComplexJoin;
	    jn.leftTables = this.leftTables;
	    jn.rightTables = this.rightTables;
	    // tes, requiredTables, lCondTables, rCondTables, splitJoins, selNode, belowTables,
	    // filter-independent flags like mayConflict, and database are not copied and keep their
	    // defaults.
	    return jn;
    }
    
    
    /**
     * Checks if join is supported by the node's database.
     * If not, the join is assigned to PelveLin.
     * @param parentDB the parent's database reference
     * @param localExecution
     * @return The set of database refs that will be used
     */
    public HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef parentDB, boolean localExecution) {
	HashSet<GQDatabaseRef> refs = new HashSet<GQDatabaseRef>(2);
	
	// An empty set means the join stays with the node's current database. An unsupported join is
	// reassigned to PelveLin and that ref is returned.
	if (!joinSupported()){
	    database = GQDatabaseRef.PELVELIN_DBREF;
	    refs.add(database);
	    return refs;
	}
	
	return refs;
    }
    
    /**
     * Check if the join is supported by the node's database.
     * @return true -- the join is supported by the database.
     */
    private boolean joinSupported() {
	if (isComplexJoin) {
	    // A non-equi join needs both this capability and the matching join-kind capability below.
	    if (DatabaseMapping.isSupported("#NONEQUIJOIN#",database,null)!=1) {
		return false;
	    }
	}
	String numAttr = "-1#";
	numAttr = "-N#";
	    // The key combines the join kind with the suffix, for example "#LEFTOUTERJOIN-N#". Only a
	    // mapping result of exactly 1 counts as supported.
	    if(isLeftOuterJoin && isRightOuterJoin) {
		return DatabaseMapping.isSupported("#FULLOUTERJOIN"+numAttr,database,null)==1;
	    }
	    else if (isLeftOuterJoin) {
		return DatabaseMapping.isSupported("#LEFTOUTERJOIN"+numAttr,database,null)==1;
	    }
	    else if (isRightOuterJoin) {
		return DatabaseMapping.isSupported("#RIGHTOUTERJOIN"+numAttr,database,null)==1;
	    }
	    else {
		return DatabaseMapping.isSupported("#EQUIJOIN"+numAttr,database,null)==1;
	    }
    }
    
}
