/*
 * Runs one ServiceNow record fetch on its own thread and reports the outcome through volatile
 * fields that other threads can poll. run passes the constructor's arguments to
 * ServerConnection.getRecords and then sets the status to NO_RESULTS for a null or empty list or
 * to RESULTS_READY otherwise. Any exception sets ERROR and a message instead. COMPLETE is never
 * assigned here, and setStatus and setResults let a caller change the state after reading it.
 */
package snow.conn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.jdbc.UnityDriver;

public class ServiceNowRetrieveDataThread extends Thread {
	
	public enum Status{
		RUNNING, NO_RESULTS, RESULTS_READY, ERROR, COMPLETE
	}
	private String url;
	private String tableName;
	private HashMap<String,String> parameters;
	private Relation tableRelation;
	private Properties properties;
	private String queryString;
	private volatile ArrayList<Tuple> results;
	private volatile String error;
	/**
	 * Starts as RUNNING, so a poller that reads the status before run begins sees the fetch as
	 * pending rather than finished.
	 */
	private volatile Status status = Status.RUNNING;

	public ServiceNowRetrieveDataThread(String url, String tableName,HashMap<String,String> parameters, Relation tableRelation, Properties prop,String queryString){
		this.url = url;
		this.tableName = tableName;
		this.parameters = parameters;
		this.tableRelation = tableRelation;
		this.properties = prop;
		this.queryString = queryString;
	}
	public void run(){
		if(UnityDriver.DEBUG)
			System.out.println("ServiceNow query executed: "+queryString);

		try{
			long currentTime = System.currentTimeMillis();
			status = Status.RUNNING;
			// Clearing the list before the fetch means a failed fetch leaves results null rather
			// than holding an earlier list.
			results = null;
			results = ServerConnection.getRecords(url, tableName, parameters, tableRelation, properties);
			if (results == null||results.size()==0)
				status = Status.NO_RESULTS;
			else
				status = Status.RESULTS_READY;
			if(UnityDriver.DEBUG)
				System.out.println("Query execution complete: "+queryString +" Execution time: "+(System.currentTimeMillis()-currentTime));
		}catch(Exception e){
			// results is not assigned on this path, so getResults returns null whenever the status
			// is ERROR.
			status = Status.ERROR;
			error = "Error retrieving results for query: "+queryString+" Error: "+e;
			if(UnityDriver.DEBUG)
				System.out.println(error);
		}
	}
	
	public ArrayList<Tuple> getResults(){
		return results;
	}
	public void setResults(ArrayList<Tuple> results){
		this.results = results;
	}
	public Status getStatus(){
		return status;
	}
	public void setStatus(Status status){
		this.status = status;
	}
	public String getError(){
		return error;
	}

}
