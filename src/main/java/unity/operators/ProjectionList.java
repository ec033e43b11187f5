package unity.operators;

import java.io.Serializable;
import java.util.ArrayList;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.functions.Expression;

/**
 * The list of the expressions of a projection, each with the attribute that describes its
 * value in the output relation.
 */
public class ProjectionList implements Serializable {

	private static final long serialVersionUID = 1L;

	private ArrayList<Expression> expressions;
	private ArrayList<Attribute> attributes;

	public int getNumAttributes() {
		return attributes.size();
	}

	/**
	 * Puts the attributes into the given output relation and returns the expressions, in order.
	 */
	public Expression[] buildExpressionList(Relation outputRelation) {
		// Attribute i describes the value of expression i, so both lists must keep the same length
		// and order. The output relation's attributes are replaced.
		outputRelation.setAttributes(attributes.toArray(new Attribute[attributes.size()]));
		return expressions.toArray(new Expression[expressions.size()]);
	}
}
