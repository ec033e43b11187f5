package unity.annotation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import unity.jdbc.UnityDriver;
import unity.util.StringFunc;

/**
 *    This Class represents a table within the hierarchy of
 * information about a given database as understood by the Unity Driver.
 *    This table contains information about a table within the database, including
 * the fields within the table and the keys, among the other properties of the table.
 * @see SourceDatabase
 * @see SourceField
 * @see SourceKey
 */
public class SourceTable {

    /** The table name. */
    protected String tableName;
    
    /** The schema name. */
    protected String schemaName;
    	
    /** The catalog name. */
    protected String catalogName;
    
    /** The case sensitivity of the table.  true indicates case sensitive, false case insensitive. 
     */
    protected boolean caseSensitive;

    /** The table comment. */
    protected String comment;
    
    /** The number of tuples. */
    protected int numTuples;
    
    /** The type of the 'table' (e.g., regular table, view, etc.). */
    protected int type;

    /** The parent database of this table. */
    protected SourceDatabase parentDatabase;

    /** Hashtable of the source fields. */
    protected HashMap<String, SourceField> sourceFields = new HashMap<String, SourceField>();

    /** The primary key(s) of this table. */
    protected SourceKey primaryKey;

    /** The foreign key(s) of this table. */
    protected ArrayList<SourceForeignKey> foreignKeys = new ArrayList<SourceForeignKey>();

    /**  All the candidate keys(primary + unique keys) for this table. */
    protected ArrayList<SourceKey> candidateKeys = new ArrayList<SourceKey>();

    /** Joins that this table is involved in. */
    protected ArrayList<SourceJoin> sourceJoins = new ArrayList<SourceJoin>();

    /** Table properties. */
    protected LinkedHashMap<String, Object> properties = new LinkedHashMap<String, Object>();

    /**
     *  Create an empty source table object.
     */
    public SourceTable() {
    }

    /**
     *  Create a source table object with the given information.
     */
    public SourceTable(String catName, String schName, String tblName, String comment, HashMap<String, SourceField> fields, 
										SourceKey pkey) {

        this.catalogName = catName;
        this.schemaName = schName;
        this.tableName = tblName;
        this.comment = comment;
        // The map is stored as given. Unlike setSourceFields, the fields' parent table is not set
        // here.
        sourceFields = fields;

        primaryKey = pkey;

        // regular table
        type = 0;
    }

    /**
     * Get the parent source database.
     * 
     * @return the parent source database
     */
    public SourceDatabase getParentDatabase() {
        return parentDatabase;
    }

    /**
     * Set the parent source database.
     * 
     * @param db the parent source database
     */
    public void setParentDatabase(SourceDatabase db) {
        parentDatabase = db;
    }

    /**
     *  Check if the given fields represent the primary key of this table.
     *
     *  @param	fields	 The fields to check the primary key for.
     *  @return return true if the primary key of this table matches the given fields, false if not.
     */
    public boolean isPrimaryKey(ArrayList<SourceField> fields) {

	    if (primaryKey == null) {
		    return false;
        }
        /* Check that the key matches exactly. */
        if (primaryKey.matchKeyFields(fields)) {
			return true;
	    }
    	return false;
    }

    /**
     *   Test if the given set of fields are a subset of the fields that
	 * make up this table's primary key.
     *
     * @param fields the fields the check if are a subset of the primary key.
     * @return return true if the given fields are a subset of the primary key of this table, false if not.
     */
    public boolean isSubsetOfPrimaryKey(ArrayList<SourceField> fields) {

	    if (primaryKey == null) {
			return false;
        }
        /* Check that each field passed in is a field that is in the given primary key */
    	if (primaryKey.subsetOfKeyFields(fields)) {
			return true;
        }
        return false;
    }

    /**
     *  Check if this set of fields is a foreign key, if so we return the SourceForeignKey(s) that match it.
     * @param fields the fields that we want to check if they form a foreign key.
     * @return a list of SourceForeignKey objects that match.
     */
    public ArrayList<SourceForeignKey> isForeignKey(ArrayList<SourceField> fields) {

        // A location to store matching foreign keys.
        ArrayList<SourceForeignKey> result = new ArrayList<SourceForeignKey>();

        /*  Check each foreign key to see if any of them match.
         */
        for (int i = 0; i < foreignKeys.size(); i++) {
            SourceForeignKey sfk = foreignKeys.get(i);
            // Every matching foreign key is collected. When none match, the result is an empty
            // list, never null.
            if (sfk.matchKeyFields(fields)) {
                result.add(sfk);
            }
        }

        return result;
    }

