package unity.query;

import java.io.Serializable;
import java.util.ArrayList;

import unity.util.StringFunc;

/**
 * The logical query tree of a query: a tree of LQNodes whose root produces the result.
 */
public class LQTree implements Serializable {

    private static final long serialVersionUID = 1L;

    /** root of the tree */
    private LQNode root;

    public LQTree(LQNode root) {
        this.root = root;
    }

    public LQNode getRoot() {
        return root;
    }

    public void setRoot(LQNode root) {
        this.root = root;
    }

    /**
     * Returns the join nodes of the tree, found by a preorder walk from the root.
     * The list is built on each call, so it reflects the current shape of the tree.
     */
    public ArrayList<LQJoinNode> getJoinList() {
        // The walk is preorder, so a join comes before the joins below it and left subtrees come
        // before right ones.
        ArrayList<LQJoinNode> joins = new ArrayList<LQJoinNode>();
        findJoins(root, joins);
        return joins;
    }

    private static void findJoins(LQNode node, ArrayList<LQJoinNode> joins) {
        // Null roots and null children are skipped, so a tree with gaps can be walked.
        if (node == null) {
            return;
        }
        if (node instanceof LQJoinNode) {
            joins.add((LQJoinNode) node);
        }
        for (int i = 0; i < node.getNumChildren(); i++) {
            findJoins(node.getChild(i), joins);
        }
    }

    /**
     * Prints the tree to standard output.
     */
    public void print() {
        printTree(root, 0);
    }

    /**
     * Prints the subtree below node to standard output, one node per line, indented by depth.
     */
    public static void printTree(LQNode node, int depth) {
        if (node == null) {
            return;
        }
        StringBuilder buf = new StringBuilder();
        // Three spaces are added per level. For example, depth 2 gives 6 spaces.
        buf.append(StringFunc.spaces(depth * 3));
        buf.append(node.toString());
        // Unlike toString(), printing marks HAVING selections.
        if (node instanceof LQSelNode && ((LQSelNode) node).bHavingCondition) {
            buf.append(" (HAVING)");
        }
        System.out.println(buf.toString());
        for (int i = 0; i < node.getNumChildren(); i++) {
            printTree(node.getChild(i), depth + 1);
        }
    }

    /**
     * Makes the parent link of every node below root point at the node that holds it as a
     * child. Rewrites of the tree may leave stale parent links behind, so this is run before
     * the tree is walked upwards.
     */
    public static void validateTree(LQNode root) {
        if (root == null) {
            return;
        }
        for (int i = 0; i < root.getNumChildren(); i++) {
            LQNode child = root.getChild(i);
            if (child != null) {
                // Only the links of non-null children are reset; the parent of the starting node
                // is never changed.
                if (child.getParent() != root) {
                    child.setParent(root);
                }
                // The recursion goes as deep as the tree.
                validateTree(child);
            }
        }
    }

    public String toString() {
        StringBuilder buf = new StringBuilder();
        toString(root, 0, buf);
        return buf.toString();
    }

    private static void toString(LQNode node, int depth, StringBuilder buf) {
        if (node == null) {
            return;
        }
        buf.append(StringFunc.spaces(depth * 3));
        buf.append(node.toString());
        // Every node line ends with a newline, including the last.
        buf.append('\n');
        for (int i = 0; i < node.getNumChildren(); i++) {
            toString(node.getChild(i), depth + 1, buf);
        }
    }
}
