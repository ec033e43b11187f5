package unity.engine;

import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.HashMap;

import unity.functions.Expression;
import unity.functions.ExtractAttribute;
import unity.query.GQFieldRef;

/**
 * The attributes of a tuple: their names, types and lengths, in column order. The attribute array
 * given to a constructor or to setAttributes is kept, not copied, so attributes filled in later
 * through that array show in the relation.
 */
public class Relation implements Serializable
{
    private static final long serialVersionUID = 1L;

    private Attribute[] attributes;
    private HashMap<String, String> properties;

    /**
     * Creates a relation with no attributes.
     */
    public Relation()
    {
        // An empty array rather than null; the other constructors can leave attributes null, so
        // getNumAttributes guards against it.
        attributes = new Attribute[0];
    }

    /**
     * Creates a relation over the given array (which may be null, meaning no attributes yet).
     */
    public Relation( Attribute[] attrs )
    {
        attributes = attrs;
    }

    /**
     * Creates a relation with the attributes of r in a new array. The Attribute objects are
     * shared with r.
     */
    public Relation( Relation r )
    {
        // If r has no attribute array, this relation has none either, not an empty one.
        if( r.attributes != null )
            attributes = r.attributes.clone();
        if( r.properties != null )
            properties = new HashMap<String, String>( r.properties );
    }

    public Attribute getAttribute( int i )
    {
        // No checks: a null array or an index out of range throws.
        return attributes[ i ];
    }

    public int getAttributeType( int i )
    {
        return attributes[ i ].getType();
    }

    public Attribute[] getAttributes()
    {
        // Returns the array itself, so changes to it show in the relation.
        return attributes;
    }

    public void setAttributes( Attribute[] attrs )
    {
        attributes = attrs;
    }

    public int getNumAttributes()
    {
        if( attributes == null )
            return 0;
        return attributes.length;
    }

    /**
     * Returns the index of the attribute with this name (an exact match first, then ignoring
     * case), or -1.
     */
    public int getAttributeIndexByName( String name )
    {
        if( name == null )
            return -1;
        int n = getNumAttributes();
        // The exact pass comes first so a case-only match cannot win: with columns NAME and name,
        // looking up "name" gives 1, not 0.
        for( int i = 0; i < n; i++ )
            if( attributes[ i ] != null && name.equals( attributes[ i ].getName() ) )
                return i;
        for( int i = 0; i < n; i++ )
            if( attributes[ i ] != null && name.equalsIgnoreCase( attributes[ i ].getName() ) )
                return i;
        return -1;
    }

    /**
     * Returns the index of the attribute that refers to ref, or -1. An attribute whose reference
     * is ref itself is preferred; for a field reference, next comes an attribute referring to the
     * same field of the same table, then one named by the field's full name, then by its name.
     * Any other ref is looked up by name.
     */
    public int getAttributeIndex( Object ref )
    {
        int n = getNumAttributes();
        // Identity comparison: the same reference object wins over any equal-looking one.
        for( int i = 0; i < n; i++ )
            if( attributes[ i ] != null && attributes[ i ].getReference() == ref )
                return i;
        if( ref instanceof GQFieldRef )
        {
            GQFieldRef f = (GQFieldRef) ref;
            for( int i = 0; i < n; i++ )
            {
                Object r = ( attributes[ i ] == null ) ? null : attributes[ i ].getReference();
                // A ref with no field skips this pass; otherwise two refs with null fields would
                // match each other.
                if( r instanceof GQFieldRef && f.getField() != null
                    && ( (GQFieldRef) r ).getField() == f.getField()
                    && ( (GQFieldRef) r ).getTable() == f.getTable() )
                    return i;
            }
            int i = getAttributeIndexByName( f.getFullName() );
            // The full name is tried first so a qualified match wins over a same-named column of
            // another table.
            return ( i >= 0 ) ? i : getAttributeIndexByName( f.getName() );
        }
        // Other references are compared by their string form.
        if( ref != null )
            return getAttributeIndexByName( ref.toString() );
        return -1;
    }

    /**
     * Appends the attributes of r after this relation's own (a new array; r is unchanged).
     */
    public void mergeRelation( Relation r )
    {
        int n1 = getNumAttributes();
        // r must not be null. A relation with a null array counts as having 0 attributes.
        int n2 = r.getNumAttributes();
        // With 3 own and 2 of r, the result has 5: own columns at 0 to 2, r's at 3 and 4.
        Attribute[] merged = new Attribute[ n1 + n2 ];
        if( n1 > 0 )
            System.arraycopy( attributes, 0, merged, 0, n1 );
        if( n2 > 0 )
            System.arraycopy( r.attributes, 0, merged, n1, n2 );
        attributes = merged;
    }

