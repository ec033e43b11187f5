package ralnozo.conn;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

import unity.annotation.AnnotatedSourceField;
import unity.annotation.AnnotatedSourceTable;
import unity.annotation.SourceDatabase;
import unity.annotation.SourceField;
import unity.engine.Attribute;
import unity.jdbc.UnityDriver;
import unity.util.StringFunc;

/**
 * Builds the schema table of one Ralnozo dataset from its CSV header and first rows, and adds it
 * to the database. A dataset that cannot be read is left out.
 */
public class RalnozoThread implements Runnable {

	private SourceDatabase db;
	private String table;
	private String url;
	private String password;

	public RalnozoThread(SourceDatabase db, String table, String url, String password) {
		this.db = db;
		this.table = table;
		this.url = url;
		this.password = password;
	}

	public void run() {
		try {
			// Row 0 is the CSV header and later rows are samples, used only for type inference. An
			// empty list makes get(0) throw, so the dataset is left out.
			ArrayList<ArrayList<String>> rows = ServerConnection.getMetadata(url, table, password);
			ArrayList<String> header = rows.get(0);
			HashMap<String, SourceField> fields = new HashMap<String, SourceField>();
			for (int i = 0; i < header.size(); i++) {
				SourceField f = new AnnotatedSourceField();
				// Names are trimmed, so padding around commas in the header does not end up in
				// column names or hash keys.
				String name = header.get(i).trim();
				f.setColumnName(name);
				f.setTableName(table);
				f.setDataType(inferType(rows, i));
				f.setDataTypeName(Attribute.getTypeName(f.getDataType()));
				f.setOrdinalPosition(i + 1);
				SourceField.setSizeByType(f, 255);
				// Keyed by idHashKey of the name, so two header columns with the same key keep
				// only the last.
				fields.put(StringFunc.idHashKey(new String[]{name}), f);
			}
			AnnotatedSourceTable t = new AnnotatedSourceTable(null, null, table, null, fields, null);
			t.setParentDatabase(db);
			db.addTable(t);
		} catch (Exception e) {
			// Any failure only leaves this table out. The message is printed only in debug mode.
			if (UnityDriver.DEBUG)
				System.out.println("Unable to read dataset " + table + ": " + e);
		}
	}

	/**
	 * The type of column col in the sample rows: INTEGER, BIGINT, DOUBLE, DATE (yyyy-MM-dd) or
	 * VARCHAR when the values disagree or none is given.
	 */
	private static int inferType(ArrayList<ArrayList<String>> rows, int col) {
		// 0 (Types.NULL) means no non-empty sample value has been seen yet.
		int type = 0;
		for (int r = 1; r < rows.size(); r++) {
			String v = col < rows.get(r).size() ? rows.get(r).get(col).trim() : "";
			if (v.isEmpty())
				continue;
			// Examples: "-7" is INTEGER, "1234567890" (10 digits) is BIGINT, and ".5" or "1e3" is
			// DOUBLE. At most 9 digits always fits an int.
			int t = v.matches("-?\\d{1,9}") ? Types.INTEGER : v.matches("-?\\d+") ? Types.BIGINT
					: v.matches("-?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?") ? Types.DOUBLE
					: v.matches("\\d{4}-\\d{2}-\\d{2}") ? Types.DATE : Types.VARCHAR;
			// Numbers widen: INTEGER with BIGINT gives BIGINT, and any mix with DOUBLE gives
			// DOUBLE. Any other disagreement returns VARCHAR at once.
			if (type == 0 || type == t)
				type = t;
			else if (isNumber(type) && isNumber(t))
				type = (type == Types.DOUBLE || t == Types.DOUBLE) ? Types.DOUBLE : Types.BIGINT;
			else
				return Types.VARCHAR;
		}
		// A column whose sample cells are all blank or missing is VARCHAR.
		return type == 0 ? Types.VARCHAR : type;
	}

	private static boolean isNumber(int t) {
		return t == Types.INTEGER || t == Types.BIGINT || t == Types.DOUBLE;
	}
}
