package unity.query;

import java.io.Serializable;

import unity.annotation.AnnotatedSourceField;

/**
 * Used to represent fields in the GlobalQuery for each of the fields in the SourceField class.
 * The table reference is used to resolve a field to the correct table in the correct global
 * database
 */
public class GQFieldRef implements Serializable {
	private static final long serialVersionUID = 1;
    private AnnotatedSourceField sourceField;
    private String referenceName;
    private GQTableRef tableReference;

    /**
     * This field is used in the optimizer to specify that a field reference
     * points to this table.  It can either be a constant (non-linked record) or
     * another field in the logical query plan tree.
     */
    private Object reference;

    /**
        @param asf The AnnotatedSourceField object
        @param refName The reference name for this field
        @param tblRef The table this field belongs to
    */
    public GQFieldRef(AnnotatedSourceField asf, String refName, GQTableRef tblRef)
    {
        sourceField = asf;
        referenceName = refName;
        tableReference = tblRef;

        if (tableReference != null) {
            // Constructing a field reference with a table registers it with that table; the copy
            // constructor does not register again.
            tableReference.addFieldRef(this);
        }
    }
    
    public GQFieldRef(GQFieldRef gqfref)
    {
        // The copy shares the source field and table but leaves reference unset, so optimizer
        // links are not carried over.
        this.sourceField = gqfref.sourceField;
        this.referenceName = gqfref.referenceName;
        this.tableReference = gqfref.tableReference;
    }

    public void setReferenceName(String name)
    {
        referenceName = name;
    }

    /**
        @return The tableRef
    */
    public GQTableRef getTable()
    {
        return tableReference;
    }

    /**
        @return The AnnotatedSourceField object
    */
    public AnnotatedSourceField getField()
    {
        return sourceField;
    }

    /**
        @return The reference
    */
    public Object getReference()
    {
        return reference;
    }

    /**
        Sets the reference for this GQField
    */
    public void setReference(Object ref)
    {
        reference = ref;
    }

    public String getName()
    {
        return referenceName;
    }
    
    /**
        @return The Global reference name for this field.  The table and field
                    name separated by a dot.
    */
    public String getFullName()
    {
        // Qualified with the global table name when there is one, for example "t.id".
        if (tableReference != null)
            return tableReference.getName() + "." + referenceName;
        else 
            return referenceName;
    }
    
    /**
        Returns the local name for this field. This is formatted as the name of the field
        prefixed with the table name and a dot, unless the database sets "usetablealias"
        to false.  If the table reference is null, this method returns the name of the
        reference instead.

        @return The local reference name for this field.
    */
    public String getLocalName()
    {
        if (tableReference == null)
            return referenceName;
        else {
            boolean useTableRef = true;
            
            GQDatabaseRef dbref = tableReference.getParentDB();
            
            if (dbref != null) {
                // Only the value "false", in any case, turns off the table prefix; a missing
                // property keeps it.
                Object val = dbref.getDatabase().getProperty("usetablealias");
                
                if (val != null && val.toString().equalsIgnoreCase("false"))
                    useTableRef = false;
            }
            
            // The prefix comes from the table's local name, and the column from its SQL column
            // name, not the reference name.
            if (useTableRef)
                return tableReference.getLocalFieldName() + '.' + sourceField.getSQLColumnName();
            else
                return sourceField.getSQLColumnName();
        }
    }
    
    /**
        Returns an abbreviated name for this field.
    */
    public String toString()
    {
        return getName();
    }
}
