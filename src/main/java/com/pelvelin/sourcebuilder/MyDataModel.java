package com.pelvelin.sourcebuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.GlobalSchema;
import unity.annotation.SourceDatabase;
import unity.annotation.SourceField;
import unity.annotation.SourceForeignKey;
import unity.annotation.SourceTable;
import unity.io.FileManager;
import unity.jdbc.UnityConnection;
import unity.jdbc.UnityDriver;
import unity.util.EncryptDecrypt;

/**
 * SourceBuilder's results table over a Unity connection to a source group. It runs the queries
 * and updates of the query box, sorts the rows by a column, and edits the source group (a new
 * empty group; removing a database, table or field), rewriting the sources or schema file,
 * encrypted when the connection has a password.
 */
public class MyDataModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;
	private UnityConnection con;
	private String url;
	private String[] columns = new String[0];
	private ArrayList<Object[]> rows = new ArrayList<Object[]>();
	private int sortColumn = -1;
	private boolean ascending;

	/**
	 * Opens the Unity connection to a sources file.
	 * @param unityUrl jdbc:unity://&lt;sources file&gt;[?parameters, such as password]
	 */
	public void makeDBConnection(String unityUrl) throws SQLException {
		url = unityUrl;
		con = (UnityConnection) DriverManager.getConnection(unityUrl);
	}

	public void close() {
		try {
			if (con != null)
				con.close();
		} catch (SQLException e) {
		}
		con = null;
	}

	public void closeDBConnection() {
		close();
	}

	/**
	 * @return the databases of the source group (AnnotatedSourceDatabase), or null when not connected
	 */
	public ArrayList<SourceDatabase> getDatabases() {
		return con == null ? null : con.getGlobalSchema().getAnnotatedDatabases();
	}

	/**
	 * @return the schema of the source group, or null when not connected
	 */
	public GlobalSchema getSchema() {
		return con == null ? null : con.getGlobalSchema();
	}

	/**
	 * Runs a query and puts its rows in the table; an error goes to the message box. Reading stops
	 * when the user presses Stop.
	 */
	public void doQuery(String q, long startTime, JTextPane msg, SourceBuilder sb) {
		String[] cols = new String[0];
		final ArrayList<Object[]> data = new ArrayList<Object[]>();
		try {
			// closing the statement closes its result set
			Statement st = statement();
			try {
				ResultSet rs = st.executeQuery(q);
				if (rs != null) {
					ResultSetMetaData md = rs.getMetaData();
					cols = new String[md.getColumnCount()];
					for (int i = 0; i < cols.length; i++)
						cols[i] = md.getColumnLabel(i + 1);
					// With no SourceBuilder, every row is read. Otherwise reading stops once
					// isExecuting() turns false, and the rows read so far are kept.
					while ((sb == null || sb.isExecuting()) && rs.next()) {
						Object[] row = new Object[cols.length];
						for (int i = 0; i < row.length; i++)
							row[i] = rs.getObject(i + 1);
						data.add(row);
					}
				}
			} finally {
				st.close();
			}
		} catch (Exception e) {
			error(msg, e);
		}
		// The model fields change only on the event dispatch thread. invokeAndWait makes the
		// caller wait until the table shows them. After an error, the columns and rows read so far
		// are still shown.
		final String[] c = cols;
		Runnable show = new Runnable() {
			public void run() {
				columns = c;
				rows = data;
				// A new result is unsorted, so the next click on any column sorts it ascending.
				sortColumn = -1;
				fireTableStructureChanged();
			}
		};
		try {
			if (SwingUtilities.isEventDispatchThread())
				show.run();
			else
				SwingUtilities.invokeAndWait(show);
		} catch (Exception e) {
			error(msg, e);
		}
	}

	/**
	 * Runs an update and tells the number of rows it changed in the message box.
	 */
	public void doExecuteUpdate(String q, long startTime, JTextPane msg) {
		try {
			Statement st = statement();
			try {
				SourceBuilder.append(msg, "Rows changed: " + st.executeUpdate(q) + "\n");
			} finally {
				st.close();
			}
		} catch (Exception e) {
			error(msg, e);
		}
	}

	private Statement statement() throws SQLException {
		// Every query and update reports this while no source group is loaded.
		if (con == null)
			throw new SQLException("No source group is loaded.");
		return con.createStatement();
	}

	private static void error(JTextPane msg, Exception e) {
		// An SQLException shows only its message, while other exceptions show their class name
		// too.
		SourceBuilder.append(msg, "Error: " + (e instanceof SQLException ? e.getMessage() : e.toString()) + "\n");
	}

	public int getRowCount() {
		return rows.size();
	}

	public int getColumnCount() {
		return columns.length;
	}

	public String getColumnName(int col) {
		return columns[col];
	}

	public Object getValueAt(int row, int col) {
		return rows.get(row)[col];
	}

	/**
	 * Sorts the rows by a column, ascending; sorting by the same column again reverses the order.
	 * Nulls come first; values of different classes compare as text.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void sortColumn(final int col) {
		// A new column sorts ascending, and the same column toggles. For example, clicks on 2, 2,
		// 3 give ascending, descending, ascending.
		ascending = col != sortColumn || !ascending;
		sortColumn = col;
		Collections.sort(rows, new Comparator<Object[]>() {
			public int compare(Object[] r1, Object[] r2) {
				Object a = r1[col], b = r2[col];
				int c;
				if (a == null || b == null)
					c = (a == null ? 0 : 1) - (b == null ? 0 : 1);
				else if (a instanceof Comparable && a.getClass() == b.getClass())
					c = ((Comparable) a).compareTo(b);
				else
					c = a.toString().compareTo(b.toString());
				return ascending ? c : -c;
			}
		});
		fireTableDataChanged();
	}

	/**
	 * Writes an empty sources file, encrypted when a password is given.
	 */
	public void createEmptySourceGroup(String file, String password) throws IOException {
		write(file, new GlobalSchema().exportSources(), password);
	}

	/**
	 * Removes a database from the source group and rewrites the sources file.
	 */
	public void removeDatabase(String db) throws IOException {
		GlobalSchema gs = getSchema();
		if (gs.removeDatabase(db) == null)
			throw new IOException("No source " + db);
		// The file path comes from the connection URL. The connection's password property
		// re-encrypts the file, so a protected group stays protected.
		write(UnityDriver.getURLFilePath(url), gs.exportSources(), con.getProperty("password"));
	}

	/**
	 * Removes a table from a database and rewrites its schema file.
	 * @param table the table name, as the tree shows it ([catalog.][schema.]table)
	 */
	public void removeTable(String db, String table) throws IOException {
		AnnotatedSourceDatabase d = getSchema().getDB(db);
		if (d == null || d.removeTable(table) == null)
			throw new IOException("No table " + table + " in " + db);
		writeSchema(d);
	}

	/**
	 * Removes a field from a table, with the keys it belongs to, and rewrites the schema file.
	 */
	public void removeField(String db, String table, String field) throws IOException {
		AnnotatedSourceDatabase d = getSchema().getDB(db);
		SourceTable t = d == null ? null : d.getTable(table);
		SourceField f = t == null ? null : t.getField(field);
		if (f == null)
			throw new IOException("No field " + field + " in " + db + "." + table);
		t.removeField(field);
		// A primary or foreign key containing the removed field is dropped whole, not shortened.
		if (t.getPrimaryKey() != null && t.getPrimaryKey().getFields().contains(f))
			t.setPrimaryKey(null);
		for (Iterator<SourceForeignKey> it = t.getForeignKeys().iterator(); it.hasNext();)
			if (it.next().getFields().contains(f))
				it.remove();
		writeSchema(d);
	}

	private void writeSchema(AnnotatedSourceDatabase d) throws IOException {
		d.exportXML(open(d.getSchemaFile(), con.getProperty("password")), "UTF-8");
	}

	private static void write(String file, String text, String password) throws IOException {
		OutputStream os = open(file, password);
		try {
			os.write(text.getBytes(StandardCharsets.UTF_8));
		} finally {
			os.close();
		}
	}

	private static OutputStream open(String file, String password) throws IOException {
		OutputStream os = FileManager.openOutputFile(file);
		// With no password the text is written as is. Otherwise it passes through the encrypting
		// stream.
		return password == null || password.equals("") ? os : new EncryptDecrypt(password).getEncryptStream(os);
	}
}
