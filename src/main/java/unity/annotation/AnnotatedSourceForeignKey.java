package unity.annotation;

import java.util.ArrayList;

/**
 * A foreign key of an annotated source table.
 * @see SourceForeignKey
 */
public class AnnotatedSourceForeignKey extends SourceForeignKey {

	/**
	 * Create an empty foreign key of the given table.
	 * @param table the table the key belongs to
	 */
	public AnnotatedSourceForeignKey(SourceTable table) {
		super(table);
	}

	/**
	 * Create a foreign key over the given fields.
	 * @param table the table the key belongs to (may be null and set later)
	 * @param fields the fields of the key, stored as given
	 * @param toFieldNames the names of the referenced fields
	 * @param name the key name
	 * @param toTableName the name of the referenced table
	 */
	public AnnotatedSourceForeignKey(SourceTable table, ArrayList<SourceField> fields, ArrayList<String> toFieldNames,
			String name, String toTableName) {
		// Everything is passed to SourceForeignKey. This class adds no state of its own.
		super(table, fields, toFieldNames, name, toTableName);
	}
}
