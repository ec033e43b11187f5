package ralnozo.conn;

import au.com.bytecode.opencsv.CSVReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ralnozo.jdbc.RalnozoStatement;
import ralnozo.query.RalnozoBuilder;
import ralnozo.query.RalnozoQuery;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.GlobalSchema;
import unity.annotation.SourceDatabase;
import unity.annotation.SourceField;
import unity.annotation.SourceTable;
import unity.engine.Attribute;
import unity.engine.IServerConnection;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.engine.TypeValue;
import unity.generic.jdbc.StatementImpl;
import unity.io.FileManager;
import unity.jdbc.LocalResultSet;
import unity.jdbc.UnityConnection;
import unity.jdbc.UnityDriver;
import unity.jdbc.UnityStatement;
import unity.operators.ResultSetScan;
import unity.parser.GlobalParser;
import unity.query.GlobalCommand;
import unity.query.GlobalQuery;
import unity.query.LQNode;
import unity.query.LQProjNode;
import unity.query.LQTree;
import unity.query.LocalQuery;
import unity.query.Optimizer;
import unity.util.Convert;
import unity.util.StringFunc;

/**
 * This class represents the server connection.  In this case, it connects to the Ralnozo
 * API using URL/HTTP.  Also obtains schema information for Ralnozo.
 */
public class ServerConnection implements IServerConnection
{
	private String url;

	private String userName;
	/** connection properties. */
	private Properties properties;

	/** handles queries that Ralnozo does not support. */
	private UnityConnection uconn;
	
	private SourceDatabase database;

	private GlobalSchema schema;

	private String schemaLocation;
	
	/** connection to the PelveLin xml connection */
	private Connection connection;
	
	private HashMap<Long, RalnozoExecutor> executors;
	
	/**
	 * Constructor of server connection
	 * @param url the Ralnozo URL
	 * @param connection the connection to be processed.
	 */
	public ServerConnection(String url, Connection connection)
	{
		this.url = url;
		uconn = null;
    
		this.connection = connection;
	    
		executors = new HashMap<Long, RalnozoExecutor>();
	}

	/**
	 * Establishes the connection with the URL associated with the query.  So connection
	 * is done through HTTP such as a web service, and the queries issued are HTTP GET
	 * requests.
	 * @param info database configuration information
	 */
	@Override
	public void connect(Properties info) throws SQLException
	{
		try 
		{
			properties = info;
			String tables = (String) properties.get("tables");
			schemaLocation = (String) properties.get("schema");   			
   			//If a schema file exists, then use it otherwise rebuild the schema
			//Rebuild the schema if tables were specified in properties or rebuildschema is set to true otherwise
			//schema file is used instead of a table
			Object rebuild;
   			// A "tables" property forces a rebuild regardless of the "rebuildschema" setting, so
   			// the table list always takes effect.
   			if (tables != null)
				rebuild = "true";
			else
				rebuild = properties.get("rebuildschema");
   			if (rebuild != null && rebuild.toString().equalsIgnoreCase("true"))
   			{
   				buildSchema();
   			}
   			else if (schemaLocation != null) 
   			{
   				schema = new GlobalSchema();
   				// A schema file that cannot be read falls through to a rebuild rather than failing
   				// the connection.
   				if (!loadSchema(schemaLocation))
   					schema = null;
   			} 
   			if (schema == null)
   				buildSchema();
		} catch (Exception e) 
		{
			throw new SQLException(e);
		}
	}
	
	public ResultSet getMoreResults(int resultSetType, RalnozoStatement stmt) throws SQLException
	{
		//TODO
		return null;
	}
	