    /**
     * Check if this set of fields is a foreign key that goes to the given SourceTable.
     * 
     * @param fields the fields that we want to check if they form a foreign key.
     * @param table the considered foreign table 
     * @return true if the set of fields form a foreign key in the given table, false
     * otherwise.
     */
    public boolean isForeignKey(ArrayList<SourceField> fields, SourceTable table) {
        /*  Check each foreign key to see if any of them match.
         */
        for (int i = 0; i < foreignKeys.size(); i++) {
            SourceForeignKey sfk = foreignKeys.get(i);
            // The target table is matched by reference identity, so a different SourceTable object
            // with the same name does not match.
            if ((sfk.getToSourceTable() == table) && sfk.matchKeyFields(fields)) { // Match
                return true;
            }
        }

        return false;
    }

    /**
     *  Get the name of the table.
     * @return the name of the table.
     */
    public String getTableName() {
	    return tableName;
    }

    /**
     *  Set the name of the table.
     * @param name the name of the table.
     */
    public void setTableName(String name) {
        tableName = name;
    }

    /**
     *  Get the number of fields in this table.
     * @return the number of fields in this table.
     */
    public int getNumFields() {
        return sourceFields.size();
    }

    /**
     *  Get the sum of the bytes of all the fields in this table.
     *  @return the sum of the bytes of all the fields in the table.
     */
    public int getTupleSize() {
        int size = 0;
        Iterator<SourceField> fields = sourceFields.values().iterator();

        while (fields.hasNext()) {
	        SourceField field = fields.next();
    	    // Fields are visited in HashMap order, which does not affect the sum.
    	    size += field.getByteSize();
        }
        return size;
    }

    /**
     *  Get the table's schema name.
     *  @return the table's schema name.
     */
    public String getSchemaName() {
	    return schemaName;
    }

    /**
     *  Set the schema name.
     *  @param name the schema name.
     */
    public void setSchemaName(String name) {
        schemaName = name;
    }

    /**
     *  Get the name of the catalog the table is in.
     *  @return the name of the table's catalog.
     */
    public String getCatalogName() {
	    return catalogName;
    }

    /**
     *  Set the name of the table's catalog.
     *  @param name the name of the catalog.
     */
    public void setCatalogName(String name) {
        catalogName = name;
    }

    /**
     *  Get the comment of the table.
     *  @return the comment of the table.
     */
    public String getComment() {
	    return comment;
    }

    /**
     *  Set the comment of the table.
     *  @param comment the comment of the table.
     */
    public void setComment(String comment) {
        this.comment = comment;
    }
    
    /**
     * Get the full name of this table in the form of <catalog>.<schema>.<table>.  If the database
     * is defined to not use the catalog, the full name will just be
     * <schema>.<table> or <table>, if no schema name. 
     * @return the table's full name.
     */
    public String getFullName() {
		StringBuilder buf = new StringBuilder();
		
		boolean useCatalog = true;
		if (parentDatabase != null) {
			// Only a value whose text is "false", in any case, turns the catalog off. A missing
			// property or any other value keeps it.
			Object val = parentDatabase.getProperty("usecatalog");
			if (val != null && val.toString().equalsIgnoreCase("false")) {
				useCatalog = false;
			}
		}
		
		if (catalogName != null && useCatalog) {
			buf.append(catalogName);
		}
		
		// The dot is added only if a catalog was appended. A null, omitted or empty catalog leaves
		// the buffer empty, so no dot is added. For example, catalog "c", schema "s" and table "t"
		// give "c.s.t", while a null catalog gives "s.t".
		if (buf.length() > 0) { 
			buf.append('.');
		} 
				
		buf.append(getNameWithSchema());
	
		return buf.toString();
    }

