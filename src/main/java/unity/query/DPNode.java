package unity.query;

import java.util.BitSet;

/**
 * An entry of the dynamic programming table used for join ordering. It holds the best
 * plan found for a set of relations and the joins that are still open for that plan,
 * i.e. the joins with exactly one end inside the set.
 */
public class DPNode {

    /** the root of the best plan for the set of relations */
    private LQNode root;

    /** the joins that still connect this plan to other relations */
    private BitSet joins;

    /**
     * Creates the plan of a single relation: the plan is the subtree of the table (its LQ
     * node with the projections and selections above it, up to the first join or product)
     * and the open joins are those of the hypergraph node.
     */
    public DPNode(HGNode node) {
        root = node.getRelation().getNode();
        // Climbs through the single-child nodes (projections, selections) and stops below the
        // first parent with several children, or at the tree root.
        while (root.getParent() != null && root.getParent().getNumChildren() == 1) {
            root = root.getParent();
        }
        BitSet nodeJoins = node.getJoins();
        // A copy, so the plan's open joins can change without touching the hypergraph node's set.
        if (nodeJoins != null) {
            joins = (BitSet) nodeJoins.clone();
        } else {
            joins = new BitSet();
        }
    }

    /**
     * Creates a plan rooted at the given node with no open joins yet.
     * @param root the root of the plan
     * @param numJoins the number of joins in the hypergraph
     */
    public DPNode(LQNode root, int numJoins) {
        this.root = root;
        // numJoins only presizes the set; a BitSet grows as bits are set.
        joins = new BitSet(numJoins);
    }

    public LQNode getRoot() {
        return root;
    }

    public void setRoot(LQNode root) {
        this.root = root;
    }

    public BitSet getJoins() {
        return joins;
    }

    public void setJoins(BitSet joins) {
        this.joins = joins;
    }
}
