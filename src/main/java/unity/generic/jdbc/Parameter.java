package unity.generic.jdbc;

import java.io.Serializable;

import unity.query.GQFieldRef;

/**
 * A '?' parameter of a parsed statement: the field reference that stands for it in the query, and
 * the value bound to it.
 */
public class Parameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private GQFieldRef fieldRef;
    private Object value;

    /**
     * @param index the 1-based position of the parameter in the statement
     */
    public Parameter(int index) {
    }

    /**
     * Returns null until setFieldRef has been called.
     */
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
        // Only the value is kept; the type argument is not stored.
        this.value = value;
    }

    /**
     * Binds SQL NULL of the given type.
     */
    public void setNullValue(int type) {
        // A bound NULL and a parameter never bound both read back as null from getValue().
        this.value = null;
    }

    /**
     * Returns the bound value (null when none or NULL).
     */
    public Object getValue() {
        return value;
    }
}
