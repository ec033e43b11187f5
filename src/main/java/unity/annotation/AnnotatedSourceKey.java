package unity.annotation;

import java.util.ArrayList;

/**
 * A key (primary or candidate) of an annotated source table.
 * @see SourceKey
 */
public class AnnotatedSourceKey extends SourceKey {

	/**
	 * Create an empty key of the given table.
	 * @param table the table the key belongs to
	 */
	public AnnotatedSourceKey(SourceTable table) {
		super(table);
	}

	/**
	 * Create a key over the given fields.  No table is set.
	 * @param fields the fields of the key, stored as given
	 * @param type the key type (1 = primary, 3 = candidate)
	 * @param name the key name
	 */
	public AnnotatedSourceKey(ArrayList<SourceField> fields, int type, String name) {
		// The table stays unset here, unlike the other constructor.
		super(fields, type, name);
	}
}
