package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.operators.Operator;

/**
 * LQCreateViewNode is the logical query node of a CREATE VIEW statement over the sources.
 * It holds the name of the view and the names of its fields; the query of the view is a
 * separate global query.
 */
public class LQCreateViewNode extends LQNode {

	private static final long serialVersionUID = 1L;

	/** The name of the view. */
	protected String viewName;

	/** The fields of the view, in column order. */
	protected ArrayList<GQFieldRef> viewFields;

	public LQCreateViewNode(String viewName) {
		super();
		type = CREATE_VIEW;
		this.viewName = viewName;
		// The fields are kept in the order added, which is the column order of the view.
		viewFields = new ArrayList<GQFieldRef>();
	}

	public String getViewName() {
		return viewName;
	}

	public ArrayList<GQFieldRef> getViewFields() {
		return viewFields;
	}

	/**
	 * Adds the next field of the view.
	 */
	public void addViewField(GQFieldRef fref) {
		viewFields.add(fref);
	}

	/**
	 * Only the statement head; the fields and the view's query are not part of this text.
	 */
	public String generateSQL() {
		return "CREATE VIEW " + viewName;
	}

	public String toString() {
		return generateSQL() + " " + viewFields;
	}

	public Operator buildOperator(Operator[] operators, GlobalQuery query, SubQuery subQuery) throws SQLException {
		// The view's query is run as its own global query.
		return null;
	}

	/**
	 * A view definition reads no rows, so it adds nothing to a plan's cost.
	 */
	public void computeCost() {
		rows = 0;
		cost = 0;
	}
}
