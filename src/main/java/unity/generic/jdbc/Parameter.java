package unity.generic.jdbc;

import java.io.Serializable;

import unity.query.GQFieldRef;

/**
 * A '?' parameter of a parsed statement: its position, the field reference that stands for it in
 * the query, and the value (with its SQL type) bound to it.
 */
public class Parameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private int index;
    private GQFieldRef fieldRef;
    private Object value;
    private int type;

    /**
     * @param index the 1-based position of the parameter in the statement
     */
    public Parameter(int index) {
        this.index = index;
    }

    public GQFieldRef getFieldRef() {
        return fieldRef;
    }

    public void setFieldRef(GQFieldRef fieldRef) {
        this.fieldRef = fieldRef;
    }

    /**
     * Binds a value of the given java.sql.Types type.
     */
    public void setValue(Object value, int type) {
        this.value = value;
        this.type = type;
    }

    /**
     * Binds SQL NULL of the given type.
     */
    public void setNullValue(int type) {
        this.value = null;
        this.type = type;
    }

    /**
     * Returns the bound value (null when none or NULL).
     */
    public Object getValue() {
        return value;
    }
}
