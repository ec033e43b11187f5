package unity.mapping;

import java.io.BufferedReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import unity.annotation.CommonMethods;
import unity.annotation.SourceDatabase;
import unity.engine.Relation;
import unity.jdbc.UnityDriver;
import unity.query.GQDatabaseRef;
import unity.query.LQExprNode;
import unity.query.LQNode;

/**
 * This is a static class that loads mapping from a global function (name in
 * SQL) to a database function (name in SQL of one of the supported databases
 * for Unity). Unity needs a translation for each database it supports for each
 * function defined in Unity. If the function is converted to a database it
 * will be supported, else Unity will attempt to execute it at the Unity level.
 */
public class DatabaseMapping {
	private static HashMap<String, GlobalFunction> functions = new HashMap<String, GlobalFunction>();
	private static HashMap<Integer, Database> databases = new HashMap<Integer,Database>();
	private static TreeMap<String, Driver> drivers = new TreeMap<String, Driver>();

	// key is databaseId-unityId
	private static HashMap<String, DatabaseFunction> dbfunctions = new HashMap<String, DatabaseFunction>();
	
	// this is a list of types that Unity supports and is indexed by Unity type id
	private static HashMap<Integer, TypeInfo> types = new HashMap<Integer, TypeInfo>();

	/**
	 * Load the mapping from a file
	 * 
	 * @param reader		file that provides the mapping in XML format
	 * @throws SQLException
	 */
	public static void load(BufferedReader reader) throws SQLException {
		Document doc = null;
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			// do not resolve external entities
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			InputSource source = new InputSource(reader);
			doc = dBuilder.parse(source);
		} catch (Exception e) {
			// Any parse or configuration failure is rethrown as an SQLException, so callers handle
			// a single exception type.
			throw new SQLException(UnityDriver.i18n.getString("DatabaseMapping.ReadFileError")
					+ e.toString());
		}

		Node root = doc.getDocumentElement();
		// The loader depends on the fixed order of sections under the root: types, databases,
		// drivers, functions, then functions per database. It skips only one whitespace text node
		// between sections, so comments or extra nodes there break the parse.
		Node currParent = root.getFirstChild();
		// skip a leading text node
		if (currParent.getNodeType() == Node.TEXT_NODE)
			currParent = currParent.getNextSibling();

		// go through and do the types

		Node curr = currParent.getFirstChild();
		while (curr != null) {
			if (curr.getNodeName().equals("UnityType")) {
				TypeInfo ti = new TypeInfo();
				ti.importXML(curr);
				// A later entry with the same id replaces an earlier one in every map filled here.
				// Nothing is cleared first, so calling load again merges into the current
				// mappings.
				types.put(ti.getUnityId(), ti);
			}
			curr = curr.getNextSibling();
		}
		// step to the next element
		Node dbs = currParent.getNextSibling();
		if (dbs.getNodeType() == Node.TEXT_NODE)
			dbs = dbs.getNextSibling();
		// read the databases
		curr = dbs.getFirstChild();
		while (curr != null) {
			if (curr.getNodeName().equals("Database")) {
				Database db = new Database();
				db.importXML(curr);
				databases.put(db.getDatabaseId(), db);
			}
			curr = curr.getNextSibling();
		}
		// read the drivers
		currParent = dbs.getNextSibling();
		if (currParent.getNodeType() == Node.TEXT_NODE)
			currParent = currParent.getNextSibling();
		curr = currParent.getFirstChild();
		while (curr != null) {
			if (curr.getNodeName().equals("Driver")) {
				Driver driver = new Driver();
				driver.importXML(curr);
				drivers.put(driver.getName(), driver);
			}
			curr = curr.getNextSibling();
		}

		// get the functions
		Node funcs = currParent.getNextSibling();
		if (funcs.getNodeType() == Node.TEXT_NODE)
			funcs = funcs.getNextSibling();
		curr = funcs.getFirstChild();
		while (curr != null) {
			if (curr.getNodeName().equals("Function")) {
				GlobalFunction gf = new GlobalFunction();
				gf.importXML(curr);
				functions.put(gf.getKey(), gf);
			}
			curr = curr.getNextSibling();
		}

