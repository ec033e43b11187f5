package unity.annotation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import unity.io.FileManager;
import unity.util.StringFunc;

/**
 *    The global schema: every source database a connection can query, the names Unity resolves
 * in queries (tables and fields of all databases), the mapping rules for table names that
 * several databases share, and the caching rules.
 *    It is built from a sources file, which names one schema file (XSPEC) per database:
 * <pre>
 * &lt;SOURCES&gt;
 *   &lt;DATABASE&gt;&lt;XSPEC&gt;OrderDB.xml&lt;/XSPEC&gt;&lt;/DATABASE&gt;
 * &lt;/SOURCES&gt;
 * </pre>
 * @see AnnotatedSourceDatabase
 * @see SAXHandler
 */
public class GlobalSchema {

	/** The prefix of a Unity JDBC URL. */
	private static final String URL_PREFIX = "jdbc:unity://";

	/** The source databases, in the order they were added. */
	private ArrayList<SourceDatabase> databases = new ArrayList<SourceDatabase>();

	/** The tables (and views) by the key of their name. */
	private HashMap<String, ArrayList<AnnotatedSourceTable>> tableIds = new HashMap<String, ArrayList<AnnotatedSourceTable>>();

	/** The fields by the key of their name, and by table key + '.' + field key. */
	private HashMap<String, ArrayList<AnnotatedSourceField>> fieldIds = new HashMap<String, ArrayList<AnnotatedSourceField>>();

	/** The mapping rules, in the order they were added. */
	private ArrayList<MappingRule> mappings = new ArrayList<MappingRule>();

	/** The caching rules, in the order they were added. */
	private ArrayList<CachingRule> cachingRules = new ArrayList<CachingRule>();

	/**
	 * Create an empty global schema.
	 */
	public GlobalSchema() {
	}

	/* ------------------------------------------------------------------ */
	/* Sources file                                                        */
	/* ------------------------------------------------------------------ */

	/**
	 * Read a sources file: each DATABASE's schema file is read and its database added.  Then the
	 * foreign keys and joins are linked and the JSON properties "mappings" and "cache" of info are
	 * read.
	 *    A schema file path is taken as given, then relative to the folder of the sources file,
	 * then from the class path.  When info has a non-empty "password", encrypted schema files are
	 * decrypted with it (plain files are still read as they are).
	 * @param reader the text of the sources file (may be null for an empty group)
	 * @param url the Unity URL of the sources file, jdbc:unity://path, without parameters
	 * @param info the connection properties
	 * @throws SQLException if the sources file, a schema file or a property cannot be read
	 */
	public void parseSourcesFile(BufferedReader reader, String url, Properties info) throws SQLException {
		String text;
		try {
			// A null reader gives "", which parseSourcesDocument treats as an empty group;
			// finishParse still runs.
			text = readAll(reader);
		} catch (IOException e) {
			throw new SQLException("Unable to read sources file: " + url + " Error: " + e, e);
		}
		String path = url;
		if (path != null) {
			int pos = path.toLowerCase().indexOf(URL_PREFIX);
			if (pos >= 0)
				path = path.substring(pos + URL_PREFIX.length());
			int q = path.indexOf('?');
			if (q > 0)
				path = path.substring(0, q);
		}
		// All schema files are read before finishParse, so linking sees every database, and rules
		// from the properties are added after the schema files' rules and take precedence in
		// getMapping.
		parseSourcesDocument(text, folderOf(path), info);
		finishParse(info);
	}

