package unity.annotation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import unity.util.StringFunc;

/**
 *    This Class represents a source database as understood by the Unity Driver: how to reach it
 * (JDBC URL, driver, user), what it is (product name and version) and the tables it holds.
 *    It is also the writer of the schema file (XSPEC) that SAXHandler reads back.
 * @see SourceTable
 * @see SAXHandler
 */
public class SourceDatabase {

	/** The name of the database used in queries (the source name). */
	protected String databaseName;

	/** The name of the database in its own system (e.g. the catalog name). */
	protected String systemDatabaseName;

	/** The schema that the tables were extracted from. */
	protected String schema;

	/** The identifier of the database dialect in the function mapping. */
	protected int databaseId;

	/** The product name reported by the source (e.g. "HSQL Database Engine"). */
	protected String databaseProductName = "";

	/** The product version reported by the source. */
	protected String databaseProductVersion = "";

	/** The JDBC URL to connect to the source. */
	protected String url;

	/** The JDBC driver name reported by the source. */
	protected String driverName = "";

	/** The Java class name of the JDBC driver. */
	protected String javaDriverClassName;

	/** The user id for the connection. */
	protected String userId;

	/** The password for the connection. */
	protected String password;

	/** The character used to delimit identifiers in SQL sent to this source. */
	protected char delimitChar = '"';

	/** Regular expression of the tables included when the schema was extracted. */
	protected String tableInclude;

	/** Regular expression of the tables excluded when the schema was extracted. */
	protected String tableExclude;

	/** The catalogs included when the schema was extracted. */
	protected String catalogInclude;

	/** The tables of this database, in the order they were added. */
	protected LinkedHashMap<String, SourceTable> sourceTables = new LinkedHashMap<String, SourceTable>();

	/** Database properties (e.g. "usecatalog", "useschema"). */
	protected LinkedHashMap<String, Object> properties = new LinkedHashMap<String, Object>();

	/**
	 * Create an empty source database object.
	 */
	public SourceDatabase() {
	}

	/**
	 * The key a table or identifier name is stored and looked up under. Double quotes and back
	 * quotes are dropped, so "PUBLIC"."NATION" and PUBLIC.NATION give the same key.
	 * @param name a table, schema or database name
	 * @return the lookup key
	 */
	static String nameKey(String name) {
		if (name == null)
			return null;
		// Same stripping as findDatabase; null gives null.
		String n = name.trim().replace("\"", "").replace("`", "");
		return StringFunc.idHashKey(new String[] {n});
	}

	public String getDatabaseName() { return databaseName; }
	public void setDatabaseName(String name) { databaseName = name; }

	public String getSystemDatabaseName() { return systemDatabaseName; }
	public void setSystemDatabaseName(String name) { systemDatabaseName = name; }

	public String getSchema() { return schema; }
	public void setSchema(String schema) { this.schema = schema; }

	public int getDatabaseId() { return databaseId; }
	public void setDatabaseId(int id) { databaseId = id; }

	public String getDatabaseProductName() { return databaseProductName; }
	public void setDatabaseProductName(String name) { databaseProductName = name; }

	public String getDatabaseProductVersion() { return databaseProductVersion; }
	public void setDatabaseProductVersion(String version) { databaseProductVersion = version; }

	public String getURL() { return url; }
	public void setURL(String url) { this.url = url; }

	public String getDriverName() { return driverName; }
	public void setDriverName(String name) { driverName = name; }

	public String getJavaDriverClassName() { return javaDriverClassName; }
	public void setJavaDriverClassName(String name) { javaDriverClassName = name; }

