package unity.annotation;

import java.util.ArrayList;
import java.util.Collections;

/**
 *    A source database with the annotations Unity adds to it: its semantic name and the schema
 * file (XSPEC) it is stored in.  This is the database object that SAXHandler builds and that
 * GlobalSchema holds.
 * @see SourceDatabase
 * @see GlobalSchema
 */
public class AnnotatedSourceDatabase extends SourceDatabase {

	/** The semantic name of the database. */
	protected String semanticDatabaseName;

	/** The path of the schema file this database is stored in. */
	protected String schemaFile;

	/**
	 * Create an empty annotated source database object.
	 */
	public AnnotatedSourceDatabase() {
		super();
	}

	/**
	 * Create an annotated source database object with the given information.
	 * @param semanticName the semantic name of the database
	 * @param dbName the database name
	 * @param productName the database product name
	 * @param productVersion the database product version
	 * @param url the JDBC URL
	 * @param driverName the JDBC driver name
	 * @param delimit the identifier delimiter character
	 */
	public AnnotatedSourceDatabase(String semanticName, String dbName, String productName, String productVersion,
			String url, String driverName, char delimit) {
		super();
		// The values are stored directly, without checks.
		this.semanticDatabaseName = semanticName;
		this.databaseName = dbName;
		this.databaseProductName = productName;
		this.databaseProductVersion = productVersion;
		this.url = url;
		this.driverName = driverName;
		this.delimitChar = delimit;
	}

	public void setSemanticDatabaseName(String name) { semanticDatabaseName = name; }

	public String getSchemaFile() { return schemaFile; }
	public void setSchemaFile(String path) { schemaFile = path; }

	/**
	 * Get the tables of this database ordered by table name.
	 * @return a new list of the tables
	 */
	public ArrayList<SourceTable> getSourceTablesByName() {
		// The list from getSourceTableList is sorted in place by table name.
		ArrayList<SourceTable> list = getSourceTableList();
		Collections.sort(list, SourceTable.SourceTableNameComparator);
		return list;
	}

	/**
	 * Get the XML leaves describing the database, starting with its semantic name.
	 */
	@Override
	protected String databaseToXML() {
		StringBuilder buf = new StringBuilder(1000);
		// The semantic name is written only when set, and before the SourceDatabase leaves.
		if (semanticDatabaseName != null)
			leaf(buf, "semanticDatabaseName", semanticDatabaseName);
		buf.append(super.databaseToXML());
		return buf.toString();
	}
}
