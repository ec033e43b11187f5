package splunk.conn;

import com.splunk.Event;
import com.splunk.Index;
import com.splunk.IndexCollection;
import com.splunk.Job;
import com.splunk.JobArgs;
import com.splunk.JobExportArgs;
import com.splunk.JobResultsArgs;
import com.splunk.MultiResultsReaderJson;
import com.splunk.ResultsReaderCsv;
import com.splunk.SavedSearch;
import com.splunk.SavedSearchCollection;
import com.splunk.SearchResults;
import com.splunk.Service;
import com.splunk.ServiceArgs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import splunk.jdbc.SplunkPreparedStatement;
import splunk.jdbc.SplunkStatement;
import splunk.query.SplunkBuilder;
import splunk.query.SplunkQuery;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.GlobalSchema;
import unity.annotation.SourceDatabase;
import unity.annotation.SourceField;
import unity.engine.Attribute;
import unity.engine.IServerConnection;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.engine.TypeValue;
import unity.generic.jdbc.StatementImpl;
import unity.generic.query.TranslateException;
import unity.io.FileManager;
import unity.jdbc.LocalResultSet;
import unity.jdbc.UnityConnection;
import unity.jdbc.UnityDriver;
import unity.jdbc.UnityStatement;
import unity.operators.ArrayListScan;
import unity.operators.Operator;
import unity.operators.ResultSetScan;
import unity.operators.SplunkScan;
import unity.parser.GlobalParser;
import unity.query.GlobalCommand;
import unity.query.GlobalQuery;
import unity.query.LQNode;
import unity.query.LQProjNode;
import unity.query.LQTree;
import unity.query.LocalQuery;
import unity.query.Optimizer;
import unity.util.StringFunc;

/**
 * Wrapper around a connection to a Splunk server.
 */
public class ServerConnection implements IServerConnection
{
	private String url;
	private Properties properties;
	private UnityConnection uconn;
	private SourceDatabase database;
	private GlobalSchema schema;
	private String schemaLocation;
	private java.sql.Connection connection;
	private HashMap<Long, SplunkExecutor> executors;
	private Service service;
	
	/**
	 * Constructor for the ServerConnection object.
	 */
	public ServerConnection(String url, java.sql.Connection connection) 
	{
		super();
		this.url = url;
		this.uconn = null;
		this.connection = connection;
		
		// Holds one executor per statement id; createExecutor replaces and closeStatement removes
		// entries.
		this.executors = new HashMap<Long, SplunkExecutor>();
	}
	
	public void connect(Properties info) throws SQLException
	{
		try {
			this.properties = info;
			String userid = info.getProperty("user");
			// Defaults are written back into properties so getUserName and later readers see the
			// same values used for login.
			if (userid == null) {
				userid = "admin";
				properties.setProperty("user", userid);
			}
			
			String password = info.getProperty("password");
			if (password == null) {
				password = "changeme";
				properties.setProperty("password", password);
			}
			
			// Verify that the maximum number of rows used for CSV jobs has been defined.
			
			if (!properties.containsKey("maxcsvrows")) {
				properties.setProperty("maxcsvrows", "50000");
			}
			
			ServiceArgs loginArgs = new ServiceArgs();
			loginArgs.setUsername(userid);
			loginArgs.setPassword(password);
			// The host comes from the "url" property, not the url field. "port" must be present
			// and numeric, otherwise parseInt throws and the failure is rewrapped below.
			loginArgs.setHost(info.getProperty("url"));
			loginArgs.setPort(Integer.parseInt(info.getProperty("port")));
			
			// Connect to the Splunk service and get a session key
			this.service = Service.connect(loginArgs);
			
			Object rebuild = properties.get("rebuildschema");
			schemaLocation = (String)properties.get("schema");
			
			// An explicit rebuild ignores any schema file; otherwise the named file is loaded, and
			// a failed load leaves schema null so the check below builds it from the server.
			// Because buildSchema sets schema, the server is queried at most once here.
			if (rebuild != null && rebuild.toString().equalsIgnoreCase("true")) {
				buildSchema();
			} else if (schemaLocation != null) {
				schema = new GlobalSchema();
				if (!loadSchema(schemaLocation))
					schema = null;
			}
			
			if (schema == null) {
				buildSchema();
			}
		}
		catch (Exception e) {
			throw new SQLException(e);
		}
	}