    /**
     * Returns the estimated size in bytes of a tuple of this relation.
     */
    public int calculateSize()
    {
        int size = 0;
        // Null slots count as 0 bytes, so the result is only an estimate.
        for( int i = 0; i < getNumAttributes(); i++ )
            if( attributes[ i ] != null )
                size += attributes[ i ].getByteSize();
        return size;
    }

    public String getProperty( String key )
    {
        if( properties == null )
            return null;
        return properties.get( key );
    }

    public void setProperty( String key, String value )
    {
        // The map is created on first use; Relation(Relation) copies it rather than sharing it.
        if( properties == null )
            properties = new HashMap<String, String>();
        properties.put( key, value );
    }

    /**
     * Gives r one attribute per name, in the collection's order, with type 0 (not yet known) and
     * length 0. The types are found later from the values (Attribute.setTypeNewType) and
     * verifyAttributeTypes settles those still unknown.
     */
    public static Relation createRelationNoTypes( Relation r, Collection<String> names )
    {
        // Column order follows the collection's iteration order, so the collection must iterate in
        // the order the values arrive.
        Attribute[] attrs = new Attribute[ names.size() ];
        int i = 0;
        for( String name : names )
            attrs[ i++ ] = new Attribute( name, 0, 0 );
        r.setAttributes( attrs );
        return r;
    }

    /**
     * Makes every attribute whose type is still unknown (0) a VARCHAR of the given length.
     */
    public static void verifyAttributeTypes( Relation r, int charLength )
    {
        for( int i = 0; i < r.getNumAttributes(); i++ )
        {
            Attribute a = r.getAttribute( i );
            // Null slots are skipped, and attributes with a known type are left as they are.
            if( a != null && a.getType() == 0 )
                a.setTypeNewType( Types.VARCHAR, charLength );
        }
    }

    /**
     * Checks that the two relations can be combined by a set operation and returns the relation of
     * the result (named after the left side). leftExpr and rightExpr receive, for every column, the
     * expression that produces the column from that side's tuple: the value itself, or a cast to
     * VARCHAR where the other side is a string. typeConvert[0] (left) and typeConvert[1] (right)
     * tell whether a side has any cast.
     */
    public static Relation unionCompatible( Relation left, Relation right, Expression[] leftExpr,
                                            Expression[] rightExpr, boolean[] typeConvert )
        throws SQLException
    {
        int n = left.getNumAttributes();
        // The count is checked before anything is written, so on failure leftExpr, rightExpr and
        // typeConvert are unchanged. leftExpr and rightExpr need at least n slots and typeConvert
        // at least 2.
        if( n != right.getNumAttributes() )
            throw new SQLException( "Relations are not union-compatible: the left side has " + n
                                    + " attributes and the right side has "
                                    + right.getNumAttributes() + "." );
        // The flags are reset first because they are built up with OR across the columns below.
        typeConvert[ 0 ] = false;
        typeConvert[ 1 ] = false;
        boolean[] flagLR = new boolean[ 2 ];
        Expression[] translate = new Expression[ 2 ];
        Attribute[] out = new Attribute[ n ];
        for( int i = 0; i < n; i++ )
        {
            Attribute la = left.getAttribute( i );
            Attribute ra = right.getAttribute( i );
            // Reset on every column so a cast made for an earlier column is not reused.
            translate[ 0 ] = null;
            translate[ 1 ] = null;
            Attribute chosen = Attribute.unionCompatible( la, ra, flagLR, translate, i );
            // Without a cast, the expression passes column i through unchanged with its own type.
            leftExpr[ i ] = flagLR[ 0 ] ? translate[ 0 ] : new ExtractAttribute( i, la.getType() );
            rightExpr[ i ] = flagLR[ 1 ] ? translate[ 1 ] : new ExtractAttribute( i, ra.getType() );
            // One cast on any column marks the whole side as converted.
            typeConvert[ 0 ] |= flagLR[ 0 ];
            typeConvert[ 1 ] |= flagLR[ 1 ];
            // The output column takes its name and scale from the left side.
            out[ i ] = new Attribute( la );
            out[ i ].setScale( la.getScale() );
            if( chosen != null && chosen != la )
            {
                out[ i ].setType( chosen.getType() );
                // The length is the larger of the two, so left VARCHAR(10) and a chosen length 25
                // give 25.
                out[ i ].setLength( Math.max( la.getLength(), chosen.getLength() ) );
            }
        }
        return new Relation( out );
    }
}
