/*
 * Reads one field of a tuple by its position, so an expression can refer to an input column; its
 * text is "$" plus the position unless a relation supplies a name.
 */
package unity.functions;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Returns the value of one attribute of the tuple.
 */
public class ExtractAttribute extends Expression {

	private static final long serialVersionUID = 1L;

	/** position of the attribute in the tuple */
	private int attributeLoc;

	public ExtractAttribute(int loc) {
		attributeLoc = loc;
	}

	public ExtractAttribute(int loc, int type) {
		attributeLoc = loc;
		returnType = type;
	}

	public Object evaluate(Tuple t) throws SQLException {
		return t.getObject(attributeLoc);
	}

	public int getAttributeLoc() {
		return attributeLoc;
	}

	public String toString() {
		return "$" + attributeLoc;
	}

	public String toString(Relation relation) {
		// Falls back to the "$" form when no relation is given, the position is past its last
		// attribute, or that attribute is null.
		if (relation != null && attributeLoc < relation.getNumAttributes() && relation.getAttribute(attributeLoc) != null) {
			return relation.getAttribute(attributeLoc).getName();
		}
		return toString();
	}
}