	public ResultSet getMoreResults(int resultSetType, SplunkStatement stmt) throws SQLException
	{
		return null;
	}

	/**
	 * Processes a query in PelveLin that could not be handled by Splunk.
	 *
	 * @param sql The query to process
	 *
	 * @return Returns a ResultSet with the results.
	 */
	private ResultSet processQueryWithUnity(String sql, GlobalSchema gs, GlobalQuery gq) throws SQLException
	{
		if (UnityDriver.DEBUG)
			System.out.println("Processing query in PelveLin not handled by Splunk.");
		
		// Created on the first fallback and reused by later calls.
		if (uconn == null) {
			try {
				Class.forName("unity.jdbc.UnityDriver");
			} catch (ClassNotFoundException e) {
				throw new SQLException(e);
			}
			
			Properties info = new Properties();			
			uconn = (UnityConnection)DriverManager.getConnection("jdbc:unity://virtual", info);
		}
			
		uconn.setGlobalSchema(gs);
		// The Splunk connection is registered under "splunk", the database name
		// buildSourceDatabase assigns, so the schema's tables resolve to it. Schema and connection
		// are set on every call because the schema passed in may differ between calls.
		uconn.setConnection("splunk", connection);		
		UnityStatement stmt = (UnityStatement)uconn.createStatement();

		gq = stmt.parseQuery(sql, true);
		Optimizer opt = new Optimizer(gq, false, stmt);
		gq = opt.optimize();
		gq.setQueryString(sql);
			
		return stmt.executeQuery(gq);
	}
	
	/**
	 * Synchronized so two threads cannot register executors at once. Any earlier executor for the
	 * same statement id is closed and dropped first, so a statement holds at most one executor and
	 * its earlier results can no longer be read through next().
	 */
	protected synchronized SplunkExecutor createExecutor(long stmtId) throws SQLException
	{
		SplunkExecutor exec = executors.get(stmtId);
		if (exec != null) {
			exec.close();
			executors.remove(stmtId);
		}
		
		exec = new SplunkExecutor(url, stmtId);
		executors.put(stmtId, exec);
		return exec;
	}
	
	/**
	 * @param sql SQL statement used to query Splunk server (or execute an internal functions
	 * @return Returns a ResultSet object (can be a LocalResultSet with just the values stored or a FastResultSet
	 *         that wraps a LocalResultSet with attributes in uppercase)
	 * @throws SQLException SQL Exception
	 */
	public ResultSet executeQuery(String sql, int resultSetType, SplunkStatement stmt) throws SQLException
	{	
		try 
		{
			// The statement SELECT 1 (a connection check) is answered here with a single row
			// holding 1 in column Field1, without creating an executor or contacting Splunk.
			if (sql.trim().equalsIgnoreCase("SELECT 1")) {
				ArrayList<ArrayList<Object>> data = new ArrayList<ArrayList<Object>>();
				ArrayList<Object> row = new ArrayList<Object>(1);
				row.add(Integer.valueOf(1));
				data.add(row);
				ArrayList<SourceField> metadata = new ArrayList<SourceField>(1);
				metadata.add(new SourceField(null, null, null, "Field1", Types.INTEGER, "INT", 4, 0, 0, 0, "", null, 0, 1, "YES"));
				return new LocalResultSet(data, new String[] {"Field1"}, metadata);
			}

			SplunkExecutor exec = createExecutor(stmt.getStatementId());
			try {
				return exec.execute(sql, resultSetType, stmt, schema, this);
			} catch (SQLException e) {
				// Fall back to processing the query in PelveLin unless it was already
				// promoted to Unity or could not be translated.

				if (stmt.getStatus() == StatementImpl.UNITY_PROMOTED_QUERY || e instanceof TranslateException)
					throw e;
				else
					return processQueryWithUnity(sql, schema, exec.getGlobalQuery());
			}
		} catch (Exception e) {
			// Every failure, including a TranslateException rethrown above, leaves as a new
			// SQLException carrying only the message; the original exception type and cause are
			// not kept.
			throw new SQLException(e.getMessage());
		}
	}

