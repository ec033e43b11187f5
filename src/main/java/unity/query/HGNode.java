package unity.query;

import java.io.Serializable;
import java.util.BitSet;

/**
 * This class is a part of the query graph.  The query graph is used to determine
 * an optimal query plan for an incoming query.  The class contains a relation, as
 * well as a list of all relations linked to that relation.
 *
 */

public class HGNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private GQTableRef relation;

    private BitSet nodes;
    private int position;

    private BitSet jnodes;

    /**
     * Creates a new HGNode
     */
    public HGNode(GQTableRef relation, int size){
	this.relation=relation;
	// The size is only an initial capacity, since a BitSet grows as needed.
	nodes=new BitSet(size);
	// Registers itself on the table reference, so each GQTableRef points back to its graph node.
	relation.setHGNode(this);
    }

    /**
     * Sets the number of joins required
     */
    public void setJoinSize(int jsize){
	// jnodes is null until this is called, so addEdge and addJoin must come after it.
	jnodes=new BitSet(jsize);
    }

    /**
     * Sets the position
     */
    public void setPosition(int position){
	this.position=position;
    }

    public int getPosition(){
	return this.position;
    }

    /**
     * Adds an edge
     */
    public void addEdge(int index, int j){
	// index marks the adjacent node and j the join that connects it.
	nodes.set(index);
	jnodes.set(j);
    }
    /**
     * Returns the relation referenced by this HGNode
     */
    public GQTableRef getRelation(){
	return relation;
    }

    /**
     * Returns a BitSet of all adjacent nodes
     */
    public BitSet getNodes(){
	return nodes;
    }

    /**
     * Adds a join.  This is used to ensure that a node does not participate
     * in two joins at the same time.
     */
    public void addJoin(int index){
	jnodes.set(index);
    }

    /**
     * Get all joins for this node
     */
    public BitSet getJoins(){
	return jnodes;
    }
}
