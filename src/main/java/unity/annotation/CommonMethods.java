package unity.annotation;

import org.w3c.dom.Node;

/**
 * Helpers shared by the readers and writers of the XML files (schema files and the mapping).
 */
public class CommonMethods {

	/**
	 * Make a value safe to write as the text of an XML element: the characters & < > " ' are
	 * written as entities and characters that XML 1.0 cannot hold are left out.
	 * @param s the value
	 * @return the escaped text; "" for null
	 */
	public static String exportString(String s) {
		if (s == null)
			return "";
		StringBuilder buf = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': buf.append("&amp;"); break;
			case '<': buf.append("&lt;"); break;
			case '>': buf.append("&gt;"); break;
			case '"': buf.append("&quot;"); break;
			case '\'': buf.append("&apos;"); break;
			default:
				// XML 1.0 cannot hold control characters below 0x20 other than tab, newline and
				// carriage return, so they are dropped, not escaped; the value read back is
				// shorter than the one written.
				if (c < 0x20 && c != '\t' && c != '\n' && c != '\r')
					break;
				// U+FFFE and U+FFFF are not XML characters either and are dropped the same way.
				if (c == 0xFFFE || c == 0xFFFF)
					break;
				buf.append(c);
			}
		}
		return buf.toString();
	}

	/**
	 * Get the value of text read from an XML element by a SAX parser.  The parser has already
	 * turned the entities written by exportString back into characters, so the text is returned
	 * as it is (decoding again would change a value such as "&amp;lt;").
	 * @param s the text given by the parser
	 * @return the value
	 */
	public static String extractXMLParserSafe(String s) {
		return s;
	}

	/**
	 * Get the text of a DOM node: the trimmed text content of an element, or the value of a text
	 * node.
	 * @param node the node
	 * @return the text, or null for a null node
	 */
	public static String getName(Node node) {
		if (node == null)
			return null;
		// For an element, getTextContent joins the text of all its descendants, so nested markup
		// still yields one string.
		String text = node.getTextContent();
		if (text == null)
			return null;
		return text.trim();
	}
}