	/**
	 * Executes an EXPLAIN query, falling back to PelveLin if the query cannot be translated for Splunk.
	 */
	public ResultSet executeExplain(String sql, SplunkStatement stmt) throws SQLException
	{
		try {
			// Drops the first eight characters, the "EXPLAIN " prefix, and adds a terminator for
			// the parser: "EXPLAIN SELECT * FROM t" becomes "SELECT * FROM t;". A shorter string
			// throws and ends in the Unity fallback.
			String sqlExplain = sql.substring(8) + ";";
			GlobalQuery gq = null;
			
			try {
				GlobalParser kingParser = new GlobalParser(false, true);
				gq = kingParser.parse(sqlExplain, schema);
			} catch (Exception e) { }
			
			// Reached when the first parse threw or returned nothing; an exception from this
			// second parse, with the other flag setting, sends the whole explain to the Unity
			// fallback.
			if (gq == null) {
				GlobalParser kingParser = new GlobalParser(false, false);
				gq = kingParser.parse(sqlExplain, schema);
			}
			
			Optimizer.basicOptimization(gq);
			LQTree lqtree = gq.getLogicalQueryTree();
			
			SplunkBuilder builder = new SplunkBuilder(url, getUserName(), lqtree.getRoot());
			SplunkQuery q = builder.toQuery();
			
			LocalQuery lq = new LocalQuery((AnnotatedSourceDatabase)database);
			lq.setSQLQueryString(q.toString());
						
			LQNode node = lqtree.getRoot();
			if (node instanceof LQProjNode)
				((LQProjNode)node).buildOutputRelation(gq);
			
			ResultSetScan op = new ResultSetScan(lq, node);
			op.setOutputRelation(node.getOutputRelation());
			gq.setExecutionTree(op);
						
			return StatementImpl.executeExplain(gq);
		} catch (Exception e) {
			
			// Process the explain query in PelveLin instead.

			GlobalSchema gs = schema;
			
			// Shares the lazily created Unity connection with processQueryWithUnity; whichever
			// path runs first creates it.
			if (uconn == null) {
				Properties info = new Properties();
				uconn = (UnityConnection)DriverManager.getConnection("jdbc:unity://virtual", info);
			}
			
			if (gs == null)
				throw new SQLException("No schema defined.");
				
			uconn.setGlobalSchema(gs);
			
			SourceDatabase db = database;
			
			if (db == null)
				throw new SQLException("ERROR: No database defined.");
			
			// These settings stay on the shared SourceDatabase after this call, so later users of
			// database see them too.
			db.setProperty("usecatalog", "false");
			db.setProperty("useschema", "false");
					
			uconn.setConnection(db.getDatabaseName(), connection);		
			UnityStatement st = (UnityStatement)uconn.createStatement();
						
			return st.executeExplain(sql);
		}
	}

	public GlobalQuery parseQuery(String query) throws SQLException 
	{
		// Null or empty text yields null instead of a parse error.
		if ((query == null) || (query.equals("")))
			return null;
		String sql = StringFunc.verifyTerminator(query);
		GlobalSchema schema = getSchema();
		GlobalParser kingParser = new GlobalParser(false, true);
		
		GlobalQuery gq = kingParser.parse(sql, schema);
		gq.setQueryString(sql);
		Optimizer.basicOptimization(gq);
		
		return gq;	
	}
	
