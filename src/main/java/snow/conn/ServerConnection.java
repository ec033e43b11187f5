/*
 * Implements the server side of a JDBC connection to a ServiceNow instance. connect stores the
 * settings, registers credentials, and builds or loads a GlobalSchema that describes the
 * instance's tables. Queries run on one SNowExecutor per statement id, kept in the executors map
 * so that next, getCommand and closeStatement can find them. When native execution fails, the same
 * query goes to a lazily created Unity virtual connection that shares this schema and JDBC
 * connection. Schemas are built from SOAP getRecords calls fetched in parallel row windows, then
 * one RequestThread per table is submitted to a pool. connect must run first, because properties,
 * and with it the credentials and thread counts, is only assigned there.
 */
package snow.conn;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.apache.commons.codec.binary.Base64;

import snow.jdbc.SNowStatement;
import snow.query.SNowBuilder;
import snow.query.SNowQuery;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.AnnotatedSourceField;
import unity.annotation.AnnotatedSourceForeignKey;
import unity.annotation.AnnotatedSourceKey;
import unity.annotation.GlobalSchema;
import unity.annotation.SourceDatabase;
import unity.annotation.SourceField;
import unity.annotation.SourceForeignKey;
import unity.annotation.SourceKey;
import unity.annotation.SourceTable;
import unity.engine.Attribute;
import unity.engine.IServerConnection;
import unity.engine.Relation;
import unity.engine.Tuple;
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
import unity.util.SecureAuthenticator;
import unity.util.StringFunc;

public class ServerConnection implements IServerConnection {

	/* Properties */
	private String url;

	/**
	 * Holds the settings given to connect. connect writes its defaults back into this same object,
	 * so getUserName, getRecords and getThreads later read the filled-in values.
	 */
	private Properties properties;

	/**
	 * Virtual Unity connection used for fallback execution and explain. It is created on first
	 * need, reused afterwards, and closed by close.
	 */
	private UnityConnection uconn;

	/**
	 * The SourceDatabase that describes the instance. It is set by buildSchema or loadSchema and
	 * is also the object registered in schema.
	 */
	private SourceDatabase database;

	private GlobalSchema schema;

	private String schemaLocation; // location of xml file which stores schema

									// information

	private Connection connection;

	/**
	 * Maps each statement id to its executor. createExecutor replaces an entry, closeStatement
	 * removes one, and close empties the map.
	 */
	private HashMap<Long, SNowExecutor> executors;

	/* Constructor */
	public ServerConnection(String url, Connection connection) {
		this.url = url;
		uconn = null;
		this.connection = connection;
		executors = new HashMap<Long, SNowExecutor>();
	}

	/* Methods */

	@Override
	public void connect(Properties info) throws SQLException {
		try {
			// Each missing setting gets a default that is stored back, so an absent batchsize
			// becomes "1000" and an absent threads becomes "5".
			properties = info;
			String userid = info.getProperty("user");
			if (userid == null) {
				userid = "admin";
				properties.setProperty("user", userid);
			}
			String password = info.getProperty("password");
			if (password == null) {
				password = "admin";
				properties.setProperty("password", password);
			}
			String batchsize = info.getProperty("batchsize");
			if (batchsize == null) {
				batchsize = "1000";
				properties.setProperty("batchsize", batchsize);
			}
			String threads = info.getProperty("threads");
			if (threads == null) {
				threads = "5";
				properties.setProperty("threads", threads);
			}

			// Authenticate using the SecureAuthenticator. If authentication
			// fails, a driver exception is thrown here and the connection is
			// not made.

			SecureAuthenticator authenticator = SecureAuthenticator.getInstance();
			try {
				// Credentials are tied to port 443 of the host. The authenticator is then
				// installed as the JVM-wide default Authenticator, which affects every URL
				// connection in the process, not only this one.
				authenticator.register(new URL("https://" + url + ":443"), new PasswordAuthentication(userid, password.toCharArray()));
				Authenticator.setDefault(authenticator);
			} catch (Exception e) {
				// Any failure here is reported as an authentication error, including a host string
				// that does not form a valid URL.
				throw new SQLException("Error authenticating with ServiceNow.  Check user id and password.\n" + e);
			}

			/*
			 * Build/Load schema. We process the following parameters: 
			 * tables - A list of comma separated table names to import
			 * (default: null)
			 * 
			 * rebuildschema - Rebuild the schema from ServiceNow. (default:
			 * false) 
			 * schema - Location to load the schema.  Note that if the "tables" parameter is specified, this schema is not loaded.
			 * 
			 * 
			 * If rebuildschema is false and a "schema" parameter is provided,
			 * tries to load the schema file.
			 */

			String tables = (String) properties.get("tables");
			// A tables list forces a rebuild, and in that case schemaLocation is never read.
			// saveSchema inside buildSchema then sees whatever schemaLocation held, which is null
			// on a fresh object, and skips saving.
			Object rebuild;
		
			// if tables are specified from the URL, rebuild the schema from
			// ServiceNow

			if (tables != null)
				rebuild = "true";
			else {
				rebuild = properties.get("rebuildschema");
				schemaLocation = (String) properties.get("schema");
			}

			// equalsIgnoreCase accepts "TRUE" or "True". Any other value, for example "yes", falls
			// through to loading from schemaLocation.
			if (rebuild != null && rebuild.toString().equalsIgnoreCase("true"))
				buildSchema();
			else if (schemaLocation != null) {
				schema = new GlobalSchema();
				// loadSchema imports into schema, so schema must exist first. A failed load resets
				// it to null so the check below builds instead.
				if (!loadSchema(schemaLocation))
					schema = null;
			}

			// Whether no location was given or loading failed, connect always ends with a schema.
			if (schema == null)
				buildSchema();
		} catch (Exception e) {
			// Every failure, including an SQLException, is rethrown wrapped as the cause of a new
			// SQLException.
			throw new SQLException(e);
		}

	}
	
