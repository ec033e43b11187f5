package unity.mapping;

import java.util.Locale;

import org.w3c.dom.Node;

/**
 * A function (or SQL feature) that Unity knows, read from a
 * <code>Function</code> element of the mapping's list of functions:
 * 
 * <pre>
 * &lt;Function&gt;
 *     &lt;unityId&gt;12&lt;/unityId&gt;
 *     &lt;name&gt;SUBSTRING&lt;/name&gt;
 *     &lt;args&gt;3&lt;/args&gt;                          (optional)
 *     &lt;exprText&gt;SUBSTRING($1 FROM $2 FOR $3)&lt;/exprText&gt;
 * &lt;/Function&gt;
 * </pre>
 * 
 * The name is the function's name in SQL, or a feature such as #AS#, #LIMIT#
 * or #EQUIJOIN# that the optimizer asks about. With args, the entry is only
 * for calls with that many arguments (key NAME-args), which lets overloads map
 * differently. The expression text is the SQL used when a database has no
 * function of its own for it; its placeholders are those of
 * DatabaseFunction.generate.
 */
public class GlobalFunction {
	private int unityId;
	private String name = "";
	/**
	 * -1 means the entry covers any number of arguments, and the key then has no suffix.
	 */
	private int args = -1;
	private String exprText = "";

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
			String text = curr.getTextContent();
			if (tag.equalsIgnoreCase("unityId")) {
				unityId = Integer.parseInt(text.trim());
			} else if (tag.equalsIgnoreCase("name")) {
				name = text.trim();
			} else if (tag.equalsIgnoreCase("args")) {
				text = text.trim();
				// An empty args element is treated the same as a missing one.
				args = (text.length() == 0) ? -1 : Integer.parseInt(text);
			} else if (tag.equalsIgnoreCase("exprText")) {
				// kept as written: blanks matter in texts such as " AS "
				exprText = text;
			}
		}
	}

	/**
	 * @return the key of the function: its name in upper case, followed by
	 * '-' and the number of arguments if the entry is for one number of arguments
	 */
	public String getKey() {
		// Locale.ROOT keeps the key the same under every default locale. Under a Turkish locale,
		// for example, 'i' would otherwise not become 'I'.
		String key = name.toUpperCase(Locale.ROOT);
		if (args >= 0) {
			// For example, "substring" with args 3 gives "SUBSTRING-3". Args 0 gives "NAME-0",
			// which is a different key from no args.
			key = key + '-' + args;
		}
		return key;
	}

	/**
	 * @return the Unity function identifier
	 */
	public int getUnityId() {
		return unityId;
	}

	/**
	 * @return the SQL expression text of the function
	 */
	public String getExprText() {
		return exprText;
	}

	public String toString() {
		return getKey() + " (" + unityId + "): " + exprText;
	}
}
