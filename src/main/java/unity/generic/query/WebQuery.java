package unity.generic.query;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;

import unity.engine.Relation;
import unity.operators.Operator;
import unity.query.LQProjNode;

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

	public WebQuery(String url) {
		this.url = url;
	}

	/**
	 * Fetches the rows and returns the operator producing the result.
	 */
	public Operator run() throws SQLException {
		throw new SQLException("Query cannot be run: " + this);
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
		return url + " " + parameters;
	}
}