    /**
  	 * Get the table name of this table in the form <schema>.<table>.  If the database is
  	 * defined to not use the schema, the full name will just be <table>.
  	 * @return the table's full name.
  	 */
    public String getNameWithSchema() {
		String output= "";
		boolean useSchema = true;
		if (parentDatabase != null) {
			Object val = parentDatabase.getProperty("useschema");
			if (val != null && val.toString().equalsIgnoreCase("false")) {
				useSchema = false;
			}
		}
		
		// A null or empty schema is left out, as is any schema when "useschema" is "false". For
		// example, schema "s" and table "t" give "s.t".
		if (schemaName != null && !schemaName.equals("") && useSchema) {
	    	output += schemaName + ".";
		}
		
		output +=  this.tableName;
		
		return output;
    }
    
    /**
     * Get the table name delimited with the parent database's delimiter character.
     * @return the delimited name of this table.
     */
    public String getSQLTableName() {
		// Requires a parent database; it is not checked for null here.
		return StringFunc.delimitName(tableName, parentDatabase.getDelimitChar()); 
    }
    
    /**
     * Get the table name delimited with the Unity delimiter character.
     * @return the SQL table name.
     */
    public String getUnitySQLTableName() {
		// Unity-side names always use '"', whatever delimiter the source database uses.
		return StringFunc.delimitName(tableName, '"');
    }
    
    /**
     * Get the SQL table name of this table in the form <schema>.<table>, delimited
     * with the Unity delimiter character.
     * @return the name of the table.
     */
    public String getUnitySQLTableNameWithSchema() {
	
		String output= "";
		char delimitChar = '"';
		
		// The "useschema" property is not consulted here, so a non-empty schema is always
		// included.
		if (schemaName != null && !(schemaName.equals(""))) {
	    	output += StringFunc.delimitName(schemaName, delimitChar) + '.';
		}
		
		output += StringFunc.delimitName(this.tableName, delimitChar);

		return output;
    }

    /**
     * Get the fully qualified name of this table. The fully qualified name is
     * the database name appended to the schema name with the table name. This 
     * allows a table to be looked up within the information of Unity. 
     * @return the fully qualified name of this table.
     */
    public String getUnityFullSQLTableName() {
    	// Requires a parent database. The database name is prefixed without delimiters, for
    	// example db."s"."t".
    	return getParentDatabase().getDatabaseName() + '.' +
           getUnitySQLTableNameWithSchema();
    }

    /**  Get the SQL name of this table using the delimiter character provided by
     * the parent database.
     * It will be in the form of <catalog>.<schema>.<table>.
     *  
     * @return the SQL name of this table.
     */
    public String getSQLTableNameWithSchema() {
	
		String output= "";
		
		char delimitChar = '"';
		boolean useCatalog = true;
		
		// Without a parent database, '"' is used and the catalog is kept.
		if (parentDatabase != null) {
			delimitChar = parentDatabase.getDelimitChar();
			
			Object val = parentDatabase.getProperty("usecatalog");
			if (val != null && val.toString().equalsIgnoreCase("false")) {
				useCatalog = false;
			}
		}
		
		if (catalogName != null && !(catalogName.equals("")) && useCatalog) {
	    	output += StringFunc.delimitName(catalogName, delimitChar) + '.';
		}
			
		// The schema is added whenever it is non-empty; the "useschema" property is not consulted.
		if (schemaName != null && !(schemaName.equals(""))) {
	    	output += StringFunc.delimitName(schemaName, delimitChar) + '.';
		}
		
		output += StringFunc.delimitName(this.tableName, delimitChar);

		return output;

    }
    
    /**
     * Check if we should use the catalog for the queries send to this table's database.
     * @return true if we should use the catalog for this database; false otherwise.
     */
    public boolean useCatalog() {
    	if (parentDatabase != null) {
			Object val = parentDatabase.getProperty("usecatalog");
			if (val != null && val.toString().equalsIgnoreCase("false")) {
				return false;
			}
		}
		
    	return true;
    }

    /**
     * Get the character to delimit the identifier (schema, table, column) names
     * for this table database.  If not defined, then it is by default to be '"'.
     */
    public char getDelimitChar() {
    	if (parentDatabase != null) {
    		return parentDatabase.getDelimitChar();
    	}
    	return '"';
    }
    
