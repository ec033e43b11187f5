package unity.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import unity.annotation.AnnotatedSourceTable;
import unity.annotation.SourceDatabase;
import unity.annotation.SourceField;
import unity.mapping.DatabaseMapping;
import unity.util.StringFunc;

/**
 * A GQTableRef is a reference to the table for a particular database
 * specified in the global query.  Note that this may be a reference to
 * a single global table or even a temporary table created through
 * some local processing.
 *
 */

public class GQTableRef implements Serializable {

    private static final long serialVersionUID = 1L;
    
    /**
     * The reference to the table from the registry
     */
    private AnnotatedSourceTable sourceTable;

    /**
     * The name of the table, may be different than local
     */
    private String name;

    /**
     * The alias name of the local table
     */
    private String aliasName;

    /**
     * The database reference which contains the table
     */
    private GQDatabaseRef dbReference;

    /**
     * The LQNode for this table in the LQ tree
     */
    private LQNode node;

    /**
     * The list of GQ field reference
     */
    private ArrayList<GQFieldRef> fieldRefs;

    /**
     * The query graph node for this table
     */
    private HGNode hgNode;

    /**
     * The position in graph
     */
    private int position;


    /**
     * Object this table refers to, such as a SubQuery
     */
    private Object reference;

    /**
     * Reference to the SubQuery for which this table is defined.
     */
    private SubQuery definingSubquery;

    private int numComponents;

    /**
     * Constructor
     * @param ast the table from the registry
     * @param name the name of the table
     * @param aliasName the alias for the table, may be null
     * @param dbref the database referred by the table reference
     */
    public GQTableRef(AnnotatedSourceTable ast, String name, String aliasName, GQDatabaseRef dbref) {
        this.sourceTable = ast;
        this.name = name;
        this.aliasName = aliasName;
        this.dbReference = dbref;
        this.fieldRefs = new ArrayList<GQFieldRef>();
    }

    /**
     * Builds a reference to a table produced by local processing. It has no database reference and
     * an empty field map, so its name and schema come only from the table object and no database
     * properties apply.
     */
    public static GQTableRef createTemporaryTableRef(String tempTable, String alias) {
	AnnotatedSourceTable ast = new AnnotatedSourceTable(null, null, tempTable, null, new HashMap<String, SourceField>(), null);
	return new GQTableRef(ast, tempTable, alias, null);
    }


    public Object getReference() {
        return reference;
    }

    public void setReference(Object reference) {
        this.reference = reference;
    }

    /**
     * True only when reference holds a SubQuery. Other objects or null give false.
     */
    public boolean isSubquery() {
        if (this.reference == null) {
            return false;
	} else if (this.reference instanceof SubQuery) {
            return true;
        }
        return false;
    }

    public ArrayList<GQFieldRef> getFieldRefs(){
        return this.fieldRefs;
    }

    public void addFieldRef(GQFieldRef ref){
        this.fieldRefs.add(ref);
    }

    public GQFieldRef getFieldRef(SourceField sf){
        for(GQFieldRef fref:this.fieldRefs){
            // Matches by identity, not equals. The first matching reference wins, and null means
            // there is no match.
            if(sf==fref.getField())
                return fref;
        }
        return null;
    }


    public String getName(){
        return this.name;
    }

    public void setNode(LQNode ln){
        this.node=ln;
    }

    public LQNode getNode() {
        return this.node;
    }

    public GQDatabaseRef getParentDB(){
        return dbReference;
    }

    public AnnotatedSourceTable getTable(){
        return this.sourceTable;
    }

