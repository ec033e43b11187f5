package unity.query;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import unity.engine.Relation;
import unity.operators.Operator;
import unity.util.StringFunc;

/**
 * LQNode is a node in the Logical query plan tree. It represents relational
 * algebra operations that need to be performed.
 * 
 */
public abstract class LQNode implements LQTreeConstants, Serializable {
	
	private static final long serialVersionUID = 1L;
	protected int type;
	protected LQNode parent;
	protected ArrayList<LQNode> children;
	protected Object content;
	protected Object reference;
	protected GQDatabaseRef database;
	protected Relation outputRelation;
	protected long memorySize;
	protected Operator op;
	protected boolean isHGRootCandidate;
	protected long rows; //Number of rows output
	protected double cost;
	protected long iobytes;
    
	public LQNode() {
		type = -1;
		parent = null;
		
		outputRelation = null;
		isHGRootCandidate = false;
	}

	/**
	 * Copies only the type, links, content, reference and database. The new node shares its child
	 * nodes with n, and those children still name n's parent-side links, since their parent is not
	 * reset. The operator, output relation, memory size, rows, cost and I/O start at their
	 * defaults.
	 */
	public LQNode(LQNode n) {
		type = n.type;
		if (n.children != null) {
			children = new ArrayList<LQNode>(n.children);
		}
		parent = n.parent;
		content = n.content;
		reference = n.reference;
		
		database = n.database;
	}

	/**
	 * Once operator is built, we associate operator with node
	 */
	public void setOperator(Operator o) {
		this.op = o;
	}

	public Operator getOperator() {
		return this.op;
	}

