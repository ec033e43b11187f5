package unity.generic.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import unity.engine.Relation;
import unity.operators.Limit;
import unity.operators.Operator;
import unity.operators.Selection;
import unity.query.GQFieldRef;
import unity.query.LQCondNode;
import unity.query.LQLimitNode;
import unity.query.LQNode;
import unity.query.LQProjNode;
import unity.util.StringFunc;

/**
 * A query for a web source: a URL with its request parameters, the relation of the rows the
 * source returns (tableRelation) and of the result (relation), and the projection applied to them.
 * A subclass that fetches the rows itself overrides run().
 */
public class WebQuery {

	protected String url;
	protected Properties prop;
	protected HashMap<String, String> parameters = new HashMap<String, String>();
	protected Relation relation;
	protected Relation tableRelation;
	protected LQProjNode proj;
	protected ArrayList<LQCondNode> residual; // WHERE parts the source cannot evaluate.
	protected LQLimitNode limit; // LIMIT kept from the source because of residual.

	public WebQuery(String url) {
		this.url = url;
	}

	/**
	 * Fetches the rows and returns the operator producing the result.
	 */
	public Operator run() throws SQLException {
		// The message carries toString(), so it shows the URL and the parameters.
		throw new SQLException("Query cannot be run: " + this);
	}

	/**
	 * Filters the rows of scan by the residual conditions, then applies the LIMIT kept for them.
	 */
	protected Operator filter(Operator scan) throws SQLException {
		// With no residual conditions the scan is returned as it is, and limit is not applied
		// here.
		if (residual == null) {
			return scan;
		}
		for (LQCondNode c : residual) {
			// Binding comes first, so the predicate built next can find the condition's fields
			// among the scan's attributes. Each condition wraps the previous Selection, so all of
			// them must hold.
			bind(c, scan.getOutputRelation());
			scan = new Selection(scan, c.buildSelectionPredicate(scan.getOutputRelation(), null, null, null));
		}
		// The limit sits above every selection, so it counts only rows that pass all conditions.
		return limit == null ? scan : new Limit(scan, limit.getStart(), limit.getCount());
	}

	/**
	 * Points the attribute named as a field of the condition (without quotes) at the field, where
	 * the relation has no attribute of that field.
	 */
	private static void bind(LQNode n, Relation r) {
		Object f = n.getContent();
		// An attribute already matched by the field itself is left as it is.
		if (f instanceof GQFieldRef && r.getAttributeIndex(f) < 0) {
			int i = r.getAttributeIndexByName(StringFunc.undelimitName(((GQFieldRef) f).getName(), '"'));
			if (i >= 0) {
				r.getAttribute(i).setReference(f);
			}
		}
		// Nested conditions are bound too, down to every leaf.
		for (int i = 0; i < n.getNumChildren(); i++) {
			bind(n.getChild(i), r);
		}
	}

	/**
	 * Returns the request URL.
	 */
	public String getQueryString() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public void setParameter(String name, String value) {
		parameters.put(name, value);
	}

	public void setProjection(LQProjNode proj) {
		this.proj = proj;
	}

	public void setRelation(Relation relation) {
		this.relation = relation;
	}

	public void setTableRelation(Relation tableRelation) {
		this.tableRelation = tableRelation;
	}

	/**
	 * Sets the connection properties (user, password, batch size, ...) the query reads.
	 */
	public void setProperties(Properties prop) {
		this.prop = prop;
	}

	/**
	 * The URL and the parameters; shown by EXPLAIN.
	 */
	public String toString() {
		return url + " " + parameters + (residual == null ? "" : " filter " + residual + (limit == null ? "" : " " + limit));
	}
}