		// databases with functions
		funcs = funcs.getNextSibling();
		if (funcs.getNodeType() == Node.TEXT_NODE)
			funcs = funcs.getNextSibling();
		curr = funcs.getFirstChild();
		while (curr != null) {
			if (curr.getNodeName().equals("Database")) {
				Node dbcurr = curr.getFirstChild();
				if (dbcurr.getNodeType() == Node.TEXT_NODE)
					dbcurr = dbcurr.getNextSibling();

				// the first element is the database id
				String dbId = CommonMethods.getName(dbcurr);
				Database db = databases.get(Integer.parseInt(dbId));
				if (db != null) {

					// load all of the functions for this database
					dbcurr = dbcurr.getNextSibling();
					if (dbcurr.getNodeType() == Node.TEXT_NODE)
						dbcurr = dbcurr.getNextSibling();
					dbcurr = dbcurr.getFirstChild();
					while (dbcurr != null) {
						if (dbcurr.getNodeName().equals("Function")) {
							// Each function is bound to its database so that its key gets that
							// database's id.
							DatabaseFunction df = new DatabaseFunction(db);
							df.importXML(dbcurr);
							dbfunctions.put(df.getKey(), df);
						}
						dbcurr = dbcurr.getNextSibling();
					}
				}
			}
			curr = curr.getNextSibling();
		}

	}

	/**
	 * Convert a function(w/arguments) to a SQL executable string. This will
	 * first translate the function to the global namespace, and then it will
	 * map it to a child database's name space. This will perform recursion in
	 * receding order for the children, so the children will get generated
	 * first.
	 * 
	 * @param node	function and arguments that specifies an expression to translate
	 * @return		String that represents the expression in the database's namespace
	 */
	public static String convert(LQExprNode node) {
		StringBuffer buf = new StringBuffer(100);

		GQDatabaseRef dbref = node.getDatabase();

		String text = node.getContent().toString().toUpperCase();

		// The database-specific mapping is tried first, then the global Unity text, and last the
		// function is emitted unchanged with its children generated recursively.
		DatabaseFunction dbfunc = getMapping(text, dbref, node);
		if (dbfunc != null) {
			return dbfunc.generate(node);
		}

		GlobalFunction gfunc = getFunction(text, node);
		if (gfunc != null) {
			// Children are generated before substitution, so the parameter text already holds each
			// argument's translated SQL.
			ArrayList<String> param = DatabaseFunction.generateChildren(node);
			return DatabaseFunction.generate(gfunc.getExprText(), node, param);
		}

		// Without a mapping, the original content is used as written (not upper-cased), followed
		// by comma-separated child SQL with no spaces.
		buf.append(node.getContent() + "(");
		if (node.getNumChildren() > 0) {
			buf.append(((LQExprNode) node.getChild(0)).generateSQL());
		}
		for (int j = 1; j < node.getNumChildren(); j++) {
			buf.append(',' + ((LQExprNode) node.getChild(j)).generateSQL());
		}
		buf.append(')');

		return buf.toString();
	}

	/**
	 * Convert a function(w/arguments) to a PIG executable string. The children
	 * are generated first.
	 *
	 * @param node	function and arguments that specifies an expression to translate
	 * @param inputRelation	relation the children are generated against
	 * @return		String that represents the expression in the database's namespace
	 */
	public static String convertPig(LQExprNode node, Relation inputRelation) {
		StringBuffer buf = new StringBuffer(100);

		GQDatabaseRef dbref = node.getDatabase();

		String text = node.getContent().toString().toUpperCase();

		DatabaseFunction dbfunc = getMapping(text, dbref, node);
		if (dbfunc != null) {
			return dbfunc.generate(node);
		}

		GlobalFunction gfunc = getFunction(text, node);
		if (gfunc != null) {
			// This is the Pig counterpart of convert. Children are generated against inputRelation
			// so that field references resolve within that relation.
			ArrayList<String> param = DatabaseFunction.generateChildrenPig(node, inputRelation);
			return DatabaseFunction.generate(gfunc.getExprText(), node, param);
		}

		buf.append(node.getContent() + "(");
		if (node.getNumChildren() > 0) {
			buf.append(((LQExprNode) node.getChild(0)).generatePig(inputRelation));
		}
		for (int j = 1; j < node.getNumChildren(); j++) {
			buf.append(',' + ((LQExprNode) node.getChild(j)).generatePig(inputRelation));
		}
		buf.append(')');

		return buf.toString();
	}

	/**
	 * Convert a function(w/arguments) to a SQL executable string.
	 * 
	 * @param key		function name
	 * @param node      IQNode (in which this method used)
	 * @param param     the children of this expression
	 * @return		    the translated expression, or the node content if there is no database mapping
	 */
	public static String convert(String key, LQNode node, ArrayList<String> param,
			LQExprNode en) {
		StringBuffer buf = new StringBuffer(100);

		GQDatabaseRef dbref = node.getDatabase();
		DatabaseFunction dbfunc = getMapping(key, dbref, en);
		// With no database mapping, only the node content is returned and param is ignored.
		if (dbfunc == null) {
			buf.append(node.getContent());
			return buf.toString();
		}

		return DatabaseFunction.generate(dbfunc.getExprText(), node, param);
	}

	/**
	 * Convert a function(w/arguments) to a Unity executable string. The database
	 * mapping is used if there is one, otherwise the global function text.
	 * 
	 * @param key		function name
	 * @param node      IQNode
	 * @return		String that represents the expression in Unity's namespace
	 */
	public static String convertUnity(String key, LQNode node, ArrayList<String> param,
			LQExprNode en) {
		GQDatabaseRef dbref = node.getDatabase();
		// getMappingText returns "" when the function is unknown, so generate then receives empty
		// expression text.
		String exprText = getMappingText(key, dbref, en);
		return DatabaseFunction.generate(exprText, node, param);
	}

	/**
	 * Test if a function is supported by the database (return = 1). If Unity
	 * knows the function but the database does not support it, or there is no
	 * known database (return = 2). Else it is not supported (return = 0).
	 * 
	 * @param text	function name
	 * @param dbref	database reference that restricts the search
	 * @param en  expression whose number of children selects the function
	 * @return	0 if the function is not supported by Unity, 1 if it is supported by the database and 2 otherwise
	 */
	public static int isSupported(String text, GQDatabaseRef dbref,
			LQExprNode en) {
		GlobalFunction gfunc = getFunction(text, en);
		if (gfunc == null)
			return 0; // not supported by Unity

		if (dbref == null)
			return 2;

		SourceDatabase sdb = dbref.getDatabase();
		if (sdb == null)
			return 2;

		// The database id comes from the source database, and any dialect not loaded from the
		// mapping counts as only partially supported (2).
		Database db = databases.get(sdb.getDatabaseId());
		if (db == null) {
			return 2;
		}

		// let's lookup the database function
		DatabaseFunction df = findDatabaseFunction(db, gfunc.getUnityId());
		if (df != null) {
			return 1; // supported
		}

		return 2; // partial support

	}

	/**
	 * Search for a function define for a database or its parents.
	 * 
	 * @param database	starting database to look for the function
	 * @param globalFuncId	the global function identifier
	 * @return a DatabaseFunction for the first database found, from current database to parent down, and its parent (grandparent, etc), or null if not found in any database or not supported
	 */
	public static DatabaseFunction findDatabaseFunction(Database database,
			int globalFuncId) {
		Database db = database;
		// let's lookup the database function
		while (true) {
			// The key has the same databaseId-unityId form used when dbfunctions is filled. For
			// example, database 5 and function 12 give "5-12".
			String funcLookupText = db.getDatabaseId() + "-" + globalFuncId;
			DatabaseFunction df = dbfunctions.get(funcLookupText);
			// The first database on the dialect chain that declares the function decides the
			// result. An entry marked unsupported returns null and does not defer to a parent, so
			// a child dialect can turn off a function its parent supports.
			if (df != null) {
				if (df.isSupported())
					return df;
				else
					return null;
			}

			// A parent dialect of 0 ends the chain. A parent id that is not among the loaded
			// databases makes db null and throws on the next pass, and a cycle of parents never
			// ends.
			if (db.getParentDialect() == 0) {
				return null;
			}
			db = databases.get(db.getParentDialect());
		}
	}

	/**
	 * Get the database function for this function. If the function is not support or is not 
	 * defined for that database, then this function returns null
	 * @param text		function name
	 * @param dbref		database reference that restricts which database will be considered to have this function declared
	 * @param en		function with arguments for the translation
	 * @return			the database specific declaration, or null if not supported
	 */
	public static DatabaseFunction getMapping(String text, GQDatabaseRef dbref,
		LQExprNode en) {
		GlobalFunction gfunc = getFunction(text, en);
		if (gfunc == null)
			return null; // not supported by Unity
		if (dbref == null)
			return null;
		SourceDatabase sdb = dbref.getDatabase();
		if (sdb == null)
			return null;
		Database db = databases.get(sdb.getDatabaseId());
		if (db == null)
			return null;

		// let's lookup the database function
		return findDatabaseFunction(db, gfunc.getUnityId());
	}

	/**
	 * Return a TypeInfo (Unity type object) for the Unity type identifier.
	 * 
	 * @param unityId	unity type identifier (int)
	 * @return			TypeInfo or null if not supported 
	 */
	public static TypeInfo getUnityType(int unityId) {
		return types.get(unityId);
	}

	/**
	 * Return a TypeInfo for the Unity type identifier and specific database.
	 * Falls back to the Unity type if the database does not define one.
	 *
	 * @param unityId	unity type identifier (int)
	 * @param databaseId	database identifier
	 * @return			TypeInfo or null if not supported
	 */
	public static TypeInfo getDatabaseType(int unityId, int databaseId) {
		Database db = databases.get(databaseId);
		if (db != null) {
			TypeInfo ti = findDatabaseType(unityId, db);
			if (ti != null)
				return ti;
		}
		return types.get(unityId);
	}

	/**
	 * Find the database type for this database.
	 * 
	 * @param unityId		unity type identifier (int)
	 * @param database		database to find type, get parent types if necessary
	 * @return type info that translates the unity id to the database's type
	 */
	public static TypeInfo findDatabaseType(int unityId, Database database) {
		Database db = database;
		// look up the type in this database and its parent dialects
		while (true) {
			TypeInfo ti = db.getType(unityId);
			if (ti != null)
				return ti;

			// This uses the same parent-dialect walk as findDatabaseFunction: the first dialect
			// that defines the type wins, and 0 ends the search.
			if (db.getParentDialect() == 0) {
				return null;
			}
			db = databases.get(db.getParentDialect());
		}
	}

	/**
	 * Return the expression text for the function. The database specific
	 * translation is used if there is one, otherwise the global function text.
	 * 
	 * @param text	the function name
	 * @param dbref	database reference, may be null
	 * @param en	function with arguments
	 * @return		the mapping text for this function (and it's arguments) or an empty string if not found
	 */
	public static String getMappingText(String text, GQDatabaseRef dbref,
			LQExprNode en) {

		if (dbref == null) {
			GlobalFunction gfunc = getFunction(text, en);
			if (gfunc == null)
				return "";
			return gfunc.getExprText();
		} else {
			DatabaseFunction dbfunc = getMapping(text, dbref, en);
			if (dbfunc == null) {
				GlobalFunction gfunc = getFunction(text, en);
				if (gfunc == null)
					return "";
				return gfunc.getExprText();
			}
			return dbfunc.getExprText();

		}
	}

	/**
	 * Return a global function for the text. The name is matched
	 * case-insensitively. If an expression is supplied, a function bound to the
	 * number of children of the expression is preferred. Else the function
	 * with the plain name is returned, or null if none is found.
	 * 
	 * @param en	used to select the function if there are many with the same name
	 * @return	global functionality for the key, or null if it is not supported
	 */

	public static GlobalFunction getFunction(String text, LQExprNode en) {

		// Keys are matched upper-case, so the function keys loaded from the mapping must be stored
		// in upper case for any lookup to hit.
		String key = text.toUpperCase();
		if (en != null) {
			// An arity-specific entry, the name plus '-' plus the child count (for example
			// "SUBSTRING-3"), takes precedence over the plain name. This lets overloads map
			// differently. A null expression skips straight to the plain name.
			String pkey = key + '-' + en.getNumChildren();
			GlobalFunction gf = functions.get(pkey);
			if (gf != null)
				return gf;

		}
		GlobalFunction gf = functions.get(key);
		if (gf != null)
			return gf;

		return null;
	}

	/**
	 * Return a database object given a source database and the version number
	 * 
	 * @param db
	 * @return the database object
	 */
	public static Database getDatabase(SourceDatabase db) {
		// Only the product name is lower-cased, so each branch tests a lower-case fragment; the
		// version string keeps its case, so the "11g" and "9i" tests are case-sensitive. Branch
		// order matters: the first product fragment that matches wins.
		String dbmsName = db.getDatabaseProductName().toLowerCase();
		String version = db.getDatabaseProductVersion();

		Database d = null;
		if (dbmsName.contains("microsoft sql")) {
			// The major and minor parts come from the first two dot-separated tokens. For example,
			// "10.00.1600" gives major "10" and minor "00", which selects the 2008 entry;
			// "10.50.1600" matches no branch and falls back to 2008 below.
			StringTokenizer tokenizer = new StringTokenizer(version, ".");
			String majorVersion = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : null;
			String minorVersion = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : null;
			if (majorVersion != null && minorVersion != null) {
				if (majorVersion.equals("6"))
					d = findDatabase("Microsoft SQL Server 6.5");
				else if (majorVersion.equals("7"))
					d = findDatabase("Microsoft SQL Server 7.0");
				else if (majorVersion.equals("8"))
					d = findDatabase("Microsoft SQL Server 2000");
				else if (majorVersion.equals("9"))
					d = findDatabase("Microsoft SQL Server 2005");
				else if (majorVersion.equals("10") && minorVersion.equals("00"))
					d = findDatabase("Microsoft SQL Server 2008");
				else if (majorVersion.equals("11") && minorVersion.equals("00"))
					d = findDatabase("Microsoft SQL Server 2010");
			} else
				d = findDatabase("Microsoft SQL Server 2008");

			// This is also reached when a named entry is missing from the loaded mapping, or the
			// major version is not listed, so Microsoft SQL Server always ends on the 2008 entry
			// if it exists.
			if (d == null)
				d = findDatabase("Microsoft SQL Server 2008");
		} else if (dbmsName.contains("access")) {
			// The 2007 entry is the default; each version test below overwrites it. If a named
			// entry is not in the mapping, d becomes null even though the default was found.
			d = findDatabase("Microsoft Access 2007");
			// version
			if (version.contains("5.0"))
				d = findDatabase("Microsoft Access 2010");
			else if (version.contains("4.0"))
				d = findDatabase("Microsoft Access 2007");
			else if (version.contains("2003"))
				d = findDatabase("Microsoft Access 2003");
			else if (version.contains("2002"))
				d = findDatabase("Microsoft Access 2002");
			else if (version.contains("2000"))
				d = findDatabase("Microsoft Access 2000");
			else if (version.contains("3.5"))
				d = findDatabase("Microsoft Access 97");
		} else if (dbmsName.contains("excel")) {
			d = findDatabase("Microsoft Excel 2010");
			// version
			if (version.contains("12"))
				d = findDatabase("Microsoft Excel 2010");
		} else if (dbmsName.contains("mysql")) {
			if (version.contains("5.5"))
				d = findDatabase("MySQL 5.5");
			else if (version.contains("5.1"))
				d = findDatabase("MySQL 5.1");
			else
				d = findDatabase("MySQL 5.0");
		} else if (dbmsName.contains("postgres")) {
			// The length check comes first so that an empty version string falls through to the
			// PostgreSQL 8 default instead of throwing.
			if (version.length() > 0 && version.charAt(0) == '9') {
				d = findDatabase("PostgreSQL 9");
			} else if (version.length() > 0 && version.charAt(0) == '8') {
				d = findDatabase("PostgreSQL 8");
			} else if (version.length() > 0 && version.charAt(0) == '7') {
				d = findDatabase("PostgreSQL 7");
			} else if (version.length() > 0 && version.charAt(0) == '6') {
				d = findDatabase("PostgreSQL 6");
			} else
				d = findDatabase("PostgreSQL 8");
		} else if (dbmsName.contains("hsql")) {
			if (version.contains("2.2"))
				d = findDatabase("HSQLDB 2.2");
			else if (version.contains("2.1"))
				d = findDatabase("HSQLDB 2.1");
			else
				d = findDatabase("HSQLDB 1.8");
		} else if (dbmsName.contains("teradata")) {
			if (version.contains("13"))
				d = findDatabase("Teradata 13");
			else if (version.contains("12"))
				d = findDatabase("Teradata 12");
			else
				d = findDatabase("Teradata 13");
		} else if (dbmsName.contains("anywhere")) {
			// Version tests are substring checks tried from newest to oldest, so the order
			// matters. For example, "12.0.1" also contains "1" and "2", but it stops at the first
			// test; moving "9" above "12" would send "12.9" to version 9.
			if (version.contains("12"))
				d = findDatabase("Sybase SQL Anywhere 12");
			else if (version.contains("11"))
				d = findDatabase("Sybase SQL Anywhere 11");
			else if (version.contains("10"))
				d = findDatabase("Sybase SQL Anywhere 10");
			else if (version.contains("9"))
				d = findDatabase("Sybase SQL Anywhere 9");
			else if (version.contains("8"))
				d = findDatabase("Sybase SQL Anywhere 8");
			else if (version.contains("7"))
				d = findDatabase("Sybase SQL Anywhere 7");
			else
				d = findDatabase("Sybase SQL Anywhere 12");
		} else if (dbmsName.contains("adaptive")) {
			d = findDatabase("Sybase Adaptive Enterprise Server 15.5");
		} else if (dbmsName.contains("oracle")) {
			if (version.contains("11g"))
				d = findDatabase("Oracle11g");
			else if (version.contains("10g"))
				d = findDatabase("Oracle10g");
			else if (version.contains("9i"))
				d = findDatabase("Oracle9i");
			else if (version.contains("8i"))
				d = findDatabase("Oracle8i");
			else
				d = findDatabase("Oracle11g");
		} else if (dbmsName.contains("pervasive")) {
			if (version.contains("11"))
				d = findDatabase("Pervasive PSQL v11");
			else if (version.contains("10"))
				d = findDatabase("Pervasive PSQL v10");
			else if (version.contains("9"))
				d = findDatabase("Pervasive PSQL v9");
			else if (version.contains("8"))
				d = findDatabase("Pervasive.SQL v8");
			else if (version.contains("7"))
				d = findDatabase("Pervasive.SQL 7");
			else
				d = findDatabase("Pervasive PSQL v11");

		} else if (dbmsName.contains("db2")) {
			if (version.contains("10"))
				d = findDatabase("IBM DB2 10");
			else if (version.contains("9"))
				d = findDatabase("IBM DB2 9");
			else
				d = findDatabase("IBM DB2 10");

		} else if (dbmsName.contains("sqlite")) {
			if (version.contains("3"))
				d = findDatabase("SQLite v3");
			else if (version.contains("2"))
				d = findDatabase("SQLite v2");
			else if (version.contains("1"))
				d = findDatabase("SQLite v1");
			else
				d = findDatabase("SQLite v3");

		} else if (dbmsName.contains("firebird")) {
			d = findDatabase("Firebird v2");
		} else if (dbmsName.contains("service")) {
			d = findDatabase("ServiceNow");
		} else if(dbmsName.contains("mongo")){
                d = findDatabase("MongoDB 2.2");
        } else if(dbmsName.contains("parstream")) {
        	d = findDatabase("ParStream");
        } else if(dbmsName.contains("cassandra")) {
        	d = findDatabase("Cassandra");
        } else if(dbmsName.contains("splunk")) {
        	d = findDatabase("Splunk");
        } else if(dbmsName.contains("ralnozo")) {
        	d = findDatabase("Ralnozo");
        }
		
		return d;
	}

	/**
	 * Return the database Id for a source database. This method looks up a source
	 * and returns the identified database. The identified database gets the functions
	 * for that object. Hence, the source does not need to be tagged with the database
	 * object.
	 * 
	 * @param db
	 * @return database Identifier for the source. If there is no database Identifier
	 * return the default of 1000.
	 */
	public static int getDatabaseId(SourceDatabase db) {
		Database d = getDatabase(db);
		if (d != null) {
			return d.getDatabaseId();
		} else
			return 1000;

	}

	/**
	 * Find a database associated with a name.
	 * 
	 * @param dbName the database name
	 * @return the database object, or null if not found
	 */
	public static Database findDatabase(String dbName) {
		// This is a linear scan with a case-insensitive name match. When several entries share a
		// name, the one returned depends on HashMap iteration order.
		for (Map.Entry<Integer, Database> entry : databases.entrySet()) {
			Database d = entry.getValue();
			if (d.getProductName().equalsIgnoreCase(dbName))
				return d;
		}
		return null;
	}
	
	/**
	 * Find a database associated with an identifier number.
	 * 
	 * @param databaseId the database Id
	 * @return the database object, or null if not found
	 */
	public static Database getDatabase(int databaseId) {
		return databases.get(databaseId);
	}
    
	/**
	 * return the drivers Unity can support.
	 * 
	 * @return driver map
	 */
	public static Map<String, Driver> getDrivers() {
		// The live map is returned, so changes made by the caller affect every later lookup.
		return drivers;
	}
	
	/**
	 * return true if the driver name of the database contains "mongo", false otherwise or if the database is null
	 * 
	 * @param db
	 * @return 
	 */
	public static boolean isMongo(SourceDatabase db) {
		if (db == null)
			return false;
		// This check is case-sensitive and applies to the driver name, unlike getDatabase, which
		// lower-cases the product name.
		return db.getDriverName().contains("mongo");
	}
}
