package unity.query;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import unity.annotation.AnnotatedSourceDatabase;
import unity.generic.jdbc.StatementImpl;
import unity.jdbc.UnityConnection;
import unity.jdbc.UnityDriver;
import unity.operators.ResultSetScan;

/** 
 * LocalQuery represents an annotated local query that will need evaluation.  
 * Most parts will eventually be used to connect to a local database using JDBC.
 * Interface is very similar to wrapped JDBC classes (ResultSet, Statement, etc)
 */
public class LocalQuery implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	/* Member variables */
	// string to be executed directly
	private String SQLQueryString;
	// what database this query will execute on 
	private AnnotatedSourceDatabase database;
	// local connection
	private Connection con;
	// resultset and statement from local connection
	private ResultSet rs = null;
	private volatile Statement stmt = null;
	// reference to resultset operator
	private ResultSetScan resultSetScanOp;
	// resultset type and concurrency
	private int _resultSetType;
	private int _resultSetConcurrency;
	// error message when AJQV precompilation fails
	private String errorMessage;
	
	/** flag for cancelling in execution (set by cancel from another thread) */
	private volatile boolean cancelled;
	
	/** reference to execution thread */
	private Thread executionThread;
	
	
	/**
	 * Creates a local query on the given database.
	 * @param db database this query executes on
	 */
	public LocalQuery(AnnotatedSourceDatabase db){
		// Only the database and the defaults are set here. The SQL string must be set with
		// setSQLQueryString before execute.
		database = db;
		// Defaults are forward-only and read-only until setResultSetType or
		// setResultSetConcurrency change them.
		_resultSetType = ResultSet.TYPE_FORWARD_ONLY;
		_resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
		errorMessage = null;
		cancelled = false;
	}
	
	/* Constructors */
	public LocalQuery(GQDatabaseRef db, GlobalQuery gq)
	{
		// If db is null, database stays null, and it must be set with setDatabase before
		// getDatabaseName or execute.
		SQLQueryString = "";
		// set database member to reference
		if (db != null)
		database = db.getDatabase();
		_resultSetType = ResultSet.TYPE_FORWARD_ONLY;
		_resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
		errorMessage = null;
		cancelled = false;
	}
	
	
	/**
	 * Returns result set scan operator (used in distributed queries)
	 * @return result set scan operator
	 */
	public ResultSetScan getResultSetScan()
	{
		return resultSetScanOp;
	}
	
	
	/**
	 * Returns name of database this query executes on
	 * @return name of database this query executes on
	 */
	public String getDatabaseName()
	{
		return database.getDatabaseName();
	}
	
	
	/**
	 * Sets the type of resultset returned by subsequent execute() calls.
	 * @param t
	 */
	public void setResultSetType(int t)
	{
		_resultSetType = t;
	}
	
	
	/**
	 * Sets the concurrency mode of the resultset returned by 
	 * subsequent execute() calls.
	 * @param cc
	 */
	public void setResultSetConcurrency(int cc)
	{
		_resultSetConcurrency = cc;
	}
	
	
	/**
	 * Execute this local query (eventually, just a wrapper for a JDBC connection)
	 * @param conn connection to UnityDriver
	 * @throws SQLException
	 */
	public void execute(UnityConnection conn) throws SQLException
	{
		// get connection
		
		con = conn.getConnection(database.getDatabaseName());
		// close existing statement if necessary
		if (stmt != null)
		{
			// The previous statement is closed before a new one is created. A failure to close is
			// ignored so that re-execution still goes ahead.
			try
			{
				stmt.close();
			}
			catch (SQLException x){}
		}
		// execute this query - there are two cases
		// one where the operator is null...
		if(cancelled)
		{
			// This check comes before any statement is created, so a query cancelled before
			// execute never reaches the source. cancelled is never reset, so every later execute
			// also throws.
			throw new SQLException("Statement cancelled");
		}
		// Without a scan operator, the string runs directly with the configured type and
		// concurrency, and the result is kept only in rs.
		if (resultSetScanOp == null)
		{	
					
			// otherwise execute the string
			stmt = con.createStatement(_resultSetType, _resultSetConcurrency);
			rs = stmt.executeQuery(SQLQueryString);
		}
		else {
			// The operator path always uses a forward-only cursor, whatever setResultSetType
			// chose. Only the concurrency setting is honoured.
			stmt = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, _resultSetConcurrency);
			if (stmt instanceof unity.generic.jdbc.StatementImpl)
				((unity.generic.jdbc.StatementImpl) stmt).setStatus(StatementImpl.UNITY_PROMOTED_QUERY);
		    
			// The operator receives the string in both the delayed and the immediate case.
			resultSetScanOp.setSQLString(SQLQueryString);
			
			// now we can actually execute the string if we want
			if (resultSetScanOp.getDelayedExecution() == false)
			{
				
				if(UnityDriver.DEBUG)
					System.out.println("Executing query: " + SQLQueryString);
				// This second check narrows the window between the first check and executeQuery.
				if(cancelled)
					throw new SQLException("Statement cancelled");
				rs = stmt.executeQuery(SQLQueryString);
				// The same result set is both kept in rs and handed to the operator.
				resultSetScanOp.setResultSet(rs);
				
				if(UnityDriver.DEBUG)
					System.out.println("Query execution complete.");
				
			}
			else
			{
				// Nothing is executed here, and rs keeps whatever value it held before this call.
				if(UnityDriver.DEBUG)
					System.out.println("Delaying execution due to distributed join.");
			}
		}
	}
	
	
	/**
	 * Returns the resultset returned by the execute() member func.
	 * @return local resultset resulting from executing this query
	 */
	public ResultSet getResultSet()
	{
		return rs;
	}
	
	
	/**
	 * Returns the broken-down portion of the global query used by this local query.
	 * @return the broken-down portion of the global query used by this local query.
	 */
	public String getSQLQueryString()
	{
		return SQLQueryString;
	}
	
	
	/**
	 * Sets string member variable once precompilation has completed.
	 * @param queryString
	 */
	public void setSQLQueryString(String queryString)
	{
		SQLQueryString = queryString;
	}
	
	
	/**
	 * Sets result set scan operator for this local query.  This operator will be used
	 * if results from this query will be used in a distributed join.
	 * @param op result set scan operator
	 */
	public void setResultSetScanOp(ResultSetScan op)
	{
		resultSetScanOp = op;
	}
	
	
	/**
	 * Returns true if an AJQV error occured due to this local query.
	 * @return true if an AJQV error occured due to this local query.
	 */
	public boolean hasErrorMessage()
	{
		return (errorMessage != null);
	}
	
	
	/**
	 * Returns error message returned by the server
	 * @return error message returned by the server
	 */
	public String getErrorMessage()
	{
		return errorMessage;
	}
	
	
	/**
	 * Sets error message if one is reported by the server
	 * @param e error message
	 */
	public void setErrorMessage(String e)
	{
		errorMessage = e;
	}
	
	
	/**
	 * Returns database this query references
	 * @return database this query references
	 */
	public AnnotatedSourceDatabase getDatabase()
	{
		return database;
	}
	
	
	/**
	 * Sets database this query references
	 * @param db
	 */
	public void setDatabase(AnnotatedSourceDatabase db)
	{
		database = db;
	}

	
	/** returns if this query has been cancelled */
	public boolean isCancelled() {
		return cancelled;
	}

	
	/** cancels this query */
	public void cancel()
	{
		// The flag is set first so that an execute that has not yet reached executeQuery will
		// throw. If no statement exists yet, only the flag takes effect.
		cancelled = true;
		System.out.println("HERE: " + stmt);
		if (stmt != null)
		{
			try
			{
				// cancel this statement if not null
				System.out.println("Cancelleing in local query: " + stmt);
				stmt.cancel();				
				System.out.println("Cancel done.");
			}
			catch (SQLException x)
			{
				// A failed cancel is printed and swallowed, and the flag stays set.
				System.out.println(x);
				// well, quit trying, nothing we can do
			}
		}
	}


	/** return the execution thread of this query */
	public Thread getExecutionThread() {
		return executionThread;
	}


	/** set the execution thread of this query */
	public void setExecutionThread(Thread executionThread) {
		this.executionThread = executionThread;
	}
	
}
