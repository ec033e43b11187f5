package unity.mapping;

import java.util.HashMap;

import org.w3c.dom.Node;

/**
 * A database product (an SQL dialect) in the mapping, read from a
 * <code>Database</code> element of the mapping's list of databases:
 * 
 * <pre>
 * &lt;Database&gt;
 *     &lt;databaseId&gt;20&lt;/databaseId&gt;
 *     &lt;productName&gt;HSQLDB 2.2&lt;/productName&gt;
 *     &lt;parentDialect&gt;0&lt;/parentDialect&gt;
 *     &lt;UnityType&gt;...&lt;/UnityType&gt;   (any number; see TypeInfo)
 * &lt;/Database&gt;
 * </pre>
 * 
 * A dialect with a parent (a parentDialect other than 0) takes the functions
 * and types it does not define itself from its parent.
 */
public class Database {
	private int databaseId;
	private String productName = "";
	private int parentDialect = 0;
	private HashMap<Integer, TypeInfo> types = new HashMap<Integer, TypeInfo>();

	/**
	 * Reads the database from a <code>Database</code> element. Unknown child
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
			// This tag is matched case-sensitively, unlike the others. A later UnityType with the
			// same unityId replaces the earlier one.
			if (tag.equals("UnityType")) {
				TypeInfo ti = new TypeInfo();
				ti.importXML(curr);
				types.put(ti.getUnityId(), ti);
				continue;
			}
			// Text is trimmed. A databaseId that is empty or not a number throws
			// NumberFormatException.
			String text = curr.getTextContent().trim();
			if (tag.equalsIgnoreCase("databaseId")) {
				databaseId = Integer.parseInt(text);
			} else if (tag.equalsIgnoreCase("productName")) {
				productName = text;
			} else if (tag.equalsIgnoreCase("parentDialect")) {
				// An empty parentDialect means no parent (0). Any other text must parse as an int.
				parentDialect = (text.length() == 0) ? 0 : Integer.parseInt(text);
			}
		}
	}

	/**
	 * @return the database identifier
	 */
	public int getDatabaseId() {
		return databaseId;
	}

	/**
	 * @return the product name, such as "PostgreSQL 9"
	 */
	public String getProductName() {
		return productName;
	}

	/**
	 * @return the identifier of the parent dialect, or 0 if there is none
	 */
	public int getParentDialect() {
		return parentDialect;
	}

	/**
	 * Returns this database's own type for a Unity type.
	 * 
	 * @param unityId	Unity type identifier
	 * @return the type, or null if this database does not define it
	 */
	public TypeInfo getType(int unityId) {
		return types.get(unityId);
	}

	public String toString() {
		return productName + " (" + databaseId + ")";
	}
}