	/**
	 * Build the schema of a virtual connection from the "sources" property.  Text starting with
	 * '<' is a sources document (paths relative to the current folder); otherwise it is a list of
	 * schema file paths separated by ';' or ','.  Null gives an empty schema.  The JSON properties
	 * "mappings" and "cache" of info are read in every case.
	 * @param sources the value of the "sources" property (may be null)
	 * @param info the connection properties
	 * @throws SQLException if a schema file or a property cannot be read
	 */
	public void parseSources(String sources, Properties info) throws SQLException {
		if (sources != null) {
			// The BOM is removed before trim because trim keeps U+FEFF, which would hide the
			// leading '<'.
			String text = stripBOM(sources).trim();
			if (text.startsWith("<")) {
				// With no folder, schema paths are tried as given, then on the class path.
				parseSourcesDocument(text, null, info);
			} else {
				// Example: "a.xml; b.xml,,c.xml" gives a.xml, b.xml and c.xml; empty pieces are
				// skipped.
				String[] paths = text.split("[;,]");
				for (String p : paths) {
					p = p.trim();
					if (!p.equals(""))
						loadSchemaFile(p, null, info);
				}
			}
		}
		finishParse(info);
	}

	/**
	 * Get the text of the sources file of this schema: one DATABASE per database that has a
	 * schema file.  An empty group is &lt;SOURCES&gt;&lt;/SOURCES&gt;.
	 * @return the sources file text
	 */
	public synchronized String exportSources() {
		// Databases without a schema file, and databases that are not annotated, are left out, so
		// reading the export back can give fewer databases.
		StringBuilder buf = new StringBuilder(500);
		buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		ArrayList<String> files = new ArrayList<String>();
		for (SourceDatabase db : databases) {
			if (db instanceof AnnotatedSourceDatabase) {
				String f = ((AnnotatedSourceDatabase) db).getSchemaFile();
				if (f != null && !f.equals(""))
					files.add(f);
			}
		}
		if (files.size() == 0) {
			buf.append("<SOURCES></SOURCES>\n");
		} else {
			buf.append("<SOURCES>\n");
			for (String f : files)
				buf.append("  <DATABASE><XSPEC>" + CommonMethods.exportString(f) + "</XSPEC></DATABASE>\n");
			buf.append("</SOURCES>\n");
		}
		return buf.toString();
	}

	/**
	 * Write the sources file of this schema (plain UTF-8 text).
	 * @param path the path of the file
	 * @throws IOException if the file cannot be written
	 */
	public void exportSources(String path) throws IOException {
		File f = new File(path);
		File parent = f.getAbsoluteFile().getParentFile();
		// The result of mkdirs is not checked; if the folder could not be made, the
		// FileOutputStream constructor throws.
		if (parent != null && !parent.exists())
			parent.mkdirs();
		OutputStream os = new FileOutputStream(f);
		try {
			// UTF-8 bytes match the encoding named in the XML declaration.
			os.write(exportSources().getBytes(Charset.forName("UTF-8")));
			os.flush();
		} finally {
			os.close();
		}
	}

