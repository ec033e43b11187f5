package unity.annotation;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A view is an annotated table with type 1 that also carries the query defining it.
 */
public class SourceView extends AnnotatedSourceTable {

	/** Serial Version UID. */
	private static final long serialVersionUID = 1L;
	
    /** The query for this view. */
    protected String query;

    /**
     * Create a source view object.
     */
    public SourceView() {
	super();
	// view
	type = 1;
    }

    /**
     * Create a source view object with the given information.
     */
    public SourceView(String catName, String schName, String viewName, String comment, HashMap<String, SourceField> fields, 
										String query) {
        super();

        this.catalogName = catName;
        this.schemaName = schName;
        this.tableName = viewName;
        this.comment = comment;
        // The map is stored as given; the fields' parent table is not set here.
        sourceFields = fields;
        // view
        this.type = 1;
        this.query = query;
    }

    /**
     * Get a string representation of the object.
     */
    @Override
    public String toString() {
	StringBuilder buf = new StringBuilder(5000);

	buf.append("View: " + tableName + "  Schema: " + schemaName + "  Catalog: " + catalogName + "\n");

	buf.append("   Number of tuples: " + numTuples + "\n");

	buf.append("   Query: " + query + "\n");

	// Fields are listed in HashMap order using their full string form, not by position as
	// SourceTable.toString does.
	Iterator<SourceField> fields = sourceFields.values().iterator();

    while (fields.hasNext()) {
		SourceField field = fields.next();
		buf.append(field + "\n");
    }
	
	return buf.toString();
    }

    /**
     * Get the XML representation of this object.
     */
    @Override
    public String toXML() {
		StringBuilder buf = new StringBuilder(300);
	
		buf.append("        <tableName>" + CommonMethods.exportString(tableName) + "</tableName>\n");
		buf.append("        <schemaName>" + CommonMethods.exportString(schemaName) + "</schemaName>\n");
		buf.append("        <catalogName>" + CommonMethods.exportString(catalogName) + "</catalogName>\n");
		buf.append("        <comment>" + CommonMethods.exportString(comment) + "</comment>\n");
		buf.append("        <numTuples>" + numTuples + "</numTuples>");
		// The query element follows numTuples on the same line. Neither caseSensitive nor
		// properties is written for a view.
		buf.append("        <query>" + CommonMethods.exportString(query) + "</query>");
			
		return buf.toString();
    }

    /**
     * Get the query that defines this view.
     * @return the query that generates this view.
     */
    public String getQuery() {
    	return query;
    }
    
    /**
     * Set the query that defines this view.
     * @param query the new query for this view.
     */
    public void setQuery(String query) {
    	this.query = query;
    }
}
