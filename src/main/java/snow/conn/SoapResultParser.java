package snow.conn;

import java.sql.SQLException;
import java.util.ArrayList;

import org.w3c.dom.Node;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.util.Convert;

/**
 * Reads the getRecordsResult elements of a getRecords response into tuples of a relation: each
 * child element's text goes to the attribute of the same name. Unknown children are ignored and
 * missing columns are null. The relation is not changed (threads share it).
 */
public class SoapResultParser {

	private Node response;
	private Relation relation;

	/**
	 * @param response first child of the SOAP body (getRecordsResponse)
	 * @param relation relation of the tuples
	 */
	public SoapResultParser(Node response, Relation relation) {
		this.response = response;
		this.relation = relation;
	}

	public ArrayList<Tuple> getRows() throws SQLException {
		ArrayList<Tuple> rows = new ArrayList<Tuple>();
		Node n = response;
		// Skips text nodes, such as indentation, before the first element.
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
			n = n.getNextSibling();
		}
		// A Fault element with any namespace prefix becomes a SQLException holding its text.
		if (n != null && name(n).equals("Fault")) {
			throw new SQLException("SOAP fault: " + n.getTextContent());
		}
		// When no element is found, the result is empty rather than an error.
		for (Node r = (n == null) ? null : n.getFirstChild(); r != null; r = r.getNextSibling()) {
			if (r.getNodeType() != Node.ELEMENT_NODE || !name(r).equals("getRecordsResult")) {
				continue;
			}
			// All values start null, so columns missing from a row stay null.
			Object[] vals = new Object[relation.getNumAttributes()];
			for (Node c = r.getFirstChild(); c != null; c = c.getNextSibling()) {
				// Text children and unknown names give -1 and are skipped. A repeated child
				// overwrites the earlier value.
				int i = (c.getNodeType() == Node.ELEMENT_NODE) ? relation.getAttributeIndexByName(name(c)) : -1;
				if (i >= 0) {
					vals[i] = Convert.convertStringToObject(c.getTextContent(), relation.getAttributeType(i));
				}
			}
			Tuple t = new Tuple(relation);
			t.setValues(vals);
			rows.add(t);
		}
		return rows;
	}

	private static String name(Node n) {
		String s = (n.getLocalName() != null) ? n.getLocalName() : n.getNodeName();
		// Drops any prefix: "ns:name" gives "name".
		return s.substring(s.indexOf(':') + 1);
	}
}