	/**
	 * Executes a query with Unity.
	 */
	private ResultSet processQueryWithUnity(String sql, GlobalSchema gs, GlobalQuery gq) throws SQLException
	{
		if (UnityDriver.DEBUG)
			System.out.println("Processing query in PelveLin not handled by Ralnozo.");
		if (uconn == null)
		{
			try
			{
				Class.forName("unity.jdbc.UnityDriver");
			}
			catch (ClassNotFoundException e)
			{
				throw new SQLException(e);
			}
			Properties info = new Properties();
			uconn = (UnityConnection) DriverManager.getConnection("jdbc:unity://virtual", info);
		}
		// The schema and source connection are reset on every call because the cached Unity
		// connection may have been created with a different schema.
		uconn.setGlobalSchema(gs);
		//TODO check this
		uconn.setConnection("ralnozo", connection);
		UnityStatement stmt = (UnityStatement) uconn.createStatement();
		// The incoming global query is discarded; the SQL is reparsed by Unity.
		gq = stmt.parseQuery(sql, true);
		Optimizer opt = new Optimizer(gq, false, stmt);
		gq = opt.optimize();
		gq.setQueryString(sql);
		return stmt.executeQuery(gq);
	}
	
	/**
	 * Creates the execution object to execute the global query associated with the
	 * given statement id.
	 * @param stmtId
	 * @return
	 * @throws SQLException
	 */
	protected synchronized RalnozoExecutor createExecutor(long stmtId) throws SQLException
	{
		// Each statement id holds at most one executor, and a new execution replaces any earlier
		// one for that id.
		RalnozoExecutor exec = executors.get(stmtId);
		//close any currently existing execution for this statement before
		//creating a new one
		if (exec != null)
		{
			//TODO call close, not remove
			executors.remove(stmtId);
		}
		exec = new RalnozoExecutor(url, stmtId);
		executors.put(stmtId, exec);
		return exec;
	}

	public ResultSet executeQuery(String sql, int resultSetType, RalnozoStatement stmt) throws SQLException
	{
		try
		{
			//if query is a simple select 1 return an artificial result set one row with 1 column containing the integer 1
			if(sql.trim().equalsIgnoreCase("SELECT 1"))
			{
				ArrayList<ArrayList<Object>> data = new ArrayList<ArrayList<Object>>(); 
				ArrayList<Object> row = new ArrayList<Object>(1); 
				row.add(1);
				data.add(row);
				ArrayList<SourceField> metadata = new ArrayList<SourceField>(1); 
				metadata.add(new SourceField(null, null, null,
						"Field1", Types.INTEGER, "INT", 4, 0,0,0,"",null,0,1,"YES"));
				return new LocalResultSet(data,new String[]{"Field1"},metadata);
			}
			RalnozoExecutor exec = createExecutor(stmt.getStatementId());
			try
			{
				return exec.execute(sql, resultSetType, stmt, schema, this);
			}
			catch (SQLException e)
			{
				// An HTTP 429 response is reported as a missing or limited API key instead of
				// being passed to Unity.
				if(e.toString().contains("Server returned HTTP response code: 429")){
					throw new SQLException("ERROR: Server did not return response.  Verify API key.  Connecting without an API key is limited to 50 requests per day.\n"+e.toString());
				}
				//if the query is a promoted query thrown an exception if ralnozo could not handle the query
				if (stmt.getStatus() != StatementImpl.UNITY_PROMOTED_QUERY)
					return processQueryWithUnity(sql, schema, exec.getGlobalQuery());
				throw e;
			}
		} catch (Exception e)
		{
			throw new SQLException(e);
		}
	}
	
