package unity.engine;

/**
 * A value together with its SQL type code (java.sql.Types or one of the Attribute.TYPE_ codes).
 * Used as a reusable holder when a type is inferred from a string.
 */
public class TypeValue
{
    /**
     * Public and overwritten in place, so one holder can be filled again for each inference.
     */
    public int type;
    public Object value;
}
