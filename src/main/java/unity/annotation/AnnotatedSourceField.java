package unity.annotation;

/**
 * A source field with the annotations Unity adds to it: its semantic name.
 * @see SourceField
 */
public class AnnotatedSourceField extends SourceField {

	/** The semantic name of the field. */
	protected String semanticFieldName;

	/**
	 * Create an empty annotated source field object.
	 */
	public AnnotatedSourceField() {
		super();
	}

	/**
	 * Create an annotated source field with the given information, in the order of the columns of
	 * DatabaseMetaData.getColumns.
	 */
	public AnnotatedSourceField(String cat, String schema, String table, String name,
	                   int type, String typeName, int size, int digits,
	                   int precision, int n, String remarks, String defaultValue,
	                   int octetLength, int position, String isNull) {
		// The arguments follow the column order of DatabaseMetaData.getColumns.
		super(cat, schema, table, name, type, typeName, size, digits, precision, n,
		      remarks, defaultValue, octetLength, position, isNull);
	}

	public void setSemanticFieldName(String name) { semanticFieldName = name; }

	/**
	 * Get the XML serialization of this field, with its semantic name when it has one.
	 */
	@Override
	public String toXML() {
		String xml = super.toXML();
		// The element is appended after the SourceField XML, only when a semantic name is set.
		if (semanticFieldName != null)
			xml += "\n        <semanticFieldName>" + CommonMethods.exportString(semanticFieldName) + "</semanticFieldName>";
		return xml;
	}
}