	public ResultSet executePreparedQuery(GlobalQuery gq, int resultSetType, SplunkPreparedStatement stmt, String fullSQLwithParam) throws SQLException
	{
		try {
			SplunkExecutor exec = createExecutor(stmt.getStatementId());	

			return exec.execute(gq, resultSetType, stmt, schema, this);
		} catch (SQLException e) {
			// Fall back to processing the query in PelveLin unless it was already
			// promoted to Unity or could not be translated.

			if (stmt.getStatus() == StatementImpl.UNITY_PROMOTED_QUERY || e instanceof TranslateException)
				throw e;
			else
				return processQueryWithUnity(fullSQLwithParam, schema, gq);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	public boolean next(long stmtId, Tuple t) throws SQLException
	{
		// An unknown statement id, such as one already closed or replaced, reports no more rows.
		SplunkExecutor exec = executors.get(stmtId);
		if (exec == null)
			return false;
			
		return exec.next(t);
	}

	public boolean get(long stmtId, int index, Tuple t) throws SQLException
	{
		return false;
	}

	public int getLast(long stmtId) throws SQLException
	{
		return 0;
	}

	public void close() throws SQLException
	{
		// Do nothing
	}
	
	/**
	 * Closing an unknown id does nothing.
	 */
	public synchronized void closeStatement(long stmtId) throws SQLException
	{
		SplunkExecutor exec = executors.get(stmtId);
		if (exec != null) {
			exec.close();
			executors.remove(stmtId);
		}
	}
	
	public String getUserName()
	{
		return properties.getProperty("user");
	}

	public SourceDatabase getDatabase()
	{
		// Build failures are swallowed here and reported as a null database.
		if (database == null) {
			try {
				buildSchema();
			} catch (Exception e) {
				return null;
			}
		}
		
		return database;
	}
	
	/**
	 * Gets or builds a GlobalSchema object for this connection
	 */
	public GlobalSchema getSchema() throws SQLException
	{
		// The lazy build is keyed on database rather than schema; loadSchema and buildSchema set
		// both.
		if (database == null)
			buildSchema();
		return schema;
	}

	/**
	 * Builds source database and global schema
	 */
	public void buildSchema() throws SQLException
	{
		if (UnityDriver.DEBUG)
			System.out.println("Building schema");
		database = buildSourceDatabase();
		// An existing schema, loaded or built earlier, is kept and the newly built database is
		// added to it.
		if (schema == null)
			schema = new GlobalSchema();
		schema.addDatabase(database);
		schema.linkForeignKeysAndJoinsAll();
		
		// Runs on every build, so the schema file reflects the latest server metadata.
		saveSchema(this.schemaLocation);
	}

	/**
	 * Builds source database representation from Splunk saved search and index metadata
	 */
	public SourceDatabase buildSourceDatabase() throws SQLException
	{
		long currentTime = System.currentTimeMillis();

		String dbName = "splunk";
		SourceDatabase ret = new AnnotatedSourceDatabase(dbName, dbName, dbName, "", 
				"jdbc:splunk://" + url, "splunk.jdbc.SplunkDriver", '"');
		ret.setJavaDriverClassName("splunk.jdbc.SplunkDriver");
		ret.setDatabaseId(84060000);
		
		// Build pool of threads for processing this extraction
		int numThreads = 10;
		// Each table's metadata is fetched by its own request thread, and all of them write into
		// ret.
		ExecutorService executor = Executors.newFixedThreadPool(numThreads);

		SplunkRequestThread thread;
		SavedSearchCollection searches = service.getSavedSearches();
		for (SavedSearch search : searches.values()) {			
			String tableName = search.getName();
			thread = new SplunkRequestThread(ret, tableName, this, true);
			executor.execute(thread);
		}

		// Add an extra table for generic search queries
		thread = new SplunkRequestThread(ret, "DynamicSearch", this, true);
		// DynamicSearch is also recognized by name in getSearchQuery, where the search parameter
		// becomes the search text.
		executor.execute(thread);
				
		IndexCollection indexes = service.getIndexes();
		for (Index i : indexes.values()) {
			boolean usecsv = true;
			
			// CSV output is not used for the _introspection index
			if (i.getName().equals("_introspection"))
				usecsv = false;
			
			// getSearchQuery recognizes this "idx_" prefix and strips it to rebuild "search
			// index=<name>".
			String tableName = "idx_" + i.getName();
			thread = new SplunkRequestThread(ret, tableName, this, usecsv);
			executor.execute(thread);
		}
		
		// No new tasks are accepted after shutdown; the loop then waits until every request thread
		// has finished so ret is complete before it is returned and saved.
		executor.shutdown();
		while(!executor.isTerminated()) {}
		
		if (UnityDriver.DEBUG)
			System.out.println("Schema extraction time: "+(System.currentTimeMillis() - currentTime));
		
		return ret;
	}
	
	public void setFetchSize(int fetchSize, int resultSetType)
	{
		// Do nothing
	}

	/**
	 * Saves the current database into an file on disk.
	 * 
	 * @throws SQLException If an error occurs writing the schema to a file.
	 */
	public void saveSchema(String location) throws SQLException
	{
		if (location == null)
			return;
		try {
			File f = new File(location);
			database.exportXML(f);
		} catch (IOException e) {
			throw new SQLException("Error while saving schema to file: "+e);
		}
	}
	
	/**
	 * Attempts to import an XML-format schema file into the database.  This operation is just a straight
	 * import and it does not attempt to merge like schema files together.
	 */
	public boolean loadSchema(String location) throws SQLException
	{
		try {
			InputStream is = FileManager.openInputFile(location);
			database = schema.importSchema(is);
			schema.addDatabase(database);
			schema.linkForeignKeysAndJoinsAll();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Builds a virtual table using the rows returned by a Splunk search.
	 *
	 * @param url             The URL of the Splunk server.
	 * @param tableName       The name of the table or saved search to query
	 * @param parameters      The parameters attached to the query request.
	 * @param relation        The table referenced by the request.
	 * @param prop            The properties associated with the parsed query.
	 * @param query           The Splunk query being processed.
	 *
	 * @return Returns an Operator object that contains the rows returned by the 
	 *         search.
	 */
	public Operator getRecords(String url, String tableName, HashMap<String, String> parameters, Relation relation, Properties prop, SplunkQuery query) throws SQLException
	{
		int count = Integer.MAX_VALUE;
		
		if (parameters.containsKey("count"))
			count = Integer.parseInt(parameters.get("count"));
		
		// Check the generated search string and see if we are using the HEAD keyword
		// that would cause us to return less records.  We will adjust in this manner
		// as well.
		String searchString = query.getParameter("search");
		// headLimit comes from the raw search parameter, not from the full_search string that
		// getSearchQuery builds later, so a count appended there as a head clause is seen only
		// through the count parameter above.
		int headLimit = Integer.MAX_VALUE;
		if (searchString != null && searchString.contains("head")) {
			try {
				int pos = searchString.lastIndexOf("head");
				// Skips the four letters of "head" plus one separator, so "... | head 100" yields
				// 100. If anything other than digits follows, parseInt throws and headLimit stays
				// at Integer.MAX_VALUE, meaning no limit was found.
				headLimit = Integer.parseInt(searchString.substring(pos + 5));
			} catch (Exception e) { }
		}

		// maxcsvrows is always set once connect has run (default 50000); a non-numeric value
		// throws NumberFormatException here, outside any catch. Export is chosen only when both
		// limits exceed the cutoff and no COUNT(*) is requested: with the default cutoff,
		// count=100 or "head 100" gives CSV, no limit at all gives export.
		int csvRowCutoff = Integer.valueOf(properties.getProperty("maxcsvrows"));
		UnityDriver.debug("Maximum rows used for CSV jobs: " + csvRowCutoff);

		// Choose the submission type based on the number of returned records.  If we get too
		// many records we use streaming export, otherwise a regular job with CSV output is used.
		// The cutoff is set by the maxcsvrows property.
		if (count > csvRowCutoff && headLimit > csvRowCutoff && query.getParameter("countStar") == null) {
			UnityDriver.debug("Using export job with JSON output.");
			return getRecordsExport(url, tableName, parameters, relation, prop, query);
		} else {
			UnityDriver.debug("Using regular job with CSV output.");
			return getRecordsCSV(url, tableName, parameters, relation, prop, query);
		}
	}
	
	/**
	 * Retrieves records from a streaming export on the Splunk server and reads them all
	 * into memory.  The following uses a JSON output format. 
	 * 
	 * @param url             The URL of the Splunk server.
	 * @param tableName       The name of the table or saved search to query
	 * @param parameters      The parameters attached to the query request.
	 * @param relation        The table referenced by the request.
	 * @param prop            The properties associated with the parsed query.
	 * @param query           The Splunk query being processed.
	 * @return Returns an Operator object that contains the rows returned by the search.
	 * @throws SQLException
	 */
	public Operator getRecordsExportMemory(String url, String tableName, HashMap<String, String> parameters, Relation relation, Properties prop, SplunkQuery query) throws SQLException
	{
		InputStream exportSearch = null;
		try	{
			JobArgs jobargs = new JobArgs();
			jobargs.setExecutionMode(JobArgs.ExecutionMode.BLOCKING);
			
			// Building up the parameters to be passed into the export command
			JobExportArgs exportArgs = new JobExportArgs();
			
			if (parameters.containsKey("count"))
				exportArgs.put("count", parameters.get("count"));
			else
				exportArgs.put("count", 0);
			exportArgs.setSearchMode(JobExportArgs.SearchMode.NORMAL);
			exportArgs.setOutputMode(JobExportArgs.OutputMode.JSON);
			
			String searchQuery = getSearchQuery(tableName, query, parameters);
			
			exportSearch = service.export(searchQuery, exportArgs);

			// Read results using the SDK's multi results reader for JSON streams
			MultiResultsReaderJson multiResultsReader = new MultiResultsReaderJson(exportSearch);

			int numAttr = 0;
			Attribute[] attr = null;
			ArrayList<Tuple> rows = new ArrayList<Tuple>();
			Operator op = new ArrayListScan(rows, relation);
			
			TreeSet<String> flds = new TreeSet<String>();
			ArrayList<Event> events = new ArrayList<Event>();
			
			// All events are read before any tuple is built, because the columns are the union of
			// field names across every event; TreeSet keeps them sorted, so columns come out in
			// alphabetical order.
			for (SearchResults searchResults : multiResultsReader) {
			  for (Event event : searchResults) {
			    events.add(event);	
			    flds.addAll(event.keySet());	
			  }
			}
			
			numAttr = flds.size();
			// If the number of attributes is zero then we found no entries in Splunk
			// and we return the empty list
			if (numAttr == 0)
				return op;
			
			Relation.createRelationNoTypes(relation, flds);
			attr = relation.getAttributes();
			
			TypeValue tv = new TypeValue();
			
			// Then put the values into the result set object that is transferred to Unity
			for (int i = 0; i < events.size(); i++)
			{			
				Event event = events.get(i);
				rows.add(buildTuple(relation, attr, numAttr, event, tv));
			}
			
			multiResultsReader.close();
			
			return op;
		} catch (Exception ex) {
			if (ex instanceof TranslateException)
				throw (SQLException)ex;
			else
				throw new SQLException("Error with request.  Request URL: "+url + " Error: " + ex);
		} finally {
			FileManager.closeStream(exportSearch);
		}
	}
	
	/**
	* Retrieves records from a streaming export on the Splunk server.  The following
	* uses a JSON output format.
	* 
	* @param url        The URL of the Splunk server.
	* @param tableName  The name of the table or saved search to query
	* @param parameters The parameters attached to the query request.
	* @param relation   The table referenced by the request.
	* @param prop       The properties associated with the parsed query.
	* @param query      The Splunk query being processed.
	* @return Returns an Operator object that streams the rows returned by the search.
	* @throws SQLException
	*/
	public Operator getRecordsExport(String url, String tableName, HashMap<String, String> parameters, Relation relation,
			Properties prop, SplunkQuery query) throws SQLException
	{
		try	{
			JobArgs jobargs = new JobArgs();
			jobargs.setExecutionMode(JobArgs.ExecutionMode.BLOCKING);
			
			// Building up the parameters to be passed into the export command
			JobExportArgs exportArgs = new JobExportArgs();
			
			if (parameters.containsKey("count"))
				exportArgs.put("count", parameters.get("count"));
			else
				exportArgs.put("count", 0);
			exportArgs.setSearchMode(JobExportArgs.SearchMode.NORMAL);
			exportArgs.setOutputMode(JobExportArgs.OutputMode.JSON);
			
			String searchQuery = getSearchQuery(tableName, query, parameters);
			
			InputStream exportSearch = service.export(searchQuery, exportArgs);

			// Read results using the SDK's multi results reader for JSON streams
			MultiResultsReaderJson multiResultsReader = new MultiResultsReaderJson(exportSearch);
			
			Operator op = null;
			// SplunkScan reads rows from the stream as they are requested instead of loading them
			// all here; init runs before the operator is handed out.
			op = new SplunkScan(multiResultsReader, relation);
			op.init();

			return op;
		} catch (Exception ex) {
			if (ex instanceof TranslateException)
				throw (SQLException)ex;
			else
				throw new SQLException("Error with request.  Request URL: "+url + " Error: " + ex);
		}
	}
	
	/**
	 * Creates a new Tuple for the relation and fills it with values from the event.
	 */
	public static Tuple buildTuple(Relation relation, Attribute[] attr, int numAttr, Event event, TypeValue tv) throws SQLException
	{
		Tuple t = new Tuple(relation);
		// Sized to numAttr and filled in attribute order by the overload below.
		Object[] vals = new Object[numAttr];
		t.setValues(vals);
		return buildTuple(t, attr, numAttr, event, tv);
	}
	
	/**
	 * Updates the Tuple based on values stored in an event object from the Splunk
	 * server.  If the data type of Attribute is not VARCHAR, we will try to derive it
	 * from the string representation of the values.
	 * 
	 * @param t     The Tuple to update.
	 * @param attr  The metadata associated with values in the tuple.
	 * @param event The event containing row data returned from Splunk
	 * @throws SQLException
	 */
	public static Tuple buildTuple(Tuple t, Attribute[] attr, int numAttr, Event event, TypeValue tv) throws SQLException
	{
		Object[] vals = t.getValues();
		Object val = null;
		
		for (int i = 0; i < numAttr; i++)
		{
			val = event.get(attr[i].getName());
			vals[i] = val;
			// Columns not yet VARCHAR are re-typed from each value's string form, so a column's
			// type can change from row to row, and the parsed tv.value is stored in place of the
			// raw string. tv is a scratch holder overwritten for every value.
			if (attr[i].getType() != Types.VARCHAR) {
				Attribute.getTypeByString((String)val, tv);
				vals[i] = tv.value;
				attr[i].setTypeNewType(tv.type, 10000000);
			}
		}
		t.setValues(vals);
		return t;
	}
	
	/**
	 * Retrieves records from a non-streaming search job on the Splunk server.
	 * 
	 * @param url         The URL of the Splunk server.
	 * @param tableName   The name of the table or saved search to query
	 * @param parameters  The parameters attached to the query request.
	 * @param relation    The table referenced by the request.
	 * @param prop        The properties associated with the parsed query.
	 * @param query	      The Splunk query being processed.
	 * 
	 * @return Returns an Operator object that contains the rows returned by the search.
	 * 
	 * @throws SQLException
	 */
	public Operator getRecordsCSV(String url, String tableName, HashMap<String, String> parameters, Relation relation,
			Properties prop, SplunkQuery query) throws SQLException
	{
		InputStream results = null;
		try
		{
			ArrayList<Tuple> rows = new ArrayList<Tuple>();
			Operator op = new ArrayListScan(rows, relation);
			Attribute[] attr = null;
			Event event = null;
			Job job = null;

			// Retrieving the job results in the format of CSV
			JobResultsArgs resultsArgs = new JobResultsArgs();
			
			JobArgs jobargs = new JobArgs();
			jobargs.setExecutionMode(JobArgs.ExecutionMode.BLOCKING);
				
			// When no count is given, 0 is sent, which the Splunk results endpoint treats as no
			// limit.
			if (parameters.containsKey("count"))
				resultsArgs.put("count", parameters.get("count"));
			else
				resultsArgs.put("count", 0);
			resultsArgs.setOutputMode(JobResultsArgs.OutputMode.CSV);
			
			// Create a blocking search job
			String searchQuery = getSearchQuery(tableName, query, parameters);
			job = service.getJobs().create(searchQuery, jobargs);
						
			// With no events the results are never fetched and the operator stays empty (stats
			// still give their row, such as a count of 0).
			if (job.getEventCount() == 0 && query.getParameter("countStar") == null && query.getParameter("stats") == null)
			{
				// We verify that the attribute size is zero to avoid 
				// setting this result if we already have it set
				if (relation.getNumAttributes() == 0)
				{
					attr = new Attribute[1];
					attr[0] = new Attribute("No_Search_Results_Returned", Types.VARCHAR, 100);
					relation.setAttributes(attr);
				}
				
				return op;
			}
			
			results = job.getResults(resultsArgs);
			ResultsReaderCsv reader = new ResultsReaderCsv(results);
			
			// Here we create the attributes we need to populate the relation
			// object so that we know how many attributes exist before we even process
			// event data.
			
			Collection<String> fields = reader.getFields();
			// Columns come from the CSV header before any row is read, so every tuple has the same
			// width.
			Relation.createRelationNoTypes(relation, fields);
			
			int numAttr = relation.getNumAttributes();
			attr = relation.getAttributes();
			
			TypeValue tv = new TypeValue();
			
			// Then put the values into the result set object that is transferred to Unity
			while ((event = reader.getNextEvent()) != null)
			{
				rows.add(buildTuple(relation, attr, numAttr, event, tv));
			}

			// Verify all of the Attribute data types that are currently set to unknown
			// and default them to VARCHAR.
			Relation.verifyAttributeTypes(relation, 10000000);
							
			results.close();
			return op;
		} catch (Exception ex) {
			if (UnityDriver.DEBUG) {
				System.out.println(ex);
				ex.printStackTrace();
			}
			throw new SQLException("Error with request.  Request URL: "+url + " Error: " + ex);
		} finally {
			FileManager.closeStream(results);
		}
	}

	private String getSearchQuery(String tableName, SplunkQuery query, HashMap<String, String> parameters) throws SQLException
	{
		StringBuilder searchQuery = new StringBuilder();
		
		if (tableName.equalsIgnoreCase("DynamicSearch")) {
			String searchq = query.getParameter("search");
			// DynamicSearch text is used as given, with no "search" prefix added; without it
			// everything is searched.
			if (searchq == null)
				searchQuery.append("search *");
			else
				searchQuery.append(searchq);
		} else if (tableName.startsWith("idx_")) {
			// Strips the four-character "idx_" prefix: idx_main becomes "search index=main".
			searchQuery.append("search index="+tableName.substring(4));
		} else {
			// An unknown table name throws TranslateException, which executeQuery and
			// executePreparedQuery rethrow instead of falling back to Unity.
			SavedSearch savedSearch = service.getSavedSearches().get(tableName);
			if (savedSearch == null)
				throw new TranslateException("Table referenced: "+tableName+" is not a Splunk saved search or index name.");
			
			searchQuery.append("search "+savedSearch.getSearch());
		}
		
		String filter = parameters.get("filter");
		if (filter != null)
			searchQuery.append(" AND "+filter);
		
		String countStar = query.getParameter("countStar");
		String stats = query.getParameter("stats");
		
		// Only one of stats, countStar or a field list is appended, in that order of precedence.
		if (stats != null) {
			searchQuery.append(" | ");
			searchQuery.append(stats);
		} else if (countStar != null) {
			searchQuery.append(" | stats count as "+countStar);
		} else {
			String fieldExpr = null;  
			String fields = parameters.get("fields");
			if (fields != null && !fields.equals("*")) {
				// Without an underscore in the requested list, internal underscore fields are
				// removed too: "host,source" gives " | fields host,source | fields - _*". If any
				// requested name contains "_", that removal is skipped so the field is not
				// dropped.
				if ( ! fields.contains("_"))
					fieldExpr = " | fields "+fields + " | fields - _*";
				else
					fieldExpr = " | fields "+fields;
			} else {
				fieldExpr = " | fields *";
			}
			
			searchQuery.append(fieldExpr);
		}
					
		if (parameters.containsKey("sort")) {
			searchQuery.append(" | ");
			searchQuery.append(parameters.get("sort"));
		}
							
		// Head is appended last, after any sort, so it limits the sorted results; count=10 adds "
		// | head 10".
		if (parameters.containsKey("count"))
			searchQuery.append(" | head "+parameters.get("count"));
		
		query.setParameter("full_search", searchQuery.toString());

		if (UnityDriver.DEBUG)
			System.out.println("Splunk search query: " + searchQuery.toString());
		
		return searchQuery.toString();
	}

	public Properties getProperties()
	{
		return this.properties;
	}

	public GlobalCommand getCommand(long stmtId) throws SQLException
	{
		SplunkExecutor exec = executors.get(stmtId);
		if (exec == null)
			return null;
			
		return exec.getGlobalQuery();
	}
}