    /**
     * Gets the table name with the schema and optionally database, if
     * no alias exists then string is returned with out alias
     */
    public String getLocalName() {
        boolean useTableAlias = false;
	String tableNameWithSchema = getTableNameOptionalSchema();

	SourceDatabase db = null;
	String asText = " ";

	if(dbReference != null && dbReference.getDatabase() != null) db = dbReference.getDatabase();

        if (this.aliasName != null) {
	    // The alias keyword comes from the database mapping. An empty mapping falls back to a
	    // single space, giving "table alias".
	    asText = DatabaseMapping.getMappingText("#AS#", dbReference ,null);
            if(asText.equals("")) asText = " ";

	    /* Delimit the alias */
	    char delimitChar = '"';
	    if(db != null) delimitChar = db.getDelimitChar();
	    // The delimited alias is written back to the field, so later calls to getAliasName,
	    // toString and getLocalFieldName see the delimited form.
	    this.aliasName = StringFunc.delimitName(this.aliasName, delimitChar);

            useTableAlias = true;
        
            if(db != null){
                // A usetablealias property of "false", in any case, drops the alias from the
                // output. The alias is still delimited and stored above.
                Object val = db.getProperty("usetablealias");
		if(val != null && val.toString().equalsIgnoreCase("false")){
                    useTableAlias = false;
                }
            }
        }

        // The database name is prefixed only when the reference asks for it and a database is
        // known. For example, "db" + "." + "S.T" gives "db.S.T", followed by the alias if one is
        // used.
        if(dbReference != null && dbReference.isUseDatabaseName()) {
            if(db != null){
                tableNameWithSchema = db.getDatabaseName() + "." + tableNameWithSchema;
            }
        }

        if (useTableAlias) {
            return tableNameWithSchema + asText + this.aliasName;
        } else {
            return tableNameWithSchema;
        }
    }

    /**
     * Returns the local field name for this table
     */
    public String getLocalFieldName(){
	if(this.aliasName != null){
	    
	    // Only aliases already delimited with double quotes are re-delimited with the database's
	    // own character. Other aliases are returned unchanged.
	    if(StringFunc.isDelimited(this.aliasName, '"')){
		char delimitChar = '"';
		if(dbReference != null && dbReference.getDatabase() != null)
		    delimitChar = dbReference.getDatabase().getDelimitChar();
		return StringFunc.delimitName(this.aliasName, delimitChar);
	    } else {
		return this.aliasName;
	    }
	} 

	return getTableNameOptionalSchema();
    }


    /**
     * Returns the table name and optional schema
     */
    public String getTableNameOptionalSchema(){
	if(dbReference != null){
	    SourceDatabase db = dbReference.getDatabase();
	    if(db != null){
		Object val = db.getProperty("useschema");
		// Only a property equal to the exact string "false" drops the schema. Any other value, or
		// no database, keeps it. sourceTable must be non-null here.
		if(val != null && val.equals("false")){
		    return sourceTable.getSQLTableName();
		}
	    }
	}

	return sourceTable.getSQLTableNameWithSchema();
    }

    public String getAliasName() {
        return this.aliasName;
    }

    public void setAliasName(String alias){
        this.aliasName=alias;
    }

    public void setHGNode(HGNode node){
        this.hgNode=node;
    }

    public HGNode getHGNode(){
        return this.hgNode;
    }

    public void setPosition(int pos){
        this.position=pos;
    }

    public int getPosition(){
        return this.position;
    }

    public SubQuery getDefiningSubquery() {
        return definingSubquery;
    }

    public void setDefiningSubquery(SubQuery definingSubquery) {
        this.definingSubquery = definingSubquery;
    }

    public int getNumComponents() {
        return numComponents;
    }

    public void setNumComponents(int numComponents) {
        this.numComponents = numComponents;
    }

    public void setTable(AnnotatedSourceTable table) {
        this.sourceTable = table;
    }

    public void setDatabase(GQDatabaseRef dbref) {
        this.dbReference = dbref;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String toString(){
        StringBuilder buf = new StringBuilder();
        buf.append(name);

        if(this.aliasName != null){
            buf.append(" ");
            buf.append(this.aliasName);
        }

        return buf.toString();
    }
}