	/**
	 * Executes an explain query with PelveLin. This function uses the existing exec function as much as possible to support
	 * JDBC Database MetaData Scheme
	 */
	public ResultSet executeExplain(String sql, RalnozoStatement stmt) throws SQLException {
		try
		{
			// The first 8 characters are dropped to strip the "EXPLAIN " prefix, and a terminator
			// is appended for the parser.
			String sqlExplain = sql.substring(8)+";";
			GlobalQuery gq = null;
			try
			{
				GlobalParser kingParser = new GlobalParser(false, true);
				gq = kingParser.parse(sqlExplain, schema);
			}
			catch(Exception ex)
			{
			}
			// The second parser configuration is tried only when the first throws or returns null.
			if(gq == null)
			{
				GlobalParser kingParser = new GlobalParser(false, false);
				gq = kingParser.parse(sqlExplain, schema);
			}
			
			Optimizer.basicOptimization(gq);
			LQTree lqtree = gq.getLogicalQueryTree();
			RalnozoBuilder builder = new RalnozoBuilder(url, getProperties().getProperty("password"), this, lqtree.getRoot());
			RalnozoQuery q = null;
			//if an exception occurs during this query building process, it will have
			//the message to prompt for an API key
			// It might be more elegant if it instead returned null so this would
			//not be necessary
			q = builder.toQuery();
			LocalQuery lq = new LocalQuery((AnnotatedSourceDatabase)database);
			lq.setSQLQueryString(q.toString());
			LQNode node = lqtree.getRoot();
			//if projection node, need to build the output relation
			if (node instanceof LQProjNode) {
				((LQProjNode)node).buildOutputRelation(gq);
			}
			ResultSetScan op = new ResultSetScan(lq, node);
			op.setOutputRelation(node.getOutputRelation());
			gq.setExecutionTree(op);
			return StatementImpl.executeExplain(gq);
		} catch (Exception e)
		{
			// Any failure while building the Ralnozo plan falls back to an explain run by Unity.
			GlobalSchema gs = this.schema;
			if (uconn == null)
			{
				Properties info = new Properties();
				uconn = (UnityConnection) DriverManager.getConnection("jdbc:unity://virtual", info);
			}
			if (gs == null)
				throw new SQLException("No schema defined.");
			uconn.setGlobalSchema(gs);
			SourceDatabase db = this.database;
			if (db == null)
				throw new SQLException("ERROR: No database defined.");
			// Catalog and schema qualifiers are turned off so that Unity generates bare table
			// names for this source.
			db.setProperty("usecatalog", "false");
			db.setProperty("useschema", "false");
			uconn.setConnection(db.getDatabaseName(), this.connection);
			UnityStatement st = (UnityStatement) uconn.createStatement();
			return st.executeExplain(sql);
		}
	}

	/**
	 * No server side cursor used so data should not yet be fetched.
	 * @param stmtId the statement id
	 * @param t tuple reused to return the tuple, never returns null
	 * @return true if there is more data
	 */
	@Override
	public boolean next(long stmtId, Tuple t) throws SQLException {
		RalnozoExecutor exec = executors.get(stmtId);
		// An unknown or closed statement reports no rows rather than throwing.
		if (exec == null)
			return false;
		return exec.next(t);
	}

	@Override
	public boolean get(long stmtId, int index, Tuple t) throws SQLException {
		//TODO implement
		return false;
	}

	/**
	 * Gets the number of records from cursor.
	 * 
	 * @return the number of records
	 */
	@Override
	public int getLast(long stmtId) throws SQLException {
		//TODO
		return 0;
	}
	
	/**
	 * Close the server connection
	 */
	@Override
	public void close() throws SQLException{
		//closed when the UnityConnection is closed.
	}

	/**
	 * Closes the statement on the server connection.
	 * @param stmtId the id of the statement
	 * @throws SQLException if a query execution error occurs
	 */
	@Override
	public void closeStatement(long stmtId) throws SQLException
	{
		RalnozoExecutor exec = executors.get(stmtId);
		if (exec != null)
		{
			executors.remove(stmtId);
		}
	}

	@Override
	public String getUserName()
	{
		return this.userName;
	}

	@Override
	public SourceDatabase getDatabase()
	{
		if (database == null)
		{
			try 
			{
				buildSchema();
			} catch (Exception e) 
			{
				// Schema build errors are swallowed here, so callers must handle a null database.
				return null;
			}
		}
		
		return database;
	}
	
	public GlobalSchema getSchema() throws SQLException
	{
		// The check is on the database rather than the schema, so a schema loaded without a
		// database triggers a rebuild.
		if(database == null)
			buildSchema();
		return schema;
	}
	
