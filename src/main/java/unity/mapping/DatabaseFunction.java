package unity.mapping;

import java.util.ArrayList;

import org.w3c.dom.Node;

import unity.engine.Relation;
import unity.query.LQExprNode;
import unity.query.LQNode;

/**
 * How one database writes a function that Unity knows (a GlobalFunction). It
 * is read from a <code>Function</code> element in the functions of one
 * database, in the mapping's last section:
 * 
 * <pre>
 * &lt;Database&gt;
 *     &lt;databaseId&gt;20&lt;/databaseId&gt;
 *     &lt;Functions&gt;
 *         &lt;Function&gt;
 *             &lt;unityId&gt;12&lt;/unityId&gt;
 *             &lt;exprText&gt;SUBSTR($1, $2, $3)&lt;/exprText&gt;
 *             &lt;supported&gt;true&lt;/supported&gt;   (optional; false turns the function off)
 *         &lt;/Function&gt;
 *     &lt;/Functions&gt;
 * &lt;/Database&gt;
 * </pre>
 * 
 * The expression text is the SQL for the call. Its placeholders are $1, $2,
 * ... for the arguments (the SQL of each child of the call, in order), $* for
 * all arguments separated by commas, $0 for the function name as written in
 * the query, and $$ for a '$'.
 */
public class DatabaseFunction {
	private Database database;
	private int unityId;
	private String exprText = "";
	private boolean supported = true;

	/**
	 * @param database	the database this function belongs to
	 */
	public DatabaseFunction(Database database) {
		this.database = database;
	}

	/**
	 * Reads the function from a <code>Function</code> element. Unknown child
	 * elements are ignored.
	 * 
	 * @param node	the element
	 */
	public void importXML(Node node) {
		for (Node curr = node.getFirstChild(); curr != null; curr = curr.getNextSibling()) {
			if (curr.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String tag = curr.getNodeName();
			// Not trimmed here: unityId and supported trim their own text, while exprText must
			// keep its blanks.
			String text = curr.getTextContent();
			if (tag.equalsIgnoreCase("unityId")) {
				unityId = Integer.parseInt(text.trim());
			} else if (tag.equalsIgnoreCase("exprText")) {
				// kept as written: blanks matter in texts such as " AS "
				exprText = text;
			} else if (tag.equalsIgnoreCase("supported")) {
				// Only "false", in any case, turns the function off. Empty or any other text
				// leaves it supported.
				supported = !text.trim().equalsIgnoreCase("false");
			}
		}
	}

	/**
	 * @return the key of this function: the database identifier, '-', and the
	 * Unity function identifier (for example "20-12")
	 */
	public String getKey() {
		return database.getDatabaseId() + "-" + unityId;
	}

	/**
	 * @return the SQL expression text of the function
	 */
	public String getExprText() {
		return exprText;
	}

	/**
	 * @return false if the mapping turns this function off for the database
	 */
	public boolean isSupported() {
		return supported;
	}

	/**
	 * Writes a call of this function in the database's SQL, with the SQL of
	 * the call's arguments put into the expression text.
	 * 
	 * @param node	the function call
	 * @return the SQL of the call
	 */
	public String generate(LQExprNode node) {
		return generate(exprText, node, generateChildren(node));
	}

	/**
	 * Puts arguments into an expression text: $1, $2, ... become the
	 * arguments, $* all of them separated by commas, $0 the content of the node
	 * (the function name as written), and $$ a '$'. A placeholder for an
	 * argument that is not there becomes empty.
	 * 
	 * @param exprText	the expression text
	 * @param node		the node the text is for
	 * @param param		the arguments, already in SQL
	 * @return the SQL text
	 */
	public static String generate(String exprText, LQNode node, ArrayList<String> param) {
		// A null expression text gives empty SQL.
		if (exprText == null) {
			return "";
		}
		StringBuilder buf = new StringBuilder(exprText.length() + 32);
		int len = exprText.length();
		int i = 0;
		while (i < len) {
			char c = exprText.charAt(i);
			// A '$' as the last character has no placeholder after it and is copied as it is.
			if (c != '$' || i + 1 >= len) {
				buf.append(c);
				i++;
				continue;
			}
			char n = exprText.charAt(i + 1);
			if (n == '$') {
				buf.append('$');
				i += 2;
			} else if (n == '*') {
				// Arguments are joined with a bare ','. With no arguments, $* writes nothing.
				if (param != null) {
					for (int j = 0; j < param.size(); j++) {
						if (j > 0) {
							buf.append(',');
						}
						buf.append(param.get(j));
					}
				}
				i += 2;
			} else if (Character.isDigit(n)) {
				// Digits are read greedily: "$12" is argument 12, not argument 1 followed by '2'.
				// For example, "SUBSTR($1, $2, $3)" with arguments "name", "1" and "3" gives
				// "SUBSTR(name, 1, 3)".
				int end = i + 1;
				while (end < len && Character.isDigit(exprText.charAt(end))) {
					end++;
				}
				int idx = Integer.parseInt(exprText.substring(i + 1, end));
				// $0 writes nothing if the node or its content is null.
				if (idx == 0) {
					if (node != null && node.getContent() != null) {
						buf.append(node.getContent().toString());
					}
				} else if (param != null && idx <= param.size()) {
					buf.append(param.get(idx - 1));
				}
				i = end;
			} else {
				// '$' followed by any other character is kept, and that character is copied on the
				// next pass.
				buf.append(c);
				i++;
			}
		}
		return buf.toString();
	}

	/**
	 * Writes the SQL of each argument (child) of a function call.
	 * 
	 * @param node	the function call
	 * @return the SQL of the arguments, in order
	 */
	public static ArrayList<String> generateChildren(LQExprNode node) {
		int num = node.getNumChildren();
		ArrayList<String> param = new ArrayList<String>(num);
		for (int i = 0; i < num; i++) {
			// Child i becomes placeholder $(i+1).
			param.add(node.getChild(i).generateSQL());
		}
		return param;
	}

	/**
	 * Writes the Pig Latin of each argument (child) of a function call.
	 * 
	 * @param node			the function call
	 * @param inputRelation	the relation the arguments refer to
	 * @return the Pig Latin of the arguments, in order
	 */
	public static ArrayList<String> generateChildrenPig(LQExprNode node, Relation inputRelation) {
		int num = node.getNumChildren();
		ArrayList<String> param = new ArrayList<String>(num);
		for (int i = 0; i < num; i++) {
			param.add(node.getChild(i).generatePig(inputRelation));
		}
		return param;
	}

	public String toString() {
		return getKey() + ": " + exprText + (supported ? "" : " (not supported)");
	}
}