	/**
	 * Read the DATABASE elements of a sources document.
	 */
	private void parseSourcesDocument(String text, String folder, Properties info) throws SQLException {
		if (text == null)
			return;
		text = stripBOM(text).trim();
		if (text.equals(""))
			return;
		Document doc;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(text)));
		} catch (Exception e) {
			throw new SQLException("Invalid sources file: " + e.getMessage(), e);
		}
		Element root = doc.getDocumentElement();
		// The root, DATABASE and XSPEC names are all compared ignoring case.
		if (!root.getNodeName().equalsIgnoreCase("SOURCES"))
			throw new SQLException("Invalid sources file: the root element is " + root.getNodeName() + ", not SOURCES.");
		// Text, comment and other non-element children are skipped.
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE || !n.getNodeName().equalsIgnoreCase("DATABASE"))
				continue;
			String xspec = null;
			for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
				if (c.getNodeType() == Node.ELEMENT_NODE && c.getNodeName().equalsIgnoreCase("XSPEC"))
					xspec = CommonMethods.getName(c);
			}
			// A missing or empty XSPEC stops the parse, but databases read before it stay added.
			if (xspec == null || xspec.equals(""))
				throw new SQLException("Invalid sources file: a DATABASE has no XSPEC.");
			loadSchemaFile(xspec, folder, info);
		}
	}

	/**
	 * Link the keys, then read the rules from the connection properties.
	 */
	private void finishParse(Properties info) throws SQLException {
		// Linking comes first and only fills links still unset, so it can run again after each
		// load.
		linkForeignKeysAndJoinsAll();
		parseRules(info);
	}

	/**
	 * Read the JSON properties "mappings" (array of {"tableName","databaseName","op"}) and
	 * "cache" (array of {"pattern","time"}).
	 */
	private void parseRules(Properties info) throws SQLException {
		// Null properties give no rules.
		if (info == null)
			return;
		Object value = info.get("mappings");
		// A blank property is ignored, not treated as an empty array.
		if (value != null && !value.toString().trim().equals("")) {
			try {
				JSONArray arr = new JSONArray(value.toString());
				for (int i = 0; i < arr.length(); i++) {
					JSONObject o = arr.getJSONObject(i);
					MappingRule rule = new MappingRule();
					rule.setTableName(o.getString("tableName"));
					rule.setDatabaseName(o.getString("databaseName"));
					// The op is trimmed and upper-cased, so "write" gives WRITE; an unknown name
					// throws and is reported as an SQLException, while rules earlier in the array
					// stay added.
					rule.setOp(MappingRule.Operation.valueOf(o.getString("op").trim().toUpperCase()));
					addMapping(rule);
				}
			} catch (Exception e) {
				throw new SQLException("Invalid mappings property: " + e.getMessage(), e);
			}
		}
		value = info.get("cache");
		if (value != null && !value.toString().trim().equals("")) {
			try {
				JSONArray arr = new JSONArray(value.toString());
				for (int i = 0; i < arr.length(); i++) {
					JSONObject o = arr.getJSONObject(i);
					CachingRule rule = new CachingRule(o.getString("pattern"), o.getLong("time"));
					// parseRules does not hold the lock itself, so the add takes it here.
					synchronized (this) {
						cachingRules.add(rule);
					}
				}
			} catch (Exception e) {
				throw new SQLException("Invalid cache property: " + e.getMessage(), e);
			}
		}
	}

	/* ------------------------------------------------------------------ */
	/* Schema files                                                        */
	/* ------------------------------------------------------------------ */

	/**
	 * Read a schema file (XSPEC) into a new database.  The database is not added to this schema,
	 * but its tables and fields are already registered as identifiers; addDatabase completes
	 * that.  The stream is closed.
	 * @param is the schema file
	 * @return the database read
	 * @throws SQLException if the file is not a valid schema file
	 */
	public SourceDatabase importSchema(InputStream is) throws SQLException {
		// The handler registers table and field names while it reads, before the database is
		// added.
		SAXHandler handler = new SAXHandler(this);
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			parser.parse(is, handler);
		} catch (Exception e) {
			// The names a partly read file registered are dropped, so no name points to a database
			// that is never added; a null database is ignored.
			removeIdentifiers(handler.getDatabase());
			throw new SQLException("Unable to read schema file: " + e.getMessage(), e);
		} finally {
			try {
				// The stream is always closed; a close error is ignored so it neither hides the
				// parse error nor fails a good read.
				if (is != null)
					is.close();
			} catch (IOException e) {
			}
		}
		return handler.getDatabase();
	}

	/**
	 * Read a schema file (XSPEC) and add its database to this schema.  The path is taken as
	 * given, then from the class path.
	 * @param path the path of the schema file
	 * @return the database read, or null if the file cannot be read
	 */
	public SourceDatabase loadDatabaseIntoSchema(String path) {
		try {
			// No properties means no password and no sources folder; any failure, including a
			// failure while linking, gives null with the cause dropped.
			SourceDatabase db = loadSchemaFile(path, null, null);
			linkForeignKeysAndJoinsAll();
			return db;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Find, read and add one schema file.
	 */
	private SourceDatabase loadSchemaFile(String path, String folder, Properties info) throws SQLException {
		String password = (info == null) ? null : info.getProperty("password");
		// An empty password counts as none, so the file is opened without decryption.
		if (password != null && password.equals(""))
			password = null;
		String location = resolve(path, folder);
		// FileManager.getDecryptedStream reads a plain (not encrypted) file as it is, so files
		// written before the password was set still load.
		InputStream is = (password == null) ? open(location) : openDecrypted(location, password, info);
		SourceDatabase db = importSchema(is);
		// The resolved location is stored, which can differ from the XSPEC text (joined with the
		// folder), so exportSources writes a path that finds the file.
		if (db instanceof AnnotatedSourceDatabase)
			((AnnotatedSourceDatabase) db).setSchemaFile(location);
		// A database of the same name is replaced.
		addDatabase(db);
		return db;
	}

	/**
	 * Resolve a schema file path: as given, then relative to the folder of the sources file.
	 * Otherwise the path is returned as it is, for FileManager to find on the class path.
	 */
	private static String resolve(String path, String folder) {
		File f = new File(path);
		// A path that exists as given is used before the folder of the sources file.
		if (f.exists())
			return path;
		// Absolute paths are never tried relative to the folder.
		if (folder != null && !f.isAbsolute()) {
			File g = new File(folder, path);
			if (g.exists())
				return g.getPath();
			// The folder may be a URL (e.g. a sources file inside a jar).
			String candidate = folder + "/" + path;
			try {
				// The stream is opened only to test that the candidate exists, then closed at
				// once.
				InputStream is = FileManager.getStream(candidate);
				if (is != null) {
					is.close();
					return candidate;
				}
			} catch (Exception e) {
			}
		}
		// When nothing is found, the path is returned unchanged, so the error names the path as
		// written.
		return path;
	}

	/**
	 * Open a schema file through FileManager.
	 */
	private static InputStream open(String location) throws SQLException {
		InputStream is;
		try {
			is = FileManager.getStream(location);
		} catch (Exception e) {
			throw new SQLException("Unable to read schema file: " + location + " Error: " + e, e);
		}
		if (is == null)
			throw new SQLException("Unable to read schema file: " + location);
		return is;
	}

	/**
	 * Open an encrypted schema file through FileManager.
	 */
	private static InputStream openDecrypted(String location, String password, Properties info) throws SQLException {
		InputStream is;
		try {
			is = FileManager.getDecryptedStream(location, password, info);
		} catch (Exception e) {
			throw new SQLException("Unable to decrypt schema file: " + location + " Error: " + e, e);
		}
		if (is == null)
			throw new SQLException("Unable to decrypt schema file: " + location);
		return is;
	}

	/**
	 * Read all the text of a reader; null gives "".
	 */
	private static String readAll(BufferedReader reader) throws IOException {
		if (reader == null)
			return "";
		StringBuilder buf = new StringBuilder(1000);
		char[] chars = new char[4096];
		int n;
		while ((n = reader.read(chars)) != -1)
			buf.append(chars, 0, n);
		return buf.toString();
	}

	/**
	 * Drop a leading byte order mark (U+FEFF), if there is one.
	 */
	private static String stripBOM(String text) {
		if (text.length() > 0 && text.charAt(0) == '\uFEFF')
			return text.substring(1);
		return text;
	}

	/**
	 * The folder part of a path or URL, or null when it has none.
	 */
	private static String folderOf(String path) {
		if (path == null)
			return null;
		// The later of '/' and the platform separator is used, so both URLs and native paths work.
		int pos = Math.max(path.lastIndexOf('/'), path.lastIndexOf(File.separatorChar));
		if (pos < 0)
			return null;
		// A root-level file such as "/s.xml" keeps "/" as its folder, not an empty string.
		if (pos == 0)
			return path.substring(0, 1);
		return path.substring(0, pos);
	}

	/* ------------------------------------------------------------------ */
	/* Databases                                                           */
	/* ------------------------------------------------------------------ */

	/**
	 * Add a database, replacing a database of the same name (not case sensitive), and register
	 * the names of its tables and fields.  Null is ignored.
	 * @param db the database
	 */
	public synchronized void addDatabase(SourceDatabase db) {
		if (db == null)
			return;
		// Names match ignoring case, double quotes and back quotes.
		SourceDatabase old = findDatabase(db.getDatabaseName());
		if (old != null && old != db) {
			removeIdentifiers(old);
			// The new database takes the old one's place in the list, so the order of databases is
			// kept.
			databases.set(databases.indexOf(old), db);
		} else if (old == null) {
			databases.add(db);
		}
		// The database's own names are dropped before being registered again, so a table removed
		// or renamed since the last add leaves no name behind.
		removeIdentifiers(db);
		for (SourceTable t : db.getSourceTableList()) {
			// Only annotated tables and fields are registered; other tables are never found by
			// findTable.
			if (!(t instanceof AnnotatedSourceTable))
				continue;
			HashSet<String> ids = addTableIdentifier((AnnotatedSourceTable) t);
			if (t.getSourceFields() == null)
				continue;
			for (SourceField f : t.getSourceFieldList()) {
				if (f instanceof AnnotatedSourceField)
					addFieldIdentifier((AnnotatedSourceField) f, ids);
			}
		}
	}

	/**
	 * Remove a database and the names of its tables and fields.
	 * @param name the database name (not case sensitive)
	 * @return the removed database, or null if there is none of that name
	 */
	public synchronized SourceDatabase removeDatabase(String name) {
		SourceDatabase db = findDatabase(name);
		if (db != null) {
			databases.remove(db);
			removeIdentifiers(db);
		}
		return db;
	}

	/**
	 * Get a database by name.
	 * @param name the database name (not case sensitive; double quotes are ignored)
	 * @return the database, or null if there is none of that name
	 */
	public synchronized AnnotatedSourceDatabase getDB(String name) {
		SourceDatabase db = findDatabase(name);
		if (db instanceof AnnotatedSourceDatabase)
			return (AnnotatedSourceDatabase) db;
		return null;
	}

	/**
	 * Get the databases of this schema.
	 * @return a new list of the (annotated) databases, in the order they were added
	 */
	public synchronized ArrayList<SourceDatabase> getAnnotatedDatabases() {
		ArrayList<SourceDatabase> list = new ArrayList<SourceDatabase>();
		for (SourceDatabase db : databases) {
			if (db instanceof AnnotatedSourceDatabase)
				list.add(db);
		}
		return list;
	}

	/**
	 * Find a database by name, ignoring case, surrounding blanks, double quotes and back quotes;
	 * null gives null.
	 */
	private SourceDatabase findDatabase(String name) {
		if (name == null)
			return null;
		String n = name.trim().replace("\"", "").replace("`", "");
		for (SourceDatabase db : databases) {
			if (n.equalsIgnoreCase(db.getDatabaseName()))
				return db;
		}
		return null;
	}

	/**
	 * Link the foreign keys and joins of every database: each foreign key gets its table and the
	 * table it refers to, and each join gets its two keys, found by table and key name.
	 */
	public synchronized void linkForeignKeysAndJoinsAll() {
		for (SourceDatabase db : databases) {
			for (SourceTable t : db.getSourceTableList()) {
				ArrayList<SourceForeignKey> fkeys = t.getForeignKeys();
				if (fkeys != null) {
					for (SourceForeignKey fk : fkeys) {
						// Only links still unset are filled, so repeated calls keep existing
						// links.
						if (fk.getTable() == null)
							fk.setTable(t);
						if (fk.getToSourceTable() == null && fk.getToTableName() != null)
							fk.setToSourceTable(db.getTable(fk.getToTableName()));
					}
				}
				ArrayList<SourceJoin> joins = t.getJoins();
				if (joins != null) {
					for (SourceJoin j : joins) {
						// A join with no from-table name starts at the table that holds it.
						SourceTable from = (j.getFromTableName() == null) ? t : db.getTable(j.getFromTableName());
						SourceTable to = (j.getToTableName() == null) ? null : db.getTable(j.getToTableName());
						if (j.getFromKey() == null && from != null)
							j.setFromKey(findKey(from, j.getFromKeyName()));
						if (j.getToKey() == null && to != null)
							j.setToKey(findKey(to, j.getToKeyName()));
					}
				}
			}
		}
	}

	/**
	 * Find a key of a table by name: the primary key, a foreign key or a candidate key.  A null
	 * name gives the primary key.
	 */
	private static SourceKey findKey(SourceTable t, String name) {
		// The primary key is checked first, then foreign keys, then candidate keys; with duplicate
		// names the first in that order wins.
		SourceKey pk = t.getPrimaryKey();
		if (name == null)
			return pk;
		if (pk != null && name.equalsIgnoreCase(pk.getName()))
			return pk;
		if (t.getForeignKeys() != null) {
			for (SourceForeignKey fk : t.getForeignKeys()) {
				if (name.equalsIgnoreCase(fk.getName()))
					return fk;
			}
		}
		if (t.getCandidateKeys() != null) {
			for (SourceKey k : t.getCandidateKeys()) {
				if (name.equalsIgnoreCase(k.getName()))
					return k;
			}
		}
		return null;
	}

	/* ------------------------------------------------------------------ */
	/* Identifiers                                                         */
	/* ------------------------------------------------------------------ */

	/**
	 * Register the name of a table, so findTable finds it.
	 * @param table the table (its name must be set)
	 * @return the keys the table is registered under, for addFieldIdentifier
	 */
	public synchronized HashSet<String> addTableIdentifier(AnnotatedSourceTable table) {
		HashSet<String> ids = new HashSet<String>();
		if (table == null || table.getTableName() == null)
			return ids;
		// A table is registered under its bare name only; findTable checks qualified names against
		// the table's database, catalog and schema.
		String key = SourceDatabase.nameKey(table.getTableName());
		add(tableIds, key, table);
		ids.add(key);
		return ids;
	}

	/**
	 * Register the name of a view, so findTable finds it.  The view is also added to its parent
	 * database (set before), so it is written with the database's schema file.
	 * @param view the view (its name must be set)
	 * @return the keys the view is registered under, for addFieldIdentifier
	 */
	public synchronized HashSet<String> addTableIdentifier(SourceView view) {
		if (view == null)
			return new HashSet<String>();
		SourceDatabase db = view.getParentDatabase();
		// The view joins its parent database first (addTable ignores it if it is already there),
		// so toXML writes it.
		if (db != null && view.getTableName() != null)
			db.addTable(view);
		// The cast picks the table overload; without it this method would call itself.
		return addTableIdentifier((AnnotatedSourceTable) view);
	}

	/**
	 * Register the name of a view and of all its fields.
	 * @param view the view, with its parent database and fields set
	 */
	public synchronized void addTableIdentifiers(SourceView view) {
		HashSet<String> ids = addTableIdentifier(view);
		if (view == null || view.getSourceFields() == null)
			return;
		for (SourceField f : view.getSourceFieldList()) {
			if (f instanceof AnnotatedSourceField)
				addFieldIdentifier((AnnotatedSourceField) f, ids);
		}
	}

	/**
	 * Register the name of a field, alone and qualified by each of its table's keys.
	 * @param field the field (its name must be set)
	 * @param ids the keys of the field's table, from addTableIdentifier (may be null)
	 */
	public synchronized void addFieldIdentifier(AnnotatedSourceField field, HashSet<String> ids) {
		if (field == null || field.getColumnName() == null)
			return;
		String key = SourceDatabase.nameKey(field.getColumnName());
		add(fieldIds, key, field);
		if (ids != null) {
			// Each field is found by its bare key and by id + "." + key for every table key.
			for (String id : ids)
				add(fieldIds, id + "." + key, field);
		}
	}

	/**
	 * Add an object to the list of a key, once.
	 */
	private static <T> void add(HashMap<String, ArrayList<T>> map, String key, T obj) {
		ArrayList<T> list = map.get(key);
		if (list == null) {
			list = new ArrayList<T>(2);
			map.put(key, list);
		}
		// Identity, not equals, is checked, so registering the same object again changes nothing.
		for (T o : list) {
			if (o == obj)
				return;
		}
		list.add(obj);
	}

	/**
	 * Drop the registered names of the tables and fields of a database.
	 */
	private synchronized void removeIdentifiers(SourceDatabase db) {
		if (db == null)
			return;
		Iterator<Map.Entry<String, ArrayList<AnnotatedSourceTable>>> it = tableIds.entrySet().iterator();
		while (it.hasNext()) {
			ArrayList<AnnotatedSourceTable> list = it.next().getValue();
			Iterator<AnnotatedSourceTable> lit = list.iterator();
			while (lit.hasNext()) {
				if (lit.next().getParentDatabase() == db)
					lit.remove();
			}
			// Empty lists are removed because findTable's qualified lookup tests only for null.
			if (list.isEmpty())
				it.remove();
		}
		Iterator<Map.Entry<String, ArrayList<AnnotatedSourceField>>> fit = fieldIds.entrySet().iterator();
		while (fit.hasNext()) {
			ArrayList<AnnotatedSourceField> list = fit.next().getValue();
			Iterator<AnnotatedSourceField> lit = list.iterator();
			while (lit.hasNext()) {
				// Fields are matched through their table's database; a field with no parent table
				// is never removed here.
				SourceTable t = lit.next().getParentTable();
				if (t != null && t.getParentDatabase() == db)
					lit.remove();
			}
			if (list.isEmpty())
				fit.remove();
		}
	}

	/**
	 * Find the tables (and views) of a name in all databases.  The name may be qualified:
	 * <db>.<table>, <schema>.<table>, <db>.<schema>.<table>, <catalog>.<schema>.<table> or
	 * <db>.<catalog>.<schema>.<table>.  Names are not case sensitive and double quotes are
	 * ignored; a key from StringFunc.idHashKey is accepted as a name.
	 * @param name the table name
	 * @return a new list of the tables, or null if there is none
	 */
	public synchronized ArrayList<AnnotatedSourceTable> findTable(String name) {
		if (name == null)
			return null;
		// The whole name is tried first as a registered key; only a miss splits it into parts.
		ArrayList<AnnotatedSourceTable> list = tableIds.get(SourceDatabase.nameKey(name));
		if (list != null && !list.isEmpty())
			return new ArrayList<AnnotatedSourceTable>(list);
		String[] parts = StringFunc.divideId(name);
		if (parts == null || parts.length < 2)
			return null;
		// The last part is the table name; the parts before it are the qualifier.
		list = tableIds.get(SourceDatabase.nameKey(parts[parts.length - 1]));
		if (list == null)
			return null;
		String[] qualifier = Arrays.copyOf(parts, parts.length - 1);
		ArrayList<AnnotatedSourceTable> result = new ArrayList<AnnotatedSourceTable>();
		for (AnnotatedSourceTable t : list) {
			if (qualifies(t, qualifier))
				result.add(t);
		}
		// Null, not an empty list, so callers test only for null.
		return result.isEmpty() ? null : result;
	}

	/**
	 * Find the tables of a name for an operation.  When an unqualified name matches tables of
	 * several databases, the mapping rule for the name and operation (if any) picks the database.
	 * @param name the table name, as for findTable(String)
	 * @param op the operation
	 * @return a new list of the tables, or null if there is none
	 */
	public synchronized ArrayList<AnnotatedSourceTable> findTable(String name, MappingRule.Operation op) {
		ArrayList<AnnotatedSourceTable> tables = findTable(name);
		// Rules are consulted only when the name matches tables of two or more databases.
		if (tables == null || tables.size() < 2 || op == null)
			return tables;
		MappingRule rule = getMapping(name, op);
		if (rule == null)
			return tables;
		ArrayList<AnnotatedSourceTable> result = new ArrayList<AnnotatedSourceTable>();
		for (AnnotatedSourceTable t : tables) {
			SourceDatabase db = t.getParentDatabase();
			if (db != null && rule.getDatabaseName() != null && rule.getDatabaseName().equalsIgnoreCase(db.getDatabaseName()))
				result.add(t);
		}
		// If the rule's database holds none of the tables, all the tables are returned rather than
		// none.
		return result.isEmpty() ? tables : result;
	}

	/**
	 * Check if a table has the given qualifier (database, schema, catalog names).
	 */
	private static boolean qualifies(SourceTable t, String[] qualifier) {
		String db = (t.getParentDatabase() == null) ? null : t.getParentDatabase().getDatabaseName();
		String cat = t.getCatalogName();
		String sch = t.getSchemaName();
		// The qualifier length picks the forms tried, so one part may be a database or a schema
		// name.  Example: "sales.PUBLIC" matches database sales with schema PUBLIC, or catalog
		// sales with schema PUBLIC.
		String[][] forms = { {db}, {sch}, {db, sch}, {cat, sch}, {db, cat, sch} };
		for (String[] form : forms) {
			if (form.length != qualifier.length)
				continue;
			boolean match = true;
			for (int i = 0; i < form.length && match; i++)
				match = form[i] != null && SourceDatabase.nameKey(form[i]).equals(SourceDatabase.nameKey(qualifier[i]));
			if (match)
				return true;
		}
		return false;
	}

	/* ------------------------------------------------------------------ */
	/* Rules                                                               */
	/* ------------------------------------------------------------------ */

	/**
	 * Add a mapping rule.  A rule added later takes precedence over an earlier one for the same
	 * table and operation (so the "mappings" property wins over the schema files).
	 * @param rule the rule
	 */
	public synchronized void addMapping(MappingRule rule) {
		if (rule != null)
			mappings.add(rule);
	}

	/**
	 * Get the mapping rule for a table name and operation: a rule for that operation, else a
	 * WRITE rule for INSERT, UPDATE or DELETE.  Among several, the rule added last.
	 * @param tableName the table name (not case sensitive)
	 * @param op the operation
	 * @return the rule, or null if there is none
	 */
	public synchronized MappingRule getMapping(String tableName, MappingRule.Operation op) {
		if (tableName == null || op == null)
			return null;
		String key = SourceDatabase.nameKey(tableName);
		MappingRule general = null;
		// Newest first: an exact op returns at once, and a WRITE rule is used only when no rule
		// names the op exactly, even an older one.  Example: rules [T SELECT a, T WRITE b, T
		// INSERT c] give c for INSERT, b for UPDATE and a for SELECT.
		for (int i = mappings.size() - 1; i >= 0; i--) {
			MappingRule r = mappings.get(i);
			// Rules without a table name never match.
			if (r.getTableName() == null || !key.equals(SourceDatabase.nameKey(r.getTableName())))
				continue;
			if (r.getOp() == op)
				return r;
			if (general == null && r.appliesTo(op))
				general = r;
		}
		return general;
	}

	/**
	 * Get the caching rules.
	 * @return the rules (the live list, never null)
	 */
	public ArrayList<CachingRule> getCachingRules() {
		return cachingRules;
	}
}