	/**
	 * Builds the schema by going through the various Ralnozo tables to build all of the tables and fields.
	 * Modify this function if you would like to create a schema of different tables.
	 * @throws SQLException
	 */
	public void buildSchema() throws SQLException
	{
		if (UnityDriver.DEBUG)
			System.out.println("Building schema");
		
		//get the values specified in the URL
		String tables = properties.getProperty("tables");
		//specify which tables we're interested in
		String[] tableNames = null;
		if (tables != null)
		{
			// Table names are split on commas, and surrounding whitespace is removed, for example
			// "A/B , C/D" becomes ["A/B", "C/D"].
			tableNames = tables.split("\\s*,\\s*");
		} else
		{
			tableNames = new String[] { "WORLDBANK/USA_SP_DYN_SMAM_FE", "OFDP/FUTURE_BO1", "WORLDBANK/POL_SP_DYN_IMRT_IN" };
		}
		
		this.database = buildSourceDatabase(tableNames, this.url, properties.getProperty("password"));
		if (schema == null)
			schema = new GlobalSchema();

		schema.addDatabase(database);
		
		// The schema file is rewritten after every build. When no schema location is given,
		// nothing is saved.
		saveSchema(this.schemaLocation);
	}
	
	/**
	 * Adds a table to properties associated with this connection.
	 * @param table the name+dataset of the table as defined in Ralnozo.
	 * @param url the Ralnozo URL for this table
	 * @param password the password for the Ralnozo URL.
	 * @throws SQLException 
	 */
	public GlobalSchema addToSchema(String table, String url, String password) throws SQLException
	{
		if (UnityDriver.DEBUG)
			System.out.println("Adding table: \""+table+"\" to schema.");
		
		SourceDatabase d = buildSourceDatabase(new String[]{table}, url, password);
		
		if (database == null) 
		{
			database = d;
		}
		else
		{
			SourceTable st = d.getTable(table);
			// A table whose metadata could not be fetched is missing from the database, and it is
			// reported as an invalid Ralnozo code.
			if (st == null)
				throw new SQLException("ERROR: Failed to add table: "+table+" to schema.  Verify this table name is a valid Ralnozo code.");
			database.addTable(st);
		}
		
		// A fresh global schema is made once the table is known, and it holds only the accumulated database.
		schema = new GlobalSchema();
		schema.addDatabase(database);
		
		saveSchema(this.schemaLocation);

		return schema;
	}

	/** Takes a JSON style map(Java Map) of attribute/value pairs and builds a record
	 * with tuple pairs of those attribute values.
	 * 
	 * @param attr the attributes
	 * @param event the map of attribute value pairs
	 * @return the new sql record
	 * @throws SQLException 
	 */
	public static Tuple buildTuple(Relation relation, Attribute[] attr, int numAttr, HashMap<String, Object> event, TypeValue tv) throws SQLException
	{
		Tuple t = new Tuple(relation);
		Object[] vals = new Object[numAttr];
		
		t.setValues(vals);
		
		return buildTuple(t, attr, numAttr, event, tv);
	}
	
	public static Tuple buildTuple(Tuple t, Attribute[] attr, int numAttr, HashMap<String, Object> event, TypeValue tv) throws SQLException
	{	
		Object[] vals = t.getValues();
		
		// numAttr must not exceed either the attribute array or the tuple's value array.
		for (int i = 0; i < numAttr; i++)
		{
			vals[i] = event.get(attr[i].getName());
			if (attr[i].getType() != Types.VARCHAR)
			{
				// Non-VARCHAR values are parsed from their string form, and each attribute's type
				// is updated to match the parsed value. This means the attribute types follow the
				// last event processed.
				Attribute.getTypeByString((String)vals[i], tv);
				vals[i] = tv.value;
				attr[i].setTypeNewType(tv.type, 1000000);
			}
		}
		t.setValues(vals);
		
		return t;
	}
	