    /**
     * Get the component name of the table name.  This related to useCatalog().
     * @param names the names in the form <catalog>, <schema>, <table>
     * @param start the starting position to put the names in the above sequence.
     * @return the position of names string array after inserting the table component
     * names.
     */
    public int getTableNameComponents(String[] names, int start) {
    	// The caller must leave room for up to three entries from start. Unlike the SQL name
    	// methods, empty catalog or schema strings are still written. For example, start 0 with
    	// catalog "c", a null schema and table "t" fills names[0]="c" and names[1]="t" and returns
    	// 2.
    	if (useCatalog() && catalogName != null) {
	    	names[start++] = catalogName;
    	}
		if (schemaName != null) {
		    names[start++] = schemaName;
		}
		names[start++] = tableName;
		
		return start;
    }
    
    /**
     * Get the SQL name of this table in the form <database>.<catalog>.<schema>.<table>.
     * @return the SQL full name of this table.
     */
    public String getFullSQLTableName() {
    	// Requires a parent database.
    	return getParentDatabase().getDatabaseName() + '.' +
           getSQLTableNameWithSchema();
    }

    /**
     *  Get the fields of the table.
     * @return the table's fields.
     */
    public HashMap<String, SourceField> getSourceFields() {
	    return sourceFields;
    }

    /**
     *  Set the fields of the table.
     * @param fields the table's fields.
     */
    public void setSourceFields(HashMap<String, SourceField> fields) {
        // Each field is pointed back at this table. A null map is stored and the loop is skipped.
        sourceFields = fields;
        
        if (fields != null) {
        	Iterator<Map.Entry<String, SourceField>> it = fields.entrySet().iterator();
        	while (it.hasNext()) {
        		Map.Entry<String, SourceField> e = it.next();
        		SourceField f = e.getValue();
        		f.setParentTable(this);
        	}
        }
    }

    /**
     *  Get the primary key of the table.
     * @return the primary key of the table.
     */
    public SourceKey getPrimaryKey() {
	    return primaryKey;
    }

    /**  Set the primary key for the table. 
     * @param key the primary key of the table.
     */
    public void setPrimaryKey(SourceKey key) {
        primaryKey = key;
    }

    /**
     *  Set the tables foreign key.
     * @param fkey the tables foreign key.
     */
    public void setForeignKeys(ArrayList<SourceForeignKey> fkey) {
        foreignKeys = fkey;
    }

    /**
     *  Add a foreign key for this table.
     * @param fkey the foreign key.
     */
    public void addForeignKey(SourceForeignKey fkey) {
        foreignKeys.add(fkey);
    }

    /**
     *  Get all the foreign keys for this table.
     * @return all the foreign keys.
     */
    public ArrayList<SourceForeignKey> getForeignKeys() {
        return foreignKeys;
    }

    /**
     *  Get all the candidate keys(primary + unique keys).
     * @return all the candidate keys.
     */
    public ArrayList<SourceKey> getCandidateKeys() {
        return candidateKeys;
    }

    /**
     *  Get joins of this object.
     * @return joins of this object.
     */
    public ArrayList<SourceJoin> getJoins() {
        return sourceJoins;
    }

    /**
     *  Set joins of this object.
     * @param joins joins of this object.
     */
    public void setJoins(ArrayList<SourceJoin> joins) {
        sourceJoins = joins;
    }

    /**
     * Get the number of tuples.
     * 
     * @return the number of tuples
     */
    public int getNumTuples() {
        return numTuples;
    }

    /**
     * Set the number of tuples.
     * 
     * @param num the number of tuples
     */
    public void setNumTuples(int num) {
        this.numTuples = num;
    }

    /**
     *  Add the specified join to the join list.
     * @param join join of this object.
     */
    public void addJoin(SourceJoin join) {
        sourceJoins.add(join);
    }

    /**
     *  Remove the specified join from the join list.
     * @param join the join to remove.
     */
    public void removeJoin(SourceJoin join) {
        sourceJoins.remove(join);
    }