        /**
	 * clone method, required for copying operators
	 */
	public Object clone() {
		// super.clone copies fields shallowly, so the clone shares the same children list and
		// child nodes as this node. Returns null if cloning fails.
		try {
			// nodes of type 145 are shared rather than copied
			if (getType() == PARAMETER) {
				return this;
			}
			return super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void setMemorySize(long l) {
		memorySize = l;
	}

	public long getMemorySize() {
		// Memory size has a floor of 1,000,000. A value of 0 (the default) or 500,000 returns
		// 1,000,000, while 2,000,000 is returned unchanged.
		if (memorySize < 1000000L) {
			return 1000000L;
		}
		return memorySize;
	}
	
	public void setType(int t) {
		type = t;
	}

	public int getType() {
		return type;
	}
	
	public LQNode getParent() {
		return parent;
	}
	
	 public void setParent(LQNode parent){
		 this.parent = parent;
	 }
	
	public boolean hasChildren() {
		return (getNumChildren() != 0);
	}

	public int getNumChildren() {
		return (children == null) ? 0 : children.size();
	}

	public LQNode getChild(int index) {
		// An out-of-range or negative index returns null instead of throwing.
		return (index < getNumChildren() && index >= 0) ?
				children.get(index) : null;
	}

	public LQNode getChild() {
		// Returns null only when no children list was ever created. A list emptied by removeChild
		// makes get(0) throw.
		if (children != null) {
			return children.get(0);
		}
		return null;
	}

	public ArrayList<LQNode> getChildren() {
		return children;
	}

	public int indexOfChild(LQNode child) {
		return (children == null) ? -1 : children.indexOf(child);
	}

	public boolean containsChild(LQNode child) {
		return (children == null) ? false : children.contains(child);
	}

	/**
	 * Sets the parent of this child to be current node
	 */
	public void addChild(LQNode child) {
		// A null child is stored as a null slot, and only a non-null child gets its parent set.
		if (children == null) {
			children = new ArrayList<LQNode>();
		}
		children.add(child);
		if (child != null) {
			child.setParent(this);
		}
	}

	/**
	 * Leaves the child's parent link untouched, so it may still point at another node.
	 */
	public void addChildNoParent(LQNode child) {
		if (children == null) {
			children = new ArrayList<LQNode>();
		}
		children.add(child);
	}

	public void removeChild(int index) {
		// An index at or past the end is ignored, but a negative index throws. The removed child
		// keeps its parent link.
		if (children != null) {
			if (index < children.size()) {
				children.remove(index);
			}
		}
	}

	public Object getContent() {
		return content;
	}
	
	public void setContent(Object content) {
		this.content = content;
	}

	public Object getReference() {
		return reference;
	}

	public void setReference(Object ref) {
		reference = ref;
	}
	
	public void replaceChild(LQNode oldChild, LQNode newChild) {
		// Does nothing if oldChild is not a child. oldChild keeps its parent link.
		int idx = indexOfChild(oldChild);
		if (idx == -1) {
			return;
		}
		children.set(idx, newChild);
		if (newChild != null) {
			newChild.setParent(this);
		}
	}
	
	/**
	 * Child must be the first child of parent and must itself have at least one child, because
	 * index 0 of both is overwritten. For example, G->P->C->X becomes G->C->P->X.
	 */
	public static void swapParentChild(LQNode parent, LQNode child, LQTree lqt) {
		//connect grandparent to new child
		LQNode grandParent = parent.getParent();
		// The grandparent is relinked first, while parent.getParent() still returns it. The next
		// steps set parent's parent to child.
		if (grandParent != null) {
			int grandParentChildNum = grandParent.indexOfChild(parent);
			grandParent.setChild(grandParentChildNum,child);
		} else {
			// When parent was the root, child becomes a root with no parent.
			child.setParent(null);
		}
		
		LQNode grandChild = child.getChild();
		child.setChild(0,parent);
		parent.setChild(0,grandChild);
		
		if (lqt != null && lqt.getRoot() == parent) {
			lqt.setRoot(child);
		}
	}
	
	public void setChild(int idx, LQNode newChild) {
		// The children list must exist and idx must already be a valid slot, otherwise this
		// throws.
		children.set(idx, newChild);
		if (newChild != null) {
			newChild.setParent(this);
		}
	}

	public ArrayList<Object> getRequiredFields() {
		ArrayList<Object> fields = new ArrayList<Object>();
		ArrayList<Object> childFields = null;

		// Expects a non-null children list. The fields of all children are concatenated in child
		// order, and duplicates are kept.
		for (int i = 0; i < children.size(); i++) {
			childFields = children.get(i).getRequiredFields();
			fields.addAll(childFields);
		}

		return fields;
	}

	
	/**
	 * Guess at number of tuples output by this node
	 **/
	public int numTuples() {
		return 0;
	}

	/**
	 * Guess at size of tuple output by this node
	 **/
	public int tupleSize() {
		return 0;
	}
	
	public Relation getOutputRelation() {
		return outputRelation;
	}
	public void setOutputRelation(Relation r) {
		outputRelation = r;
	}

	
	/**
	 * Generates SQL string for this node based on its information
	 * 
	 * @return - the SQL equivalent of this node
	 */
	public abstract String generateSQL();
	
	/**
	 * generate PIG string for this node based on its information and the info of 
	 * the input relation to this node
	 * @param inputRelation
	 * @return the PIG equivalent of this node
	 */
	public String generatePig(Relation inputRelation) {
        return "PIG OP NOT TRANSLATED";
    }
	
	/**
	 * builds operator tree off of this node and its children
	 * @param childrenOperators operators built for children
	 * @param gq parent global query of this Logical node (and all logical nodes)
	 * @param sq parent subquery that this logical node is in
	 * @return the operator built off this node
	 * @throws SQLException
	 */
	public abstract Operator buildOperator(Operator[] childrenOperators, GlobalQuery gq, SubQuery sq) throws SQLException;
	
	/**
	 * finds all LQExprNodes in the tree
	 * @param node node of tree to search from
	 * @return arraylist of expressions
	 */
	public static ArrayList<LQExprNode> getAllExprNodes(LQNode node){
		// Grouping and projection nodes contribute their own expression lists and are not
		// descended into. Type 100 expressions are collected as leaves, type 103 follows only its
		// first child, and every other node searches all children. A null node gives an empty
		// list.
		ArrayList<LQExprNode> exprNodes = new ArrayList<LQExprNode>();
		if (node != null) {
			if (node instanceof LQGroupByNode) {
				//need to take care of both result expressions and functions
				LQGroupByNode gn = (LQGroupByNode)node; 
				exprNodes.addAll(gn.getExpressions());
				exprNodes.addAll(gn.getFunctionList());
			} else if (node instanceof LQProjNode) {
				LQProjNode pn = (LQProjNode)node; 
				exprNodes.addAll(pn.getExpressions());
			} else if (node instanceof LQExprNode && node.type == IDENTIFIER) {
				exprNodes.add((LQExprNode) node);
			} else if (node instanceof LQExprNode && node.type == AS_IDENTIFIER) {
				exprNodes.addAll(getAllExprNodes(node.getChild(0)));
			} else {
				for (int i = 0; i < node.getNumChildren(); i++) {
					exprNodes.addAll(getAllExprNodes(node.getChild(i)));
				}
			}
		}
		return exprNodes;
	}
	
	/**
	 * Note that this is a candidate for what we want at the top level of the 
	 * horizontal graph. Note that it might be discarded if other choice is better.
	 */
	public void setHGRootCandidate() {
		isHGRootCandidate = true;
	}

	 public String toString() {
	    	if (database != null) {
	    		StringBuffer buf = new StringBuffer(100);
	    		buf.append(" (source: ");
	    		buf.append(database.getName());
	    		buf.append(')');
	    		return buf.toString();
	    	} else {
	    		return "";
	    	}
	 }
	 
	/**
	 * Look for occurrence of a LQ node 
	 * in the tree. Note no matching subtree
	 * is required.
	 * 
	 * @param parent root node on which to 
	 * search for a LQ node
	 * @param node node to match
	 * @return true iff node appears in tree
	 */
	public static boolean isDescendant(LQNode parent, LQNode node) {
		// Matches by identity, and a node counts as its own descendant. Searching for null matches
		// any null child slot.
		if (parent == node) {
			return true;
		}

		if (parent == null) {
			return false;
		}

		for (int i = 0; i < parent.getNumChildren(); i++) {
			if (isDescendant(parent.getChild(i), node)) {
				return true;
			}
		}

		return false;
	}

	public GQDatabaseRef getDatabase() {
		return database;
	}

	public void setDatabase(GQDatabaseRef database) {
		this.database = database;
	}

	/**
	 * Realigns and sets database references by traversing a tree setting all nodes through an individual
	 * case statement as to which database they are located on. Any nodes that combine fields
	 * from two sources (joins, subqueries, etc) must call this directly, and then realign 
	 * those references by calling this on its child nodes. 
	 * @param parentDB The database that it THINKS its supposed to be at. This comes from the parent node (or VWrapper for toplevel nodes)
	 */
	public GQDatabaseRef setDatabase(GQDatabaseRef parentDB, boolean localExecution) {		
		//don't assume that parent node is on correct database. Need to get first layer
		//of database references for all children and set accordingly. Also have to 
		//make sure that this does not show up as inconsistent at this level of the VG 
        HashSet<GQDatabaseRef> refs = getChildDatabaseReferences(parentDB, localExecution);
        // The database is set from the children before getDatabaseRefs runs, because overrides
        // such as LQOrderByNode read this.database inside it.
        setDatabaseByRefs(refs);
		
		//now add full list of references, and see if it is different than what
		//was seen in the child nodes' subtree
        HashSet<GQDatabaseRef>  refs2 = getDatabaseRefs(parentDB, localExecution);

		// Merges by database identity rather than by ref object, and skips null refs. For example,
		// children on A and node refs {A', B}, where A' has the same database as A, give {A, B}.
		// Size 2 then selects PELVELIN_DBREF.
		Iterator<GQDatabaseRef> it = refs2.iterator();
		while (it.hasNext()) {
			GQDatabaseRef gqref = it.next();
			if (gqref == null) continue;
			//check to see if its db is in refs already
			Iterator<GQDatabaseRef> it2 = refs.iterator();
			boolean found = false;
			while (it2.hasNext()) {
				if (it2.next().getDatabase() == gqref.getDatabase()) {
					found = true;
					break;
				}
			}
			if (!found) {
				refs.add(gqref);
			}
		}
		setDatabaseByRefs(refs);
		return this.database;
	}
	
	private void setDatabaseByRefs(HashSet<GQDatabaseRef> refs) {
		// For example, {A} sets A and {A, B} sets PELVELIN_DBREF.
		if (refs.size() > 1) {
			this.database = GQDatabaseRef.PELVELIN_DBREF; //some sort of multidatabase join, use PELVELIN
		} else 	if (refs.size() == 1) {
			this.database = refs.iterator().next();
		} //zero case leaves the database unchanged

	}

	/**
	 * Returns the unique number of database references grabbed from this node AND ITS CHILDREN for each subexpression
	 * if more than one is returned, then the expression should be undertaken only by PelveLin
	 * @return The set of all databases in this expression
	 */
	public HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef parentDB) {
		return getDatabaseRefs(parentDB, false);
	}
	
	/**
	 * Returns the unique number of database references grabbed from this node AND ITS CHILDREN for each subexpression
	 * if more than one is returned, then the expression should be undertaken only by PelveLin.
	 * The default implementation returns an empty set.
	 * @return The set of all databases in this expression
	 */
	protected HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef parentDB, boolean localExecution) {
		// An empty result leaves the database chosen from the children in place.
		return new HashSet<GQDatabaseRef>(1);
	}
	