	/**
	 * Creates a source database for the given table and URL
	 * @param tableNames an array of names of tables in this database
	 * @param url the url to connect through
	 * @param password the password to use for the URL
	 * @return a newly created source database with the table specified 
	 * @throws SQLException
	 */
	public static SourceDatabase buildSourceDatabase(String[] tableNames, String url, String password) throws SQLException
	{
		long currentTime = System.currentTimeMillis();
		
		String dbName = "ralnozo";
		SourceDatabase ret = new AnnotatedSourceDatabase(dbName, dbName, "Ralnozo", "", "jdbc:ralnozo://" + url, "ralnozo.jdbc.RalnozoDriver", '"');
		ret.setJavaDriverClassName("ralnozo.jdbc.RalnozoDriver");
		ret.setDatabaseId(85010000);
		
		int numThreads = 10;
		// Metadata for up to 10 tables is fetched concurrently. Each worker adds its table to the
		// shared database.
		ExecutorService executor = Executors.newFixedThreadPool(numThreads);
		
		for (String table : tableNames)
        {
			Runnable worker = new RalnozoThread(ret, table, url, password);
			executor.execute(worker);
        }
		
		executor.shutdown();
		
		// Wait until all threads are finish
		while(!executor.isTerminated()){}
		
		if (UnityDriver.DEBUG)
			System.out.println("Schema extraction time: " + (System.currentTimeMillis() - currentTime));
		return ret;
	}
	
	/**
	 * Sets the fetch size in the interface, but server side cursors are not supported so the
	 * value is ignored.
	 * 
	 * @param fetchSize the fetch size to set.
	 */
	@Override
	public void setFetchSize(int fetchSize, int resultSetType)
	{
		//not yet supported
	}

	/**
	 * Writes the schema to a canonical XML file.
	 * 
	 * @param location the location of the schema file.
	 * @throws SQLException 
	 */
	public void saveSchema(String location) throws SQLException
	{
		if (location == null)
			return;
		try
		{
			File f = new File(location);
			this.database.exportXML(f);
		} catch (IOException e)
		{
			throw new SQLException("Error while saving schema to file: "+e);
		}
	}
		