	public ResultSet getMoreResults(int resultSetType, SNowStatement stmt)
	throws SQLException {
		// Always returns null, so callers see no further result sets.
		return null;
	}

	/**
	 * Runs a query through the Unity engine. It either parses the SQL text or, when gq is given,
	 * re-optimizes that already-parsed query.
	 */
	private ResultSet processQueryWithUnity(String sql, GlobalSchema gs, GlobalQuery gq) throws SQLException {
		if (UnityDriver.DEBUG)
			System.out.println("Processing query in PelveLin not handled by ServiceNow.");

		if (uconn == null) {
			try {
				// Loading the class registers the Unity driver before DriverManager looks up the
				// "jdbc:unity" URL.
				Class.forName("unity.jdbc.UnityDriver");
			} catch (java.lang.ClassNotFoundException e) {
				throw new SQLException(e);
			}
			Properties info = new Properties();
			uconn = (UnityConnection) DriverManager.getConnection("jdbc:unity://virtual", info);
		}
		// Schema and connection are set on every call, so the shared uconn always works on the
		// current schema object. The name "servicenow" matches the database name that
		// buildSourceDatabase assigns.
		uconn.setGlobalSchema(gs);
		uconn.setConnection("servicenow", connection);
		UnityStatement stmt = (UnityStatement) uconn.createStatement();

		// With no parsed query, the text is parsed by the statement. Otherwise the Unity Optimizer
		// runs on gq with this statement, and the SQL text is reattached to the result.
		if (gq == null) {
			gq = stmt.parseQuery(sql, true);
		} else {
			Optimizer opt = new Optimizer(gq, false, stmt);
			gq = opt.optimize();
			gq.setQueryString(sql);
		}

		return stmt.executeQuery(gq);
	}

	public GlobalQuery parseQuery(String query) throws SQLException {
		// null or "" yields null instead of a parse error.
		if (query == null || query.equals(""))
			return null;

		String sql = StringFunc.verifyTerminator(query);
		// getSchema builds the schema when no database exists yet, so the first parse can trigger
		// a full metadata fetch.
		GlobalSchema schema = getSchema();

		GlobalParser kingParser = new GlobalParser(false, true);
		GlobalQuery gq = kingParser.parse(sql, schema);
		gq.setQueryString(sql);

		// Callers receive a query that has already had basic optimization applied.
		Optimizer.basicOptimization(gq);

		return gq;
	}

	/**
	 * Keeps at most one executor per statement. An existing one is closed before replacement, so
	 * only the latest query's rows stay reachable through next. Synchronized on this connection.
	 */
	protected synchronized SNowExecutor createExecutor(long stmtId)
	throws SQLException {
		SNowExecutor exec = executors.get(stmtId);
		if (exec != null) {
			exec.close();
			executors.remove(Long.valueOf(stmtId));
		}
		exec = new SNowExecutor(url, stmtId);
		executors.put(stmtId, exec);
		return exec;
	}

