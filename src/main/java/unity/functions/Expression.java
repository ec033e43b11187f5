package unity.functions;

import java.io.Serializable;
import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * An Expression computes a value from a tuple: a field of the tuple, a constant, a function
 * or an operator applied to other expressions.
 */
public abstract class Expression implements Serializable {

	private static final long serialVersionUID = 1L;

	/** the SQL type (java.sql.Types) of the value returned */
	protected int returnType;

	/**
	 * Computes the value of the expression for the given tuple.
	 *
	 * @param t the tuple
	 * @return the value, null for SQL NULL
	 * @throws SQLException if the value cannot be computed
	 */
	public abstract Object evaluate(Tuple t) throws SQLException;

	public void setReturnType(int type) {
		returnType = type;
	}

	/**
	 * 0 (java.sql.Types.NULL) until a constructor or setReturnType sets it.
	 */
	public int getReturnType() {
		return returnType;
	}

	/**
	 * Returns the text of the expression, naming fields by the attributes of the given relation.
	 */
	public String toString(Relation relation) {
		// Ignores the relation; subclasses that can name fields override this.
		return toString();
	}
}
