package unity.parser;

import unity.query.GQFieldRef;

/**
 * A node of the parse tree that the uql parser builds. The id is one of the uqlTreeConstants
 * node ids. The value holds the node's text (an identifier, a literal, an operator), the modifier
 * a keyword option such as DISTINCT or ALL; uql.jjt describes what each node holds.
 */
public class SimpleNode implements Node {
    protected Node parent;
    protected Node[] children;
    protected int id;

    /** text of the node: identifier, literal or operator as the grammar sets it */
    protected Object value;

    /** keyword option of the node (DISTINCT, ALL, NATURAL, ...), null when absent */
    protected String modifier;

    /** field reference of a parameter node, set when the parameter is registered */
    protected GQFieldRef reference;

    public SimpleNode(int i) {
        id = i;
    }

    public SimpleNode(uql p, int i) {
        // The parser argument is not kept; the node records only its id.
        this(i);
    }

    public void jjtOpen() {
    }

    public void jjtClose() {
    }

    public void jjtSetParent(Node n) {
        parent = n;
    }

    public Node jjtGetParent() {
        return parent;
    }

    /**
     * Children may arrive in any order; the array grows to exactly i + 1, so any skipped slots
     * stay null until filled.
     */
    public void jjtAddChild(Node n, int i) {
        if (children == null) {
            children = new Node[i + 1];
        } else if (i >= children.length) {
            Node c[] = new Node[i + 1];
            System.arraycopy(children, 0, c, 0, children.length);
            children = c;
        }
        children[i] = n;
    }

    public Node jjtGetChild(int i) {
        return children[i];
    }

    public int jjtGetNumChildren() {
        // This counts slots rather than filled children, so a gap left by out-of-order adds is
        // still counted.
        return (children == null) ? 0 : children.length;
    }

    /**
     * Returns the node id, one of the uqlTreeConstants JJT values.
     */
    public int getId() {
        return id;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    public String getModifier() {
        return modifier;
    }

    /**
     * Links a parameter node to the field reference that carries its value.
     */
    public void setReference(GQFieldRef reference) {
        this.reference = reference;
    }

    public GQFieldRef getReference() {
        return reference;
    }

    public String toString() {
        // The id indexes jjtNodeName directly, so an id outside that table throws here.
        return uqlTreeConstants.jjtNodeName[id];
    }
}