    /**
     * Remove joins that have this key in them.
     * @param sk a key.
     */
    public void removeJoins(SourceKey sk) {
        Iterator<SourceJoin> it = sourceJoins.iterator();
        while (it.hasNext()) {
            SourceJoin sj = it.next();
            // Keys are compared by identity, not by name. The join is removed through the iterator
            // and then from the table on the other side, so that neither table keeps a reference
            // to it.
            if ((sj.getFromKey() == sk) || (sj.getToKey() == sk)) {
                it.remove();
                /*  Remove the join from the other table
                 */
                if (sj.getFromKey().getTable() == this) {
                    SourceTable st = sj.getToKey().getTable();
                    st.removeJoin(sj);
                } else {
                    SourceTable st = sj.getFromKey().getTable();
                    st.removeJoin(sj);
                }
            }
        }
    }

    /**
     *  Get the field with the given name.
     * @param fieldName the name of the field to retrieve.
     * @return the SourceField object of that field.
     */
    public SourceField getField(String fieldName) {
        // The key must be built the same way as in addField. A field stored by addFieldWithIndex
        // has its ordinal position appended to its key, so it is not found here or by removeField.
        return sourceFields.get(StringFunc.idHashKey(new String[] {fieldName}));
    }

    /**
     * Get the source field using pattern matching if the field name is not found.
     * This is currently useful for situations for fields defined with ranges in their names.
     * For example, a query using "FIELD_1" for a field "FIELD_[1-4]".
     * @param fieldName field this is being requested
     * @return the matching field or null if no match.
     */
    public SourceField getFieldByPattern(String fieldName) {
    	//Currently, only know how to deal with range for numbers
    	Iterator<Map.Entry<String, SourceField>> it = sourceFields.entrySet().iterator();
    	
    	String[] patternComponents = StringFunc.divideId(StringFunc.undelimitName(fieldName, '"'));
    	SourceField result = null;
    	int maxComponents = 0;
    	boolean match = true;
		
    	while (it.hasNext()) {
		
			match = true;
			SourceField sf = it.next().getValue();
			
			String[] fieldComponents = StringFunc.divideId(StringFunc.undelimitName(sf.getColumnName(), '"'));
		
			// A field with fewer components than the best match so far is skipped. One with an
			// equal count is still tested, so on a tie the field met later in the HashMap
			// iteration order wins.
			if (fieldComponents.length < maxComponents) //already found a match with more components
				continue;
			
			//See if fieldComponents matches the patternComponents
			for (int i = 0; i < patternComponents.length && i < fieldComponents.length; i++) {
				// A component containing '[' is treated as a numeric range. The whole requested
				// component must parse as an integer from the number between '[' and '-' to the
				// number between '-' and ']'; for example, a requested "5" matches "[3-9]".
				int idxBracket = fieldComponents[i].indexOf('[');
				if (idxBracket >=0) { //this componentName is a range
					int loc = fieldComponents[i].indexOf("-");
					// A bracketed component with no '-' leaves the current match state unchanged,
					// so it accepts any requested value.
					if (loc >=0) { //try looking for range <n1><-><n2>
						try {
							String num1str = fieldComponents[i].substring(idxBracket+1, loc);
							int num1 = Integer.parseInt(num1str);
							int num2 = Integer.parseInt(fieldComponents[i].substring(loc+1, fieldComponents[i].indexOf(']', loc)));
							int num = Integer.parseInt((patternComponents[i])); //this value should be a number
							
							if (num >= num1 && num <= num2)
								match = true;
							else
								match = false;
						} catch (Exception e) {
							// A requested component that is not an integer, or a malformed range,
							// counts as no match for this field.
							match = false;
							break;
						}
					}
				} else if (!fieldComponents[i].equals(patternComponents[i])) { 
					match = false;
					break;
				}
			}
			
			if (match) {
				result = sf;
				maxComponents = fieldComponents.length;
			}
    	}
		
		return result;
		
    }
	
    /**
     *  Add a field to the table.
     * @param field the field to add to the table.
     */
    public void addField(SourceField field) {
        sourceFields.put(StringFunc.idHashKey(new String[] {field.getColumnName()}), field);
    }
    
