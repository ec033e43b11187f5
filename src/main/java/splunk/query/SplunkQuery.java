package splunk.query;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

import splunk.conn.ServerConnection;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.functions.Expression;
import unity.functions.ExtractAttribute;
import unity.functions.F_Constant;
import unity.generic.query.WebQuery;
import unity.operators.Operator;
import unity.operators.Projection;

/**
 * A Splunk search over one table (the URL: a saved search, idx_<index> or DynamicSearch). The
 * parameters are its parts (search, filter, fields, stats, countStar, sort, count), which
 * ServerConnection puts together into the search string.
 */
public class SplunkQuery extends WebQuery
{
	/** The Splunk field (null for a constant), the name and the constant of each result column. */
	ArrayList<Object[]> columns = new ArrayList<Object[]>();

	public SplunkQuery(String table)
	{
		super(table);
	}

	public void setParameters(HashMap<String, String> parameters)
	{
		// The map is kept, not copied.
		this.parameters = parameters;
	}

	public String getParameter(String name)
	{
		return parameters.get(name);
	}

	/**
	 * Runs the search and returns the operator giving the result columns, matched to the Splunk
	 * fields by name (a field no result has gives nulls) or constant.
	 */
	public Operator run(ServerConnection conn, String serverUrl) throws SQLException
	{
		Operator op = conn.getRecords(serverUrl, url, parameters, tableRelation, prop, this);
		// When the output has the No_Search_Results_Returned column, filter is skipped.
		if (op.getOutputRelation().getAttributeIndexByName("No_Search_Results_Returned") < 0)
			op = filter(op);
		Relation in = op.getOutputRelation();
		Attribute[] attr = new Attribute[columns.size()];
		Expression[] expr = new Expression[attr.length];
		for (int i = 0; i < attr.length; i++) {
			Object[] c = columns.get(i);
			int idx = in.getAttributeIndexByName((String) c[0]);
			// When a field is absent, the type comes from the constant. No constant or a String
			// gives VARCHAR, an Integer gives INTEGER, and anything else gives DOUBLE. The length
			// is then 20.
			int type = idx >= 0 ? in.getAttributeType(idx) : c.length < 3 || c[2] instanceof String ? Types.VARCHAR : c[2] instanceof Integer ? Types.INTEGER : Types.DOUBLE;
			attr[i] = new Attribute((String) c[1], type, idx < 0 ? 20 : in.getAttribute(idx).getLength());
			// An absent field with no constant gives null in every row.
			expr[i] = idx < 0 ? new F_Constant(c.length < 3 ? null : c[2], type) : new ExtractAttribute(idx, type);
		}
		relation = new Relation(attr);
		return new Projection(op, expr, relation, proj);
	}
}