	/**
	 * Returns the unique number of database references grabbed from this node's children,
	 * setting the database of each child along the way.
	 * @return The set of all databases in the children of this expression
	 */
	protected HashSet<GQDatabaseRef> getChildDatabaseReferences(GQDatabaseRef parentDB, boolean localExecution) {
		// Each child's setDatabase is called here, so the whole subtree below is reassigned
		// recursively. A null child slot would throw.
		HashSet<GQDatabaseRef> refs = new HashSet<GQDatabaseRef>(5);
		
		for (int i=0; i < this.getNumChildren(); i++) {
			GQDatabaseRef dbref = this.getChild(i).setDatabase(parentDB, localExecution);
			if (dbref != null) {
				//check to see if dbref's database is already in table
				//must measure by database, since node will be different
				Iterator<GQDatabaseRef> it = refs.iterator();
				boolean found = false;
				while (it.hasNext()) {
					// Two refs to the same database count once, so the result holds at most one
					// ref per database.
					if (it.next().getDatabase() == dbref.getDatabase()) {
						found = true;
						break;
					}
				}
				if (!found) {
					refs.add(dbref);
				}
			}				
		}
		return refs;
	}
	
	/**
	 * Does the tree from this node as root contain a node of the given type
	 * @param nodetype node type to search for
	 * @return true if found, false otherwise.
	 */
	public boolean contains(int nodetype) {
		// Checks this node first, then searches children depth-first.
		if (getType() == nodetype) {
			return true;
		}		
		
		if (getChildren() != null) {
			for (LQNode n: getChildren()) {
				if (n.contains(nodetype)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Find and return node in the tree
	 * @param nodetype type of node to search for
	 * @return Node found or NULL if not found
	 */
	public LQNode findNodeType(int nodetype) {
		// Preorder search that returns the first match in left-to-right child order.
		if (getType() == nodetype) {
			return this;
		}
		
		if (getChildren() != null) {
			for (LQNode n: getChildren()) {
				LQNode n1 = n.findNodeType(nodetype);
				if (n1 != null) {
					return n1;
				}
			}
		}
		return null;
	}
	
	public String containsEqualAttr(String attrName) {
		// A subtree rooted at type 110 is never searched.
		if (getType() == OR) {
			return null;
		}
		
		if (getType() == COMPARISON_OP) { 
			// A type 114 node needs non-null content and two children. When one side is a type 100
			// field with the given name, the other side's text is returned with quotes removed.
			if (getContent().equals("=")) {
				LQNode child1 = getChild(0);
				LQNode child2 = getChild(1);
				if (child1.getType() == IDENTIFIER && ((GQFieldRef)child1.getContent()).getName().equals(attrName)) {
					return StringFunc.removeQuotes(child2.getContent().toString());
				} else if (child2.getType() == IDENTIFIER && ((GQFieldRef)child2.getContent()).getName().equals(attrName)) {
					return StringFunc.removeQuotes(child1.getContent().toString());
				}
			}
		}
		
		//otherwise, keep searching
		if (getChildren() != null) {
			for (LQNode n: getChildren()) {
				String val = n.containsEqualAttr(attrName);
				if (val != null) {
					return val;
				}
			}
		}
		return null;
	}
	
	
	
	public long getRows() {
		return rows;
	}
	public void setRows(long rows) {
		this.rows = rows;
	}
	public double getCost() {
		return cost;
	}
	public void setCost(double cost) {
		this.cost = cost;
	}
	public abstract void computeCost();
	public void calculateCosts() {
		// Children are costed first because computeCost reads their rows.
		for (int i=0; i < getNumChildren(); i++) {
			getChild(i).calculateCosts();
		}
		computeCost();
	}
	public long getIO() {
		return iobytes;
	}
	public void setIO(long bytes) {
		this.iobytes = bytes;
	}
}
