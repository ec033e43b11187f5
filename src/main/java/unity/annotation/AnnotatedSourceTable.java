package unity.annotation;

import java.io.Serializable;
import java.util.HashMap;

/**
 *    A source table with the annotations Unity adds to it: its semantic name.  Fields added to
 * an annotated table are pointed back at it.
 * @see SourceTable
 * @see SourceView
 */
public class AnnotatedSourceTable extends SourceTable implements Serializable {

	/** Serial Version UID. */
	private static final long serialVersionUID = 1L;

	/** The semantic name of the table. */
	protected String semanticTableName;

	/**
	 * Create an empty annotated source table object.
	 */
	public AnnotatedSourceTable() {
		super();
	}

	/**
	 * Create an annotated source table object with the given information.
	 * @param catName the catalog name
	 * @param schName the schema name
	 * @param tblName the table name
	 * @param comment the table comment
	 * @param fields the fields, stored as given
	 * @param pkey the primary key (may be null)
	 */
	public AnnotatedSourceTable(String catName, String schName, String tblName, String comment,
			HashMap<String, SourceField> fields, SourceKey pkey) {
		super(catName, schName, tblName, comment, fields, pkey);
	}

	public void setSemanticTableName(String name) { semanticTableName = name; }

	/**
	 * Add a field to the table and make this table its parent.
	 * @param field the field to add to the table.
	 */
	@Override
	public void addField(SourceField field) {
		super.addField(field);
		// The parent is set after the superclass adds the field. Fields passed in the
		// constructor's map are not repointed.
		field.setParentTable(this);
	}

	/**
	 * Get the XML serialization of this table, with its semantic name when it has one.
	 */
	@Override
	public String toXML() {
		String xml = super.toXML();
		// The element is appended after the SourceTable XML, only when a semantic name is set.
		if (semanticTableName != null)
			xml += "\n        <semanticTableName>" + CommonMethods.exportString(semanticTableName) + "</semanticTableName>";
		return xml;
	}
}
