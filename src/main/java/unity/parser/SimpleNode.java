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
    protected uql parser;

    /** text of the node: identifier, literal or operator as the grammar sets it */
    protected Object value;

    /** keyword option of the node (DISTINCT, ALL, NATURAL, ...), null when absent */
    protected String modifier;

    /** field reference of a parameter node, set when the parameter is registered */
    protected GQFieldRef reference;

    /** first and last tokens of the node's text */
    protected Token firstToken;
    protected Token lastToken;

    public SimpleNode(int i) {
        id = i;
    }

    public SimpleNode(uql p, int i) {
        this(i);
        parser = p;
    }

    public void jjtOpen() {
    }

    /**
     * A node made from nodes parsed before it (an operator node that takes its left operand)
     * starts its text at its first child.
     */
    public void jjtClose() {
        if (children != null && children.length > 0 && children[0] instanceof SimpleNode) {
            Token t = ((SimpleNode) children[0]).firstToken;
            if (t != null && (firstToken == null || t.beginLine < firstToken.beginLine
                    || (t.beginLine == firstToken.beginLine && t.beginColumn < firstToken.beginColumn))) {
                firstToken = t;
            }
        }
    }

    public void jjtSetParent(Node n) {
        parent = n;
    }

    public Node jjtGetParent() {
        return parent;
    }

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

    public Token jjtGetFirstToken() {
        return firstToken;
    }

    public void jjtSetFirstToken(Token token) {
        this.firstToken = token;
    }

    public Token jjtGetLastToken() {
        return lastToken;
    }

    public void jjtSetLastToken(Token token) {
        this.lastToken = token;
    }

    public String toString() {
        return uqlTreeConstants.jjtNodeName[id];
    }

    public String toString(String prefix) {
        return prefix + toString();
    }

    /**
     * Prints the tree below this node, one node a line with its value and modifier.
     */
    public void dump(String prefix) {
        String line = toString(prefix);
        if (value != null) {
            line += " " + value;
        }
        if (modifier != null) {
            line += " [" + modifier + "]";
        }
        System.out.println(line);
        if (children != null) {
            for (int i = 0; i < children.length; ++i) {
                SimpleNode n = (SimpleNode) children[i];
                if (n != null) {
                    n.dump(prefix + " ");
                }
            }
        }
    }
}
