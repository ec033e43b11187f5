package unity.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;

/**
 * A hyper-edge of the query hypergraph. It joins a set of relations (the left side)
 * with another set of relations (the right side), for complex join conditions that
 * reference more than one table on a side. The position is the index of the join in
 * the join list of the hypergraph.
 * <p>A side is connected when its relations are linked through simple edges; while it
 * is not, the left (right) sets hold the groups of relations of that side that are
 * connected among themselves.
 */
public class HGHyperEdge implements Serializable {

    private static final long serialVersionUID = 1L;

    private BitSet leftRelations;
    private BitSet rightRelations;
    private int position;

    private boolean leftConnected;
    private boolean rightConnected;

    private ArrayList<BitSet> leftSets;
    private ArrayList<BitSet> rightSets;

    /**
     * Creates a new hyper-edge
     * @param left the relations on the left side
     * @param right the relations on the right side
     * @param position the index of the join of this edge
     */
    public HGHyperEdge(BitSet left, BitSet right, int position) {
        // The sets are stored as given, not copied, so later changes by the caller show through
        // this edge.
        leftRelations = left;
        rightRelations = right;
        this.position = position;
        // Both sides start unconnected. The setters only ever set true, and nothing clears a flag
        // again.
        leftConnected = false;
        rightConnected = false;
        leftSets = new ArrayList<BitSet>();
        rightSets = new ArrayList<BitSet>();
    }

    public BitSet getLeftRelations() {
        return leftRelations;
    }

    public BitSet getRightRelations() {
        return rightRelations;
    }

    public int getPosition() {
        return position;
    }

    public boolean isLeftConnected() {
        return leftConnected;
    }

    public boolean isRightConnected() {
        return rightConnected;
    }

    /**
     * An edge is connected when both of its sides are connected
     */
    public boolean isConnected() {
        // One connected side is not enough; an edge with only its left side linked still reports
        // false.
        return leftConnected && rightConnected;
    }

    public void setLeftConnected() {
        leftConnected = true;
    }

    public void setRightConnected() {
        rightConnected = true;
    }

    /**
     * Adds a group of connected relations of the left side
     */
    public void addLeftSet(BitSet set) {
        leftSets.add(set);
    }

    /**
     * Adds a group of connected relations of the right side
     */
    public void addRightSet(BitSet set) {
        rightSets.add(set);
    }

    /**
     * Returns the live list of the groups of the left side
     */
    public ArrayList<BitSet> getLeftSets() {
        return leftSets;
    }

    /**
     * Returns the live list of the groups of the right side
     */
    public ArrayList<BitSet> getRightSets() {
        return rightSets;
    }

    public String toString() {
        // Prints the BitSet form, for example "HYPEREDGE 3: {0, 1} - {2}".
        return "HYPEREDGE " + position + ": " + leftRelations + " - " + rightRelations;
    }
}
