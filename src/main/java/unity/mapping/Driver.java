package unity.mapping;

import org.w3c.dom.Node;

/**
 * A JDBC driver that SourceBuilder offers as a source type, read from a
 * <code>Driver</code> element of the mapping's list of drivers:
 * 
 * <pre>
 * &lt;Driver&gt;
 *     &lt;name&gt;HSQLDB&lt;/name&gt;
 *     &lt;className&gt;org.hsqldb.jdbc.JDBCDriver&lt;/className&gt;
 *     &lt;url&gt;jdbc:hsqldb:hsql://localhost/mydb&lt;/url&gt;
 *     &lt;tableExclude&gt;.*\$.*&lt;/tableExclude&gt;
 * &lt;/Driver&gt;
 * </pre>
 */
public class Driver {
	private String name = "";
	private String className = "";
	private String url = "";
	private String tableExclude = "";

	/**
	 * Reads the driver from a <code>Driver</code> element. Unknown child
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
			// Values are trimmed and tags match in any case. A field whose element is missing
			// stays an empty string.
			String text = curr.getTextContent().trim();
			if (tag.equalsIgnoreCase("name")) {
				name = text;
			} else if (tag.equalsIgnoreCase("className")) {
				className = text;
			} else if (tag.equalsIgnoreCase("url")) {
				url = text;
			} else if (tag.equalsIgnoreCase("tableExclude")) {
				// The pattern is kept as text. It is not compiled here, so an invalid expression
				// is not detected on import.
				tableExclude = text;
			}
		}
	}

	/**
	 * @return the name shown for this source type
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the JDBC driver class name
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * @return a sample JDBC URL for the driver
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @return the regular expression of the tables to leave out when a schema is extracted
	 */
	public String getTableExclude() {
		return tableExclude;
	}

	public String toString() {
		return name;
	}
}