    /**
     * Add a field to the source table list of its fields using the ordinal position as 
     * part of the key.  This is used for checking if two duplicate column names.
     * @param field the field to add to the table.
     */
    public void addFieldWithIndex(SourceField field) {
        // Appending the ordinal position gives same-named columns at different positions separate
        // entries instead of one overwriting the other. For example, two columns named "id" at
        // positions 1 and 3 get the keys idHashKey+"1" and idHashKey+"3".
        sourceFields.put(StringFunc.idHashKey(new String[] {field.getColumnName()})+
        										field.ordinalPosition, field);
    }

    /**
     *  Remove the field of that name.
     * @param fieldName remove the field of that name.
     */
    public void removeField(String fieldName) {
        sourceFields.remove(StringFunc.idHashKey(new String[] {fieldName}));
    }

    /**
     *  Get a string representation of the table as a flat format.
     * @return a string representation of the table.
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(5000);

        /*  Print the table info
         */
        buf.append("Table: " + tableName + "  Schema: " + schemaName + "  Catalog: " + catalogName + "\n");

        buf.append("   Number of tuples: " + numTuples + "\n");

        /*  Print the table's fields
         */
        Iterator<SourceField> fields = fieldIterator();
        while (fields.hasNext()) {
	        SourceField field = fields.next();
    	    buf.append(field.toShortString() + "\n");
        }

        /*   Print the table's primary key
         */
        if (primaryKey != null) {
            buf.append("Primary key: " + primaryKey + "\n");
        }

        /*   Print the table's foreign keys
         */
        if ((foreignKeys != null) && (foreignKeys.size() > 0)) {
            buf.append("Foreign Keys:\n");
            for (int i = 0; i < foreignKeys.size(); i++) {
                SourceForeignKey sfk = foreignKeys.get(i);
                buf.append(sfk + "\n");
            }
        }
		
