package unity.mapping;

import org.w3c.dom.Node;

/**
 * A data type in the mapping: a Unity type (a java.sql.Types code) and the
 * name a database gives it. It is read from a <code>UnityType</code> element,
 * either in the mapping's list of types or inside a <code>Database</code>
 * element for that database's own name of the type:
 * 
 * <pre>
 * &lt;UnityType&gt;
 *     &lt;unityId&gt;4&lt;/unityId&gt;
 *     &lt;name&gt;INTEGER&lt;/name&gt;
 * &lt;/UnityType&gt;
 * </pre>
 */
public class TypeInfo {
	private int unityId;
	private String name = "";

	/**
	 * Reads the type from a <code>UnityType</code> element. Unknown child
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
			// A unityId that is not a number throws NumberFormatException. Without the element,
			// the id stays 0 and the name stays empty.
			String text = curr.getTextContent().trim();
			if (tag.equalsIgnoreCase("unityId")) {
				unityId = Integer.parseInt(text);
			} else if (tag.equalsIgnoreCase("name")) {
				name = text;
			}
		}
	}

	/**
	 * @return the Unity type identifier (a java.sql.Types code)
	 */
	public int getUnityId() {
		return unityId;
	}

	/**
	 * @return the type's name in SQL
	 */
	public String toString() {
		return name;
	}
}
