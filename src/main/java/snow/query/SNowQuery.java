/*
 * Builds the operator tree that reads one ServiceNow table for a query. Paging comes from the
 * query parameters (__first_row, __last_row, __limit) and sizing comes from the properties
 * (batchsize, threads). run either fetches every row eagerly into an ArrayListScan or hands paging
 * to a ServiceNowScan. It then applies the filter, links projected fields to relation attributes
 * and wraps the result in the projection operator.
 */
package snow.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import snow.conn.ServerConnection;

import unity.engine.Tuple;
import unity.generic.query.WebQuery;
import unity.operators.ArrayListScan;
import unity.operators.Operator;
import unity.operators.ServiceNowScan;
import unity.query.GQFieldRef;
import unity.query.GlobalQuery;
import unity.query.LQExprNode;
import unity.query.LQTreeConstants;

public class SNowQuery extends WebQuery {

	public static int MAX_ROWS_PER_REQUEST = 500000;
	public SNowQuery(String url) {
		super(url);
	}
	/**
	 * A missing or unparsable batchsize falls back to MAX_ROWS_PER_REQUEST. For example, "abc"
	 * gives 500000.
	 */
	public static int getBatchSize(Properties prop){
		Object bsize = prop.get("batchsize");
		if (bsize == null)
			return MAX_ROWS_PER_REQUEST;
		try{
			return Integer.parseInt(bsize.toString());
		}catch(Exception e){
		}
		return MAX_ROWS_PER_REQUEST;
	}
	/**
	 * A missing or unparsable __first_row gives 0.
	 */
	public static int getOffset(HashMap<String,String> parameters) {
		String firstrow = parameters.get("__first_row");
		int firstRowVal = 0;
		if (firstrow != null) {
			try {
				firstRowVal = Integer.parseInt(firstrow);
			} catch (Exception e) {
			}
		} 
		return firstRowVal;
	}

	/**
	 * __last_row takes precedence over __limit. For example, __last_row "200" with __limit "50"
	 * gives 200. An unparsable value gives 0, and neither key present gives Integer.MAX_VALUE.
	 */
	public static int getLimit(HashMap<String,String> parameters) {
		String limit = parameters.get("__limit");
		String lastrow = parameters.get("__last_row");
		if (limit == null && lastrow == null){
			return Integer.MAX_VALUE;
		}
		int lastRowVal = 0;
		if (lastrow != null) {
			try {
				lastRowVal = Integer.parseInt(lastrow);
			} catch (Exception e) {
			}
		} else if(limit != null){
			try {
				lastRowVal = Integer.parseInt(limit);
			} catch (Exception e) {
			}
		}
		return lastRowVal;
	}
	/**
	 * A missing or unparsable threads property gives 5.
	 */
	public int getThreads(){
		Object threads = prop.get("threads");
		if (threads == null)
			return 5;
		try{
			return Integer.parseInt(threads.toString());
		}catch(Exception e){
		}
		return 5;
	}
	public Operator run() throws SQLException{

		String tableName = relation.getProperty("name");
		int batchSize = getBatchSize(prop);
		int limit = getLimit(parameters);
		Operator op;
		// A limit of 100 with the default batch size of 500000 takes the single-request path. A
		// limit of 500000 or more goes to ServiceNowScan.
		if(limit<batchSize){
			// fetch in one request; without a given limit, cap it at the maximum rows per request
			HashMap<String,String> params = new HashMap<String,String>();
			// The parameters are copied, so adding __limit does not alter the query's own map.
			params.putAll(parameters);
			if (limit == Integer.MAX_VALUE)
				params.put("__limit", ""+MAX_ROWS_PER_REQUEST);
			ArrayList<Tuple> results =  ServerConnection.getRecords(url, tableName, params, tableRelation, prop); 
			op = new  ArrayListScan(results, tableRelation);
		}else{
			op =  new ServiceNowScan(url, tableName, parameters, tableRelation, prop);
		}
		// The filter is applied on both paths, above whichever scan was chosen.
		op = filter(op);
		if (proj != null && !proj.isSelectAll()) {
			// The projection's child takes the scan's output relation before the projection
			// operator is built over it.
			proj.getChild(0).setOutputRelation(op.getOutputRelation());
			ArrayList<LQExprNode> expressions = proj.getExpressions();

			for (LQExprNode field : expressions) {
				// For each projected AS_IDENTIFIER expression wrapping a field reference (IDENTIFIER),
				// the matching relation attribute is linked to that reference before the
				// projection operator is built.
				if (field.getType() == LQTreeConstants.AS_IDENTIFIER) {
					field = (LQExprNode) field.getChild(0);
					if (field.getType() == LQTreeConstants.IDENTIFIER) {
						GQFieldRef fref = (GQFieldRef) field.getContent();
						String fieldName = fref.getField().getColumnName();
						int fieldIndex = relation.getAttributeIndexByName(fieldName);
						
						if (fieldIndex >= 0){
							relation.getAttribute(fieldIndex).setReference(fref);
						}   
					}
				}
			}

			op = proj.buildOperator(new Operator[]{op}, new GlobalQuery(),null);
		}

		// Without a projection, the query keeps its existing relation.
		if (proj != null)
			setRelation(proj.getOutputRelation());


		return op;
	}


}