        return buf.toString();
    }

    /** Get the XML serialization of this source table.  This is used for serializing.
     * @return the XML string of this table (schema, name, number of tuples and comment).
     */
    public String toXML() {
	    StringBuilder buf = new StringBuilder(300);

    	buf.append("        <tableName>" + CommonMethods.exportString(tableName) + "</tableName>\n");
    	buf.append("        <schemaName>" + CommonMethods.exportString(schemaName) + "</schemaName>\n");
    	buf.append("        <catalogName>" + CommonMethods.exportString(catalogName) + "</catalogName>\n");
    	// The caseSensitive element is written only when it is true.
    	if (caseSensitive) buf.append("        <caseSensitive>" + caseSensitive + "</caseSensitive>\n");
    	buf.append("        <comment>" + CommonMethods.exportString(comment) + "</comment>\n");
    	// No newline follows numTuples; the optional properties element begins with its own
    	// newline.
    	buf.append("        <numTuples>" + numTuples + "</numTuples>");
    	if (properties != null && properties.size() > 0)
    		buf.append("\n        <properties>" + StringFunc.encodeProperties(properties) + "</properties>");

    	return buf.toString();
    }
	
	/**
	 * Get a list of the source fields. Note: modifying the fields in the
	 * list does not change the SourceTable's list Will need to add a
	 * setSOurceFields() to actually change the list.
	 * 
	 * @return the list of fields
	 */
	public ArrayList<SourceField> getSourceFieldList() {
		// A new list is built on every call, so adding or removing entries does not change the
		// map. The SourceField objects themselves are shared with the table.
		ArrayList<SourceField> list = new ArrayList<SourceField>(sourceFields.size());
		Iterator<Map.Entry<String, SourceField>> it = sourceFields.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, SourceField> e = it.next();
			list.add(e.getValue());
		}
		return list;
	}
	
	/**
	 * Get the fields of this table ordered by field name.
	 * @return the list of fields
	 */
	public ArrayList<SourceField> getSourceFieldsByName() {
		ArrayList<SourceField> list = getSourceFieldList();
		Collections.sort(list, SourceField.SourceFieldNameComparator);
		return list;
	}
	
	/**
	 * Get the fields of this table ordered by position.
	 * @return the list of fields
	 */
	public ArrayList<SourceField> getSourceFieldsByPosition() {
		ArrayList<SourceField> list = getSourceFieldList();
		Collections.sort(list, SourceField.SourceFieldPositionComparator);
		return list;
	}

	/**
	 * Get an iterator for the fields.  The fields are returned based on 
	 * their ordinal position.
	 * @return the iterator for the fields.
	 */
	public Iterator<SourceField> fieldIterator() {
		return new PositionIterator();
    }

	/**
	 * An iterator of the source table's fields.  The fields listed by their position.
	 *
	 */
	class PositionIterator implements Iterator<SourceField> {

		private int pos = 0;
		private ArrayList<SourceField> fieldsInOrder;
		private int count = 0;
		
		public PositionIterator() {
			// A null field map gives count 0, so hasNext is false immediately.
			if (sourceFields == null)
				return;
			// The size and order are captured when the iterator is created, so later changes to
			// the map are not seen.
			count = sourceFields.size();
			
			fieldsInOrder = getSourceFieldsByPosition();
		}
		
		@Override
		public boolean hasNext() {
			return pos < count;
		}

		@Override
		public SourceField next() {
			// Past the end this returns null instead of throwing.
			if (pos >= count)
				return null;
			
			return fieldsInOrder.get(pos++);
		}

		@Override
		public void remove() {
		    throw new UnsupportedOperationException(UnityDriver.i18n.getString("SourceTable.noRemoveIterator"));
		}
		
	}
	
    /**
     *  Get the type of the object (table, view...).
     * @return the type of the object (table, view...).
     */
    public int getType() {
	    return type;
    }

    /**
     *  Set the type of the object (table, view...).
     * @param type the type of the object.
     */
    public void setType(int type) {
        this.type = type;
    }

	/**
	 * A comparator object for two source tables. The tables are equal if their
	 * names are equal.
	 */
	public static final Comparator<SourceTable> SourceTableNameComparator = new Comparator<SourceTable>() {
		@Override
		public int compare(SourceTable tbl1, SourceTable tbl2) {
			// Uses case-sensitive String ordering on the table name only, so a null table name
			// throws.
			return tbl1.getTableName().compareTo(tbl2.getTableName());
		}
	};
	
	/**
	 * Get the value of the property.
	 * @param key the property
	 * @return the property's value
	 */
	public Object getProperty(String key) {
		return properties.get(key);
	}

	/**
	 * Set a property's value.
	 * @param key the property
	 * @param value its value
	 */
	public void setProperty(String key, Object value) {
		properties.put(key, value);
	}

	/**
	 * Set the properties of this table
	 * @param properties the new set of properties
	 */
	public void setProperties(LinkedHashMap<String, Object> properties) {
		this.properties = properties;
	}

	/**
	 * Check if the table names should be treated as case sensitive.
	 * @return true if the table names are case sensitive; false otherwise.
	 */
	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	/**
	 * Set the table names as case sensitive or case insensitive.
	 * @param caseSensitive true if the table names are case sensitive; false otherwise.
	 */
	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}
	
	/**
	 * Check if the given source field is listed among the table's nested
	 * (flattened) fields.
	 * @param sf the source field to check
	 * @return true if the field has been flagged as being nested; false otherwise.
	 */
	public boolean isNestedField(SourceField sf) {
		ArrayList<String> flattenedFields = getFlattenedFields();
		if (flattenedFields == null) {
			return false;
		}
		// The '"' delimiters are stripped before the exact, case-sensitive comparison with each
		// flattened name.
		String fieldName = StringFunc.undelimitName(sf.getColumnName(), '"');
		for (String name : flattenedFields) {
			if (fieldName.equals(name)) //sf is derived from nested fields
				return true;
		}
		return false;
	}
	
	/**
	 * Get the flattened field names from the "nestedFields" property.
	 * A string value is converted to a list and stored back in the property.
	 * @return the list of flattened fields.
	 */
	public ArrayList<String> getFlattenedFields() {
		// A string value is parsed once and replaced by the list, so later calls return that same
		// list instance. Any other value type yields null.
		Object val = getProperty("nestedFields");
		if (val == null)
			return null;
		
		ArrayList<String> flattenedFields = null;
		if (val instanceof String) {
			flattenedFields = StringFunc.convertToArrayList(val.toString());
			setProperty("nestedFields", flattenedFields);
		} else if (val instanceof ArrayList<?>) {
			// The cast is unchecked; the element types are not verified.
			flattenedFields = (ArrayList<String>) val;
		}
	
		return flattenedFields;
	}
}//end class SourceTable