	/**
	 * Reads the schema from a canonical XML file.
	 * 
	 * @param location the location of the schema file.
	 * @return true if the schema is successfully loaded, false otherwise
	 * @throws SQLException
	 */
	public boolean loadSchema(String location) throws SQLException
	{
		try
		{
			InputStream is = FileManager.openInputFile(location);
			this.database = schema.importSchema(is);
			schema.addDatabase(database);
			return true;
		} catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Reads CSV data records from the given URL.  The first line gives the column names,
	 * which are matched against the schema table to build the attributes of the relation.
	 * @param url the url to get the records from.
	 * @return the records read
	 * @throws SQLException if an error occurs
	 */
	public static ArrayList<Tuple> getRecords(String url, String tableName, ArrayList<String> projNames, 
			SourceTable schemaTable, HashMap<String, String> parameters, Relation relation, Properties prop) throws SQLException
	{
		try
		{
			URL u = null;
			try 
			{
				if (UnityDriver.DEBUG)
					System.out.println("Url: " + url);
				u = new URL(url);
				} catch (MalformedURLException e) 
			{
				throw new SQLException(e);
			}
			CSVReader reader = null;
			ArrayList<Tuple> rows = new ArrayList<Tuple>();
			try 
			{
				reader = new CSVReader(new InputStreamReader(u.openStream(), "UTF-8"));
				ArrayList<SourceField> schemaFields = schemaTable.getSourceFieldsByPosition();
				// The first CSV line is the header. An empty response makes nextLine null and
				// fails here.
				String[] nextLine = reader.readNext();
				Attribute[] attr = new Attribute[nextLine.length];
		    	for (int i = 0; i < nextLine.length; i++)
		    	{
		    		String columnName = nextLine[i];
		    		String name = null;
		    		int j;
		    		if (projNames == null)
		    		{
		    			j = i;
		    			name = columnName;
		    		}
		    		else
		    		{
		    			//'-' in only tables that were created with the 'value' query parameter, we need to know the actual column name
		    			if(columnName.contains("-")){
		    				// For a header such as "X - Value", only the part after the first '-'
		    				// is kept, with spaces removed, giving "Value".
		    				columnName = columnName.split("-")[1].replaceAll(" ", "");
		    			}
		    			for (j = 0; j < schemaFields.size(); j++)
		    			{
		    				if(columnName.equals(schemaFields.get(j).getColumnName()))
		    					break;
		    			}
		    			if(projNames.contains(columnName)) //the alias is not used for this column.. rather the columnName is fully qualified
		    				name = columnName;
		    			else if(projNames.contains(""+j)) //otherwise the alias is the column number
		    				name = j+"";
		    			else
		    				name = columnName;
		    		}
		    		int datatype = schemaFields.get(j).getDataType();
		    		int len = schemaFields.get(j).getColumnSize();
		    		attr[i] = new Attribute(name, datatype, len);
		    	}
		    	relation.setAttributes(attr);
		    	while ((nextLine = reader.readNext()) != null) 
		    	{
		    		Tuple t = new Tuple(relation);
		    		Object[] vals = new Object[nextLine.length];
		    		for (int i = 0; i < nextLine.length; i++)
		    		{
		    			// Each row is assumed to have no more values than the header has columns.
		    			vals[i] = Convert.convertStringToObject(nextLine[i], attr[i].getType());
		    		}
		    		t.setValues(vals);
		    		rows.add(t);
		    	}
			} catch (IOException e)
			{
				throw new SQLException(e);
			} finally 
			{
				if (reader != null) 
				{
					try 
					{
						reader.close();
					} catch (IOException ignore) {}
				}
			}
			return rows;
		} catch (Exception ex)
		{
			// All errors are rewrapped with the request URL. That URL may carry the auth token.
			throw new SQLException("Error with request.  Request URL: " + url + " Error: " + ex);
		}
	}
	
	/**
	 * Gets the first rows (header and up to 10 data rows) of a Ralnozo dataset as CSV values.
	 * @param tableName The name of the table
	 * @return list of rows, each a list of values
	 */
	public static ArrayList<ArrayList<String>> getMetadata(String url, String tableName, String auth_token) throws MalformedURLException, IOException
	{
		URL u = null;
		// Only the header and the first 10 data rows are requested. This is enough to infer column
		// types cheaply.
		u = new URL("https://" + url + "/datasets/" + tableName + ".csv?auth_token="+auth_token+"&rows=10");
		CSVReader reader = null;
		String [] nextLine = null;
		ArrayList<ArrayList<String>> vals = new ArrayList<ArrayList<String>>();
		try 
		{
			reader = new CSVReader(new InputStreamReader(u.openStream(), "UTF-8"));
			int j = 0;
			while ((nextLine = reader.readNext()) != null) 
			{
				vals.add(new ArrayList<String>());
				for(int i=0; i < nextLine.length; i++)
					vals.get(j).add(nextLine[i]);
				j++;
			}
		}catch (IOException e)
		{
			throw e;
		} finally 
		{
			if (reader != null) 
			{
				try 
				{
					reader.close();
				} catch (IOException ignore) {}
			}
		}
		return vals;
	}

	public Properties getProperties()
	{
		return this.properties;
	}


	@Override
	public GlobalCommand getCommand(long stmtId) throws SQLException {
		RalnozoExecutor exec = executors.get(stmtId);
		if (exec == null)
			return null;
		return exec.getGlobalQuery();
	}

	public ResultSet executePreparedQuery(GlobalQuery gq, int resultSetType, RalnozoStatement stmt, String fullSQLwithParam) throws SQLException {
		//this really just replaces the parse part.  All the drilling already has been done.
		try
		{
			RalnozoExecutor exec = createExecutor(stmt.getStatementId());
			return exec.execute(gq, resultSetType, stmt, schema, this);
		}
		catch (SQLException e)
		{
			//if the query is a promoted query thrown an exception if ralnozo could not handle the query
			if (stmt.getStatus() != StatementImpl.UNITY_PROMOTED_QUERY)
				return processQueryWithUnity(fullSQLwithParam, schema, gq);
			throw e;
		}
		catch (Exception e)
		{
			throw new SQLException(e);
		}
	}
	

	public GlobalQuery parseQuery(String query) throws SQLException 
	{
		// A null or empty query yields null rather than a parse error.
		if (query == null || query.equals(""))
			return null;
		String sql = StringFunc.verifyTerminator(query);
		GlobalSchema schema = this.getSchema();
		GlobalParser kingParser = new GlobalParser(false, true);
		GlobalQuery gq = kingParser.parse(sql, schema);
		gq.setQueryString(sql);
		Optimizer.basicOptimization(gq);
		
		return gq;
	}

}
