package unity.annotation;

import java.util.ArrayList;

/**
 * A foreign key: fields of a table that refer to another table.  The referenced table is known
 * by name (toTableName) and, once GlobalSchema.linkForeignKeysAndJoinsAll has run, as an object
 * (toSourceTable).
 * @see SourceKey
 * @see SourceTable
 */
public class SourceForeignKey extends SourceKey {

	/** The name of the referenced table. */
	protected String toTableName;

	/** The referenced table, once linked. */
	protected SourceTable toSourceTable;

	/** The names of the referenced fields, when known. */
	protected ArrayList<String> toFieldNames;

	/** The update rule, as in DatabaseMetaData.getImportedKeys. */
	protected int updateRule;

	/** The delete rule, as in DatabaseMetaData.getImportedKeys. */
	protected int deleteRule;

	/** The deferrability, as in DatabaseMetaData.getImportedKeys. */
	protected int deferrability;

	/**
	 * Create an empty foreign key of the given table.
	 * @param table the table the key belongs to
	 */
	public SourceForeignKey(SourceTable table) {
		super(table);
		// The other constructor passes the same 2 to super, so both ways of building a foreign key
		// give the same keyType.
		keyType = 2;
	}

	/**
	 * Create a foreign key over the given fields.
	 * @param table the table the key belongs to (may be null and set later)
	 * @param fields the fields of the key, stored as given
	 * @param toFieldNames the names of the referenced fields
	 * @param name the key name
	 * @param toTableName the name of the referenced table
	 */
	public SourceForeignKey(SourceTable table, ArrayList<SourceField> fields, ArrayList<String> toFieldNames,
			String name, String toTableName) {
		// The fields list is stored as given, not copied, so later changes to it show in the key;
		// table may be null here and set later.
		super(table, fields, 2, name);
		this.toFieldNames = toFieldNames;
		this.toTableName = toTableName;
	}

	public String getToTableName() { return toTableName; }
	public void setToTableName(String name) { toTableName = name; }

	public SourceTable getToSourceTable() { return toSourceTable; }
	public void setToSourceTable(SourceTable table) { toSourceTable = table; }

	public ArrayList<String> getToFieldNames() { return toFieldNames; }

	public void setUpdateRule(int rule) { updateRule = rule; }

	public void setDeleteRule(int rule) { deleteRule = rule; }

	public void setDeferrability(int d) { deferrability = d; }

	@Override
	public String toString() {
		// Appends only the referenced table's name; the referenced field names are not printed.
		return super.toString() + "\n References: " + toTableName;
	}

	/**
	 * A foreign key always opens as FOREIGNKEY, whatever its key type.
	 */
	@Override
	public String keyTypeToXML() {
		// No closing tag here: toXML writes the matching FOREIGNKEY close after the body.
		return "     <FOREIGNKEY>\n";
	}

	/**
	 * Writes the body and the closing tag; keyTypeToXML supplies the opening tag.  Only the
	 * fields of this key's own table are written: SAXHandler looks each one up in the table it is
	 * reading, so the referenced fields are not written.
	 */
	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder(1000);
		buf.append("        <keyName>" + CommonMethods.exportString(keyName) + "</keyName>\n");
		buf.append("        <keyType>" + keyType + "</keyType>\n");
		buf.append("        <toTableName>" + CommonMethods.exportString(toTableName) + "</toTableName>\n");
		buf.append("        <updateRule>" + updateRule + "</updateRule>\n");
		buf.append("        <deleteRule>" + deleteRule + "</deleteRule>\n");
		buf.append("        <deferrability>" + deferrability + "</deferrability>\n");
		buf.append("        <FIELDS>\n");
		// A key with no field list still writes an empty FIELDS element, so the file keeps the
		// same shape.
		if (key != null) {
			for (SourceField f : key) {
				// A field missing from the table would make the file unreadable.
				if (f == null || (table != null && table.getField(f.getColumnName()) == null))
					continue;
				buf.append("        " + f.toXMLKey() + "\n");
			}
		}
		buf.append("        </FIELDS>\n");
		// No trailing newline; whoever joins the keys adds the separator.
		buf.append("     </FOREIGNKEY>");
		return buf.toString();
	}
}