	public ResultSet executeQuery(String sql, int resultSetType, SNowStatement stmt)
	throws SQLException {
		try {
			// A bare "SELECT 1" (a connection check) is answered locally with one row holding 1.
			if (sql.trim().equalsIgnoreCase("SELECT 1")) {
				ArrayList<ArrayList<Object>> data = new ArrayList<ArrayList<Object>>();
				ArrayList<Object> row = new ArrayList<Object>(1);
				row.add(Integer.valueOf(1));
				data.add(row);
				ArrayList<SourceField> metadata = new ArrayList<SourceField>(1);
				metadata.add(new SourceField(null, null, null, "Field1", Types.INTEGER, "INT", 4, 0, 0, 0, "", null, 0, 1, "YES"));
				return new LocalResultSet(data, new String[] { "Field1" }, metadata);
			}
			// Creating the executor discards any earlier executor of the same statement.
			SNowExecutor exec = createExecutor(stmt.getStatementId());
			try {
				return exec.execute(sql, resultSetType, stmt, schema, this);
			} catch (SQLException e) {
				// If native execution fails, the query is retried through PelveLin, reusing the
				// parsed query when one exists. A statement already promoted to Unity rethrows
				// instead, so it does not retry again.
				if (stmt.getStatus() != StatementImpl.UNITY_PROMOTED_QUERY)
					return processQueryWithUnity(sql, schema, exec.getGlobalQuery());
				// A promoted statement's error is rethrown here, and the outer catch then wraps it
				// again.
				throw e;
			}
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	public ResultSet executeExplain(String sql, SNowStatement stmt) throws SQLException {
		ResultSet rs = null;

		try {
			// Drops the first eight characters, the length of "EXPLAIN " including its space. For
			// example, "EXPLAIN SELECT a FROM t" becomes "SELECT a FROM t;". Shorter input throws
			// and ends in the fallback below.
			String sqlExplain = sql.substring(8) + ";";
			GlobalQuery gq = null;
			// The first parser attempt swallows any error and leaves gq null, so the second parser
			// below runs.
			try {
				GlobalParser kingParser = new GlobalParser(false, true);
				gq = kingParser.parse(sqlExplain, schema);
			} catch (Exception e) {
			}
			if (gq == null)
			{
				// Retry with the other parser flag. An error from this attempt propagates to the
				// fallback.
				GlobalParser kingParser = new GlobalParser(false, false);
				gq = kingParser.parse(sqlExplain, schema);
			}
			Optimizer.basicOptimization(gq);
			LQTree lqtree = gq.getLogicalQueryTree();
			// SNowBuilder turns the logical tree root into native query text. That text is wrapped
			// in a LocalQuery, which requires database to be an AnnotatedSourceDatabase, the type
			// buildSourceDatabase creates.
			SNowBuilder builder = new SNowBuilder(url, lqtree.getRoot());
			SNowQuery q = builder.toQuery();
			LocalQuery lq = new LocalQuery((AnnotatedSourceDatabase) database);
			lq.setSQLQueryString(q.toString());
			LQNode node = lqtree.getRoot();
			// A projection root builds its output relation first, because the scan copies it on
			// the next lines.
			if (node instanceof LQProjNode)
				((LQProjNode) node).buildOutputRelation(gq);
			ResultSetScan op = new ResultSetScan(lq, node);
			op.setOutputRelation(node.getOutputRelation());
			gq.setExecutionTree(op);
			// Explains the execution tree made of the single ResultSetScan over the native query.
			rs = StatementImpl.executeExplain(gq);
			return rs;
		} catch (Exception e) {
			// Fall back to explaining the query through PelveLin
			GlobalSchema gs = schema;
			if (uconn == null) {
				Properties info = new Properties();
				uconn = (UnityConnection) DriverManager.getConnection("jdbc:unity://virtual", info);
			}
			if (gs == null)
				throw new SQLException("No schema defined.");
			uconn.setGlobalSchema(gs);

			SourceDatabase db = database;
			if (db == null)
				throw new SQLException("ERROR: No database defined.");

			// These properties are set on the shared database object, so they remain in effect for
			// later users of database and schema.
			db.setProperty("usecatalog", "false");
			db.setProperty("useschema", "false");

			uconn.setConnection(db.getDatabaseName(), connection);
			UnityStatement st = (UnityStatement) uconn.createStatement();
			// The Unity path receives the original sql with its EXPLAIN prefix still attached.
			rs = st.executeExplain(sql);
			return rs;
		}
	}

	/**
	 * Runs a parsed prepared query natively. On failure it retries through Unity with the same
	 * GlobalQuery, using fullSQLwithParam as its text.
	 */
	public ResultSet executePreparedQuery(GlobalQuery gq, int resultSetType, SNowStatement stmt,
	String fullSQLwithParam) throws SQLException {
		try {
			SNowExecutor exec = createExecutor(stmt.getStatementId());
			return exec.execute(gq, resultSetType, stmt, schema, this);
		} catch (SQLException e) {
			if (stmt.getStatus() != StatementImpl.UNITY_PROMOTED_QUERY)
				return processQueryWithUnity(fullSQLwithParam, schema, gq);
			throw e;
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public boolean next(long stmtId, Tuple t) throws SQLException {
		// With no executor, for example after closeStatement, the statement simply reports no more
		// rows.
		SNowExecutor exec = executors.get(stmtId);
		if (exec == null)
			return false;
		return exec.next(t);
	}

	@Override
	public boolean get(long stmtId, int index, Tuple t) throws SQLException {
		// Returns false for every index, so no positioned row is ever filled.
		return false;
	}

	@Override
	public int getLast(long stmtId) throws SQLException {
		// Always reports 0.
		return 0;
	}

	@Override
	public void close() throws SQLException {
		// Closes every statement's executor before clearing the map, then closes uconn only if it
		// was created.
		Iterator<SNowExecutor> it = executors.values().iterator();
		while (it.hasNext())
			it.next().close();
		executors.clear();
		if (uconn != null)
			uconn.close();
	}

	@Override
	public void closeStatement(long stmtId) throws SQLException {
		// Unknown or already-closed ids are ignored, so repeated calls are harmless.
		SNowExecutor exec = executors.get(stmtId);
		if (exec != null) {
			exec.close();
			executors.remove(Long.valueOf(stmtId));
		}
	}

	@Override
	public String getUserName() {
		// properties is only set by connect, so this needs a prior connect.
		return properties.getProperty("user");
	}

	@Override
	public SourceDatabase getDatabase() {
		// Builds lazily. A build failure yields null instead of an exception.
		if (database == null)
			try {
				buildSchema();
			} catch (Exception e) {
				return null;
			}
		return database;
	}

	public GlobalSchema getSchema() throws SQLException {
		// Same lazy build as getDatabase, but here build errors propagate to the caller.
		if (database == null)
			buildSchema();
		return schema;
	}

	/**
	 * This method builds/rebuilds the local schema. It results in a local
	 * SourceDatabase which describes the ServiceNow schema.
	 * 
	 * @throws SQLException
	 */

	public void buildSchema() throws SQLException {

		// A tables property selects the table-list path in buildSourceDatabase. Otherwise the
		// whole dictionary is read.
		String tables = properties.getProperty("tables");

		if (UnityDriver.DEBUG) {
			if (tables != null)
				System.out.println("Building schema. Tables: " + tables);
			else
				System.out.println("Building schema");
		}

		// Each call replaces database with a freshly built one.
		database = buildSourceDatabase(tables);

		// An existing GlobalSchema is reused and receives the new database. Foreign keys are
		// linked only after the add.
		if (schema == null)
			schema = new GlobalSchema();
		schema.addDatabase(database);
		schema.linkForeignKeysAndJoinsAll();
		// Saves only when schemaLocation is set.
		saveSchema(schemaLocation);
	}

	// ThreadPool size for building the schema
	private static int MAX_THREADS = 50;

	/**
	 * This method builds the SourceDatabase object that describes the ServiceNow
	 * schema
	 * 
	 * @throws SQLException
	 */

	public SourceDatabase buildSourceDatabase(String tables) throws SQLException {
		String dbName = "servicenow";
		SourceDatabase ret = new AnnotatedSourceDatabase(dbName, dbName, "ServiceNow", "Calgary", "jdbc:snow://" + url,"snow.jdbc.SNowDriver", '"');
		ret.setJavaDriverClassName("snow.jdbc.SNowDriver");
		ret.setDatabaseId(82030000);

		// A null table list reads every table from sys_dictionary. Otherwise only the named tables
		// are built.
		if (tables == null)
			buildSchemaFromDictionary(ret);
		else
			buildSchemaFromTableList(ret, tables);

		return ret;
	}

	/**
	 * builds the list of tables by checking the sys_dictionary table on the
	 * ServiceNow Source.
	 * 
	 * @param db
	 * @throws SQLException
	 */

	private void buildSchemaFromDictionary(SourceDatabase db) throws SQLException {

		long currentTime = System.currentTimeMillis();
		// Only these four columns are parsed from each sys_dictionary row.
		Attribute[] attrs = new Attribute[] { 
				new Attribute("element", Types.VARCHAR, 0), 
				new Attribute("name", Types.VARCHAR, 0),
				new Attribute("internal_type", Types.VARCHAR, 0),
				new Attribute("reference", Types.VARCHAR, 0)
		};
		Relation r = new Relation(attrs);
		// Sent as __exclude_columns so that the listed dictionary columns are left out of the
		// request.
		String excludeFields = "active,array,attributes,audit,calculation,choice,choice_field,choice_table,comments,create_roles,"
				+ "default_value,defaultsort,delete_roles,dependent,display,dynamic_creation,dynamic_creation_script,"
				+ "element_reference,foreign_database,mandatory,read_only,read_roles,reference_cascade_rule,reference_floats,"
				+ "reference_qual,reference_type,sizeclass,spell_check,sys_class_name,sys_created_by,sys_created_on,sys_mod_count,"
				+ "sys_updated_by,sys_updated_on,table_reference,text_index,u_relationship_type,unique,virtual,widget,write_roles,"
				+ "xml_view,sys_id";
		
		// This local url shadows the field and holds the SOAP endpoint for sys_dictionary.
		String url = "https://" + this.url + "/" + "sys_dictionary.do?SOAP";
		HashMap<String, String> parameters = new HashMap<String, String>();
		// Passed to getRecordsBatched. It strips __limit from each request and reads the
		// parameters through SNowQuery.getLimit to bound its row windows.
		parameters.put("__limit", "50000");
		parameters.put("__exclude_columns", excludeFields);
		// Ordering by name keeps each table's rows consecutive. The grouping loop below depends on
		// this to detect where a table ends.
		parameters.put("__order_by", "name");
		ArrayList<Tuple> rows = getRecordsBatched(url, "sys_dictionary", parameters, r, properties);
		if (rows == null)
			throw new SQLException("Failed to retrieve ServiceNow metadata information from URL: " + url + "\nMake sure that "
					+ "your user account has soap or soap_query permission.  See: http://wiki.servicenow.com/index.php?title=Web_Services_Security#Web_Service_User_Roles");
		if (UnityDriver.DEBUG)
			System.out
			.println("Time to retrieve/process sys_dictionary: " + (System.currentTimeMillis() - currentTime) + " from url: " + url);
		int elementIndex = r.getAttributeIndexByName("element");
		int nameIndex = r.getAttributeIndexByName("name");
		int typeIndex = r.getAttributeIndexByName("internal_type");
		int refIndex = r.getAttributeIndexByName("reference");
		// The empty-string start value ensures that the first row never submits a table.
		String lastTableName = "";
		
		// Passed to every RequestThread and handed to db once the pool has terminated.
		LinkedHashMap<String, SourceTable> tables = new LinkedHashMap<String, SourceTable>();
		
		SourceKey pkey = null;
		ArrayList<SourceForeignKey> fkeys = new ArrayList<SourceForeignKey>();
		if (UnityDriver.DEBUG)
			System.out.println("Number of tables to process: " + rows.size());

		/* Spawn executor of n Threads to handle request threads to build the schema */
		ExecutorService executor = Executors.newFixedThreadPool(MAX_THREADS);
		for (int i = 0; i < rows.size(); i++) {
			Tuple t = rows.get(i);
			String curTableName = t.getString(nameIndex);
			if (curTableName != null) {
				// A change in name closes the previous table. For rows (incident,a), (incident,b),
				// (problem,c), the third row submits incident with the key and foreign keys
				// collected from a and b.
				if (lastTableName != null && !lastTableName.equals(curTableName)) {
					// new table, process last table
					if (!lastTableName.equals("")) {
						
						String qurl = "https://" + this.url + "/" + lastTableName + ".do?WSDL";
						// The thread receives the finished table's pkey and fkeys before they are
						// reset.
						RequestThread rt = new RequestThread(db, lastTableName, qurl, tables, pkey, fkeys);
						executor.execute(rt);
					}

					pkey = null;
					// A new list is created rather than clearing the old one, so the submitted
					// thread keeps its own list.
					fkeys = new ArrayList<SourceForeignKey>();
					lastTableName = curTableName;
				}
				String fieldName = t.getString(elementIndex);
				String typeName = t.getString(typeIndex);
				// Rows missing element or type add no field or key, but their name still counts
				// for the table change above.
				if (fieldName != null && typeName != null) {
					SourceField f = new AnnotatedSourceField();
					f.setColumnName(fieldName);
					int dataType = Types.VARCHAR;
					typeName = typeName.toLowerCase();
					// Matching is a lowercase substring test. Only the last guid or sys id field
					// of a table is kept as pkey, because each match overwrites it.
					if (typeName.contains("guid") || typeName.contains("sys id")) {
						// might be a key
						dataType = Types.VARCHAR;

						// Build key
						ArrayList<SourceField> flds = new ArrayList<SourceField>();
						flds.add(f);
						pkey = new AnnotatedSourceKey(flds, 1, "PK_" + curTableName);
					} else if (typeName.contains("reference")) {
						// might be a foreign key
						dataType = Types.VARCHAR;

						// Build foreign key
						ArrayList<String> fldNames = new ArrayList<String>();
						fldNames.add(fieldName);

						ArrayList<SourceField> flds = new ArrayList<SourceField>();
						flds.add(f);
						String toTableName = t.getString(refIndex);

						SourceForeignKey sfk = new AnnotatedSourceForeignKey(null, flds, fldNames, "FK_" + toTableName + "_" + fieldName,
								toTableName);
						fkeys.add(sfk);
					}
					// Every field ends up VARCHAR. The branches above only add keys.
					f.setDataTypeName(Attribute.getTypeName(dataType));
					f.setDataType(dataType);
					f.setTableName(curTableName);
					SourceField.setSizeByType(f, 10000000);
				}
			}
		}

		/* Process the final table retrieved in the sys_dictionary response */
		if (lastTableName != null && !lastTableName.equals("")) {
			
			// Note: Dupe of code above
			String qurl = "https://" + this.url + "/" + lastTableName + ".do?WSDL";
			// The loop submits a table only when the next name differs, so the last table must be
			// submitted here.
			RequestThread rt = new RequestThread(db, lastTableName, qurl, tables, pkey, fkeys);
			executor.execute(rt);
		}
		
		// Shutdown Executor Service such that no new threads will be accepted
		executor.shutdown();
		// Wait here until all elements are added to list
		while(!executor.isTerminated()) { /*wait*/ }
		
		// Checked only after the pool terminates. No table at all is reported as a metadata
		// failure.
		if (tables.size() == 0)
			throw new SQLException("Failed to retrieve ServiceNow metadata (no tables returned) information from URL: " + url);
		
		db.setSourceTables(tables);
		
		if (UnityDriver.DEBUG)
		System.out.println("Schema extraction time: " + (System.currentTimeMillis() - currentTime));
	}

	/**
	 * builds the table from the list of tables that the user wants
	 * 
	 * @param db
	 * @param tableList
	 */
	private void buildSchemaFromTableList(SourceDatabase db, String tableList) {

		long currentTime = System.currentTimeMillis();
		// Splits on commas and trims the whitespace around them, so "incident , problem" gives
		// "incident" and "problem".
		List<String> tableNames = Arrays.asList(tableList.split("\\s*,\\s*"));
		LinkedHashMap<String, SourceTable> tables = new LinkedHashMap<String, SourceTable>();
		SourceKey pkey = null;
		ArrayList<SourceForeignKey> fkeys = new ArrayList<SourceForeignKey>();
		if (UnityDriver.DEBUG)
			System.out.println("Number of tables to process: " + tableNames.size());
		
		/* Spawn executor of n Threads to handle request threads to build the schema */
		ExecutorService executor = Executors.newFixedThreadPool(MAX_THREADS);
		
		for (int i = 0; i < tableNames.size(); i++) {
			String curTableName = tableNames.get(i);
			// Every listed table gets a primary key on sys_id and no foreign keys.
			pkey = null;
			fkeys = new ArrayList<SourceForeignKey>();
			SourceField f = new AnnotatedSourceField();
			f.setColumnName("sys_id");
			int dataType = Types.VARCHAR;
			ArrayList<SourceField> flds = new ArrayList<SourceField>();
			flds.add(f);
			pkey = new AnnotatedSourceKey(flds, 1, "PK_" + curTableName);
			f.setDataTypeName(Attribute.getTypeName(dataType));
			f.setDataType(dataType);
			f.setTableName(curTableName);
			SourceField.setSizeByType(f, 10000000);
			String qurl = "https://" + url + "/" + curTableName + ".do?WSDL";
			
			RequestThread rt = new RequestThread(db, curTableName, qurl, tables, pkey, fkeys);
			executor.execute(rt);
		}
		
		// Shutdown Executor Service such that no new threads will be accepted
		executor.shutdown();
		// Wait here until all elements are added to list
		while(!executor.isTerminated()) { /*wait*/ }
				
		// Unlike the dictionary path, an empty table map is not treated as an error here.
		db.setSourceTables(tables);
		
		if (UnityDriver.DEBUG)
			System.out.println("Schema build time: " + (System.currentTimeMillis() - currentTime));
	}

	@Override
	public void setFetchSize(int fetchSize, int resultSetType) {
		// do nothing
	}

	/**
	 * Saves the schema to the specified location
	 * 
	 * @param location
	 * @throws SQLException
	 */
	public void saveSchema(String location) throws SQLException {
		// A null location makes saving a no-op.
		if (location == null)
			return;

		try {
			File f = new File(location);
			// Only database is exported, not the rest of the GlobalSchema.
			database.exportXML(f);
		} catch (IOException e) {
			throw new SQLException("Error while saving schema to file: " + e);
		}
	}

	/**
	 * Loads the schema from the specified location
	 * 
	 * @param location
	 * @return true if the schema was loaded
	 * @throws SQLException
	 */
	public boolean loadSchema(String location) throws SQLException {
		try {
			// Any failure, from opening the file through linking, returns false instead of
			// throwing.
			InputStream is = FileManager.openInputFile(location);
			// database is replaced by the imported one before being added and linked.
			database = schema.importSchema(is);
			schema.addDatabase(database);
			schema.linkForeignKeysAndJoinsAll();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Utility SOAP method to retrieve records from ServiceNow.
	 * 
	 * @param url
	 * @param tableName
	 * @param parameters
	 * @param relation
	 * @return
	 * @throws SQLException
	 */
	public static ArrayList<Tuple> getRecords(String url, String tableName,
	HashMap<String, String> parameters, Relation relation, Properties prop)
	throws SQLException {
		SOAPConnection connection = null;
		try {
			MessageFactory factory = MessageFactory.newInstance();
			SOAPMessage message = factory.createMessage();
			SOAPPart soapPart = message.getSOAPPart();
			SOAPEnvelope envelope = soapPart.getEnvelope();
			// Declares prefix "x" with a namespace ending in the table name, so getRecords below
			// is qualified per table.
			envelope.addNamespaceDeclaration("x", "http://www.service-now.com/" + tableName);
			SOAPBody body = envelope.getBody();
			StringBuffer buffer = new StringBuffer();
			buffer.append(prop.getProperty("user"));
			buffer.append(":");
			buffer.append(prop.getProperty("password"));
			// Builds a Basic Authorization header from user:password on every request. This is
			// independent of the default Authenticator, and getBytes uses the platform charset.
			String encoded = new String(Base64.encodeBase64(buffer.toString().getBytes()));
			String authString = "Basic " + encoded;
			message.getMimeHeaders().addHeader("Authorization", authString);
			
			SOAPElement getRecs = body.addChildElement("getRecords", "x");
			
			// Each parameter becomes a child element with its value as text, for example
			// __first_row holding "0".
			Iterator<Map.Entry<String, String>> it = parameters.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> e = it.next();
				SOAPElement paramNode = getRecs.addChildElement(e.getKey());
				paramNode.addTextNode(e.getValue());
			}
			SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory.newInstance();
			connection = soapConnectionFactory.createConnection();
			// The url already carries "?SOAP", so the flag is appended with "&".
			String urlWithRedirect = url + "&redirectedSupported=true";
			URL endpoint = new URL(urlWithRedirect);
			SOAPMessage response = connection.call(message, endpoint);
			body = response.getSOAPBody();
			// Rows are parsed from the body's first child against relation, whose attributes
			// decide which columns are read.
			SoapResultParser parser = new SoapResultParser(body.getFirstChild(), relation);
			return parser.getRows();
		} catch (Exception ex) {
			System.out.println(ex);
			ex.printStackTrace();
			// Any failure is wrapped with the request URL in its message.
			throw new SQLException("Error retrieving records with a SOAP request.  Request URL: " + url + " Error: " + ex);
		} finally {
			if (connection != null)
				try {
					// Closing always runs, and errors raised while closing are ignored.
					connection.close();
				} catch (SOAPException e) {
				}
		}
	}

	/**
	 * Returns the number of threads to use.
	 * 
	 * @param prop
	 * @return
	 */
	public static int getThreads(Properties prop) {
		// A missing value or one that cannot be parsed, such as "abc", yields 5.
		Object threads = prop.get("threads");
		if (threads == null)
			return 5;

		try {
			return Integer.parseInt(threads.toString());
		} catch (Exception e) {
			return 5;
		}
	}

	/**
	 * Utility SOAP method to retrieve records from ServiceNow. Uses multiple
	 * threads to speed up request using the "threads" credential.
	 * 
	 * @param url
	 * @param tableName
	 * @param parameters
	 * @param relation
	 * @param prop
	 * @return
	 * @throws SQLException
	 */
	public static ArrayList<Tuple> getRecordsBatched(String url, String tableName, HashMap<String, String> parameters, Relation relation,
			Properties prop) throws SQLException {
		// initialize threadpool
		// * add threads
		// * when threads complete add to result
		// * remove threads

		HashMap<String, String> basicParams = new HashMap<String, String>();
		// A copy without __limit and __last_row, so each request carries only its own row window.
		basicParams.putAll(parameters);
		basicParams.remove("__limit");
		basicParams.remove("__last_row");
		// numThreads sets both the pool size and the cap on requests awaiting collection.
		int numThreads = getThreads(prop);
		ExecutorService executor = Executors.newFixedThreadPool(numThreads);
		ArrayList<ServiceNowRetrieveDataThread> threads = new ArrayList<ServiceNowRetrieveDataThread>();
		int submittedThreads = 0;
		int maxSubmittedThreads = numThreads;
		boolean moreThreads = true;
		boolean done = false;
		int batchSize = SNowQuery.getBatchSize(prop);
		int limit = SNowQuery.getLimit(parameters);
		int firstrow = SNowQuery.getOffset(parameters);
		int savedLimit = limit;
		// lastrow stays at batchSize, so every window spans exactly batchSize rows starting at
		// firstrow.
		int lastrow = batchSize;
		while (!done) {
			// submit up to maxSubmittedThreads
			if (moreThreads && submittedThreads < maxSubmittedThreads) {
				// add new threads
				HashMap<String, String> params = new HashMap<String, String>();
				params.putAll(basicParams);
				// With offset 0, batch 1000 and limit 50000, the windows run 0–1000, 1000–2000, …,
				// 49000–50000: fifty requests in total.
				params.put("__first_row", "" + firstrow);
				params.put("__last_row", "" + (lastrow + firstrow));
				ServiceNowRetrieveDataThread thread = new ServiceNowRetrieveDataThread(url, tableName, params, relation, prop, url
						+ " Parameters: " + params);
				threads.add(thread);
				executor.execute(thread);
				submittedThreads++;

				firstrow += batchSize;
				// Once firstrow reaches the saved limit, submission stops. At least one window is
				// always submitted, even if the offset already exceeds the limit.
				if (firstrow >= savedLimit)
					moreThreads = false;
			}

			if (moreThreads) {
				// give threads a chance to process stuff
				Thread.yield();
				// check if each thread is complete and count active threads
				for (int i = 0; i < threads.size(); i++) {
					ServiceNowRetrieveDataThread t = threads.get(i);
					ServiceNowRetrieveDataThread.Status status = t.getStatus();
					if (status == ServiceNowRetrieveDataThread.Status.RESULTS_READY) {
						t.setStatus(ServiceNowRetrieveDataThread.Status.COMPLETE);
						submittedThreads--;
					} else if (status == ServiceNowRetrieveDataThread.Status.NO_RESULTS
							|| status == ServiceNowRetrieveDataThread.Status.ERROR)
						moreThreads = false;
				}
			} else {
				// When submission ends, the loop shuts the pool down and waits for every request
				// already submitted.
				executor.shutdown();
				while (!executor.isTerminated()) {
				}
				break;
			}

		}

		// collect the results of the completed threads
		ArrayList<Tuple> allResults = new ArrayList<Tuple>();
		// Results are appended in submission order. The first thread in ERROR status, in that
		// order, aborts with its error.
		for (int i = 0; i < threads.size(); i++) {
			ServiceNowRetrieveDataThread t = threads.get(i);
			if (t.getStatus() == ServiceNowRetrieveDataThread.Status.COMPLETE
					|| t.getStatus() == ServiceNowRetrieveDataThread.Status.RESULTS_READY) {
				ArrayList<Tuple> res = t.getResults();
				if (res != null)
					allResults.addAll(res);
			} else if (t.getStatus() == ServiceNowRetrieveDataThread.Status.ERROR) {
				throw new SQLException(t.getError());
			}
		}
		return allResults;
	}

	public Properties getProperties() {
		// Returns the same object connect filled with defaults, not a copy.
		return properties;
	}

	@Override
	public GlobalCommand getCommand(long stmtId) throws SQLException {
		// Returns the query held by the statement's executor, or null when no executor exists.
		SNowExecutor exec = executors.get(stmtId);
		if (exec == null)
			return null;
		return exec.getGlobalQuery();
	}

}