	public String getUserId() { return userId; }
	public void setUserId(String user) { userId = user; }

	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }

	public char getDelimitChar() { return delimitChar; }
	public void setDelimitChar(char c) { delimitChar = c; }

	public String getTableInclude() { return tableInclude; }
	public void setTableInclude(String regex) { tableInclude = regex; }

	public String getTableExclude() { return tableExclude; }
	public void setTableExclude(String regex) { tableExclude = regex; }

	public String getCatalogInclude() { return catalogInclude; }
	public void setCatalogInclude(String catalogs) { catalogInclude = catalogs; }

	/**
	 * Get the value of the property.
	 * @param key the property
	 * @return the property's value, or null if not set
	 */
	public Object getProperty(String key) {
		return properties.get(key);
	}

	/**
	 * Set a property's value.
	 * @param key the property
	 * @param value its value
	 */
	public void setProperty(String key, Object value) {
		properties.put(key, value);
	}

	/**
	 * Set the properties of this database.  A null map is replaced by an empty one.
	 * @param properties the new set of properties
	 */
	public void setProperties(LinkedHashMap<String, Object> properties) {
		// The map is used as given, not copied, so later changes to it change this database.
		this.properties = (properties == null) ? new LinkedHashMap<String, Object>() : properties;
	}

	/**
	 * Add a table to this database.  Safe to call from several threads at once.  A table with the
	 * same name as another table (in another schema) is kept under a key of its own.
	 * @param table the table to add
	 */
	public synchronized void addTable(SourceTable table) {
		// An equal table already present is not added twice.
		if (table == null || sourceTables.containsValue(table))
			return;
		String key = nameKey(table.getTableName());
		// A table without a name is stored under "".
		if (key == null)
			key = "";
		String k = key;
		// Example: if key K is taken, the table goes under K#2, then K#3; getTable's direct lookup
		// finds only the first, and the others are found by the scan on schema or full name.
		for (int i = 2; sourceTables.containsKey(k); i++)
			k = key + "#" + i;
		sourceTables.put(k, table);
	}

	/**
	 * Remove a table from this database.
	 * @param name the table name, in any form getTable accepts
	 * @return the removed table, or null if there is no such table
	 */
	public synchronized SourceTable removeTable(String name) {
		SourceTable t = getTable(name);
		if (t == null)
			return null;
		Iterator<Map.Entry<String, SourceTable>> it = sourceTables.entrySet().iterator();
		while (it.hasNext()) {
			// The entry is found by identity, so only the table getTable returned is removed, even
			// if others share the name.
			if (it.next().getValue() == t) {
				it.remove();
				break;
			}
		}
		return t;
	}

	/**
	 * Get a table by name.  The name may be the table name, <schema>.<table> or
	 * <catalog>.<schema>.<table> (the label SourceTable.getFullName gives); the comparison
	 * is not case sensitive and ignores double quotes.
	 * @param name the table name
	 * @return the table, or null if there is no such table
	 */
	public synchronized SourceTable getTable(String name) {
		if (name == null)
			return null;
		String key = nameKey(name);
		// A direct key hit is used first; otherwise the first table, in the order added, whose
		// name, schema.table or full name matches.
		SourceTable t = sourceTables.get(key);
		if (t != null)
			return t;
		for (SourceTable st : sourceTables.values()) {
			if (key.equals(nameKey(st.getTableName())) || key.equals(nameKey(st.getNameWithSchema()))
					|| key.equals(nameKey(st.getFullName())))
				return st;
		}
		return null;
	}

	/**
	 * Set the tables of this database.  Each table is pointed back at this database.  The map is
	 * stored as given.
	 * @param tables the tables
	 */
	public synchronized void setSourceTables(LinkedHashMap<String, SourceTable> tables) {
		sourceTables = (tables == null) ? new LinkedHashMap<String, SourceTable>() : tables;
		for (SourceTable t : sourceTables.values())
			t.setParentDatabase(this);
	}

	/**
	 * Get the tables in the order they were added.
	 * @return a new list of the tables
	 */
	public synchronized ArrayList<SourceTable> getSourceTableList() {
		// A copy, so callers can iterate without holding the lock while tables are added.
		return new ArrayList<SourceTable>(sourceTables.values());
	}

	/**
	 * Write the schema file (XSPEC) of this database to a file, in UTF-8.
	 * @param f the file
	 * @throws IOException if the file cannot be written
	 */
	public void exportXML(File f) throws IOException {
		exportXML(new FileOutputStream(f), "UTF-8");
	}

	/**
	 * Write the schema file (XSPEC) of this database to a stream.  The stream is flushed and
	 * closed, so an encrypting stream writes its last block.
	 * @param os the stream
	 * @param encoding the character encoding (e.g. "UTF-8")
	 * @throws IOException if the stream cannot be written
	 */
	public void exportXML(OutputStream os, String encoding) throws IOException {
		Writer w = new OutputStreamWriter(os, encoding);
		try {
			// The same encoding name goes to the writer and the XML declaration, so the two agree.
			w.write(toXML(encoding));
			w.flush();
		} finally {
			// Closing the writer closes the given stream as well.
			w.close();
		}
	}

	/**
	 * Get the schema file (XSPEC) text of this database, in the order SAXHandler reads it:
	 * the database leaves, then the tables (fields by position, primary key, foreign keys,
	 * joins), then the views.
	 * @param encoding the encoding named in the XML declaration
	 * @return the XML document
	 */
	public String toXML(String encoding) {
		StringBuilder buf = new StringBuilder(10000);
		buf.append("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n");
		buf.append("<XSPEC>\n");
		buf.append(databaseToXML());
		ArrayList<SourceTable> tables = getSourceTableList();
		// Views come after the tables: a view's fields are read with a table open.
		for (SourceTable t : tables) {
			if (!(t instanceof SourceView))
				buf.append(tableToXML(t, "TABLE"));
		}
		for (SourceTable t : tables) {
			if (t instanceof SourceView)
				buf.append(tableToXML(t, "VIEW"));
		}
		buf.append("</XSPEC>\n");
		return buf.toString();
	}

	/**
	 * Get the XML leaves describing the database itself.
	 * @return the XML of the database leaves
	 */
	protected String databaseToXML() {
		StringBuilder buf = new StringBuilder(1000);
		leaf(buf, "databaseName", databaseName);
		leaf(buf, "databaseSystemName", systemDatabaseName);
		leaf(buf, "databaseSchemaName", schema);
		// The id is written in decimal.
		leaf(buf, "databaseId", String.valueOf(databaseId));
		leaf(buf, "databaseProductName", databaseProductName);
		leaf(buf, "databaseProductVersion", databaseProductVersion);
		leaf(buf, "urlJDBC", url);
		leaf(buf, "driverName", driverName);
		leaf(buf, "driverClass", javaDriverClassName);
		leaf(buf, "userid", userId);
		leaf(buf, "password", password);
		// A blank or NUL delimiter is not written at all.
		if (!Character.isWhitespace(delimitChar) && delimitChar != 0)
			leaf(buf, "delimitId", String.valueOf(delimitChar));
		leaf(buf, "tablesIncluded", tableInclude);
		leaf(buf, "tablesExcluded", tableExclude);
		leaf(buf, "catalogsIncluded", catalogInclude);
		if (properties != null && properties.size() > 0)
			buf.append("  <properties>" + StringFunc.encodeProperties(properties) + "</properties>\n");
		return buf.toString();
	}

	/**
	 * Append one database leaf element.
	 */
	protected static void leaf(StringBuilder buf, String tag, String value) {
		// A null value is written as an empty element, the same as "".
		buf.append("  <" + tag + ">" + CommonMethods.exportString(value) + "</" + tag + ">\n");
	}

	/**
	 * Get the XML of one table or view with its fields, keys and joins.
	 */
	private String tableToXML(SourceTable t, String tag) {
		StringBuilder buf = new StringBuilder(5000);
		buf.append("  <" + tag + ">\n");
		buf.append(t.toXML() + "\n");
		for (SourceField f : t.getSourceFieldsByPosition()) {
			buf.append("      <FIELD>\n");
			buf.append(f.toXML() + "\n");
			buf.append("      </FIELD>\n");
		}
		// Views get only their fields; keys and joins of a view are not written.
		if (!(t instanceof SourceView)) {
			SourceKey pk = t.getPrimaryKey();
			// A primary key without fields is left out.
			if (pk != null && pk.getFields() != null)
				buf.append(primaryKeyToXML(pk) + "\n");
			ArrayList<SourceForeignKey> fkeys = t.getForeignKeys();
			if (fkeys != null) {
				for (SourceForeignKey fk : fkeys)
					buf.append(fk.keyTypeToXML() + fk.toXML() + "\n");
			}
			ArrayList<SourceJoin> joins = t.getJoins();
			if (joins != null) {
				for (SourceJoin j : joins)
					buf.append(j.toXML() + "\n");
			}
		}
		buf.append("  </" + tag + ">\n");
		return buf.toString();
	}

	/**
	 * Get the XML of a primary key.  SourceKey writes the PRIMARYKEY tags only for key type 1, so
	 * other key types are written here.
	 */
	private static String primaryKeyToXML(SourceKey pk) {
		if (pk.getKeyType() == 1)
			return pk.keyTypeToXML() + pk.toXML();
		StringBuilder buf = new StringBuilder(500);
		buf.append("     <PRIMARYKEY>\n");
		buf.append("        <keyName>" + CommonMethods.exportString(pk.getName()) + "</keyName>\n");
		buf.append("        <keyType>" + pk.getKeyType() + "</keyType>\n");
		buf.append("        <FIELDS>\n");
		for (SourceField f : pk.getFields()) {
			// Null entries in the key's fields are skipped.
			if (f != null)
				buf.append("        " + f.toXMLKey() + "\n");
		}
		buf.append("        </FIELDS>\n");
		buf.append("     </PRIMARYKEY>");
		return buf.toString();
	}
}
