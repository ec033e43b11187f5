package unity.engine;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Random;
import java.util.StringTokenizer;

import unity.util.Convert;

/**
* A row of a relation, held either as Java objects, as an encoded
* byte[], or both.
*/
public class Tuple
{
    /**
     * Either representation, or both, may be current. When neither is, the accessors report nulls,
     * zero fields and an empty string.
     */
    protected boolean validObjects;
    protected boolean validBytes;
    protected Object[] values;
    protected byte[] data;

    protected Relation relation;

    /**
     * Must be reset to false whenever data is replaced. Otherwise getOffset keeps using offsets
     * parsed from the old array.
     */
    protected boolean headerExpanded;
    protected byte firstOffset;
    protected byte offsetSize;
    protected int dataOffset;
    protected int numFields;
    protected int recordLength;

    protected byte status;
    public static final byte STATUS_CLEAR = 0;
    public static final byte STATUS_WAS_NULL = 1;

    public boolean wasNull;

    /**
    * Constructor for an empty Tuple with no values and no relation.
    */
    public Tuple()
    {
        values = null;
        data = null;
        validObjects = false;
        validBytes = false;
        relation = null;
    }

    /**
    * Constructor for a new Tuple existing on a relation
    */
    public Tuple( Relation relation )
    {
        this();
	this.relation = relation;
    }

    /**
    * Constructor for a new Tuple based on an array of Objects in
    * the correct order according to the relation (where the objects
    * in the Tuple match with correct attribute values in the
    * relation).
    */
    public Tuple( Object[] values, Relation relation )
    {
	this.values = values;
        data = null;
        validObjects = true;
        validBytes = false;
	this.relation = relation;
    }

    /**
    * Constructor for a new Tuple based on a byte[] encoded Tuple
    * as specified by the Relation
    */
    public Tuple( byte[] data, Relation relation )
    {
	this.data = data;
        values = null;
	this.relation = relation;
        validObjects = false;
        validBytes = true;

        // Reset Fields dependent on parsing
        headerExpanded = false;
    }

    /**
     * The arrays are shared, not copied, so later changes to one tuple's values or data array show
     * in the other.
     */
    public void copy( Tuple t )
    {
        data = t.data;
        values = t.values;
        validObjects = t.validObjects;
        validBytes = t.validBytes;
        headerExpanded = t.headerExpanded;
        relation = t.relation;
        firstOffset = t.firstOffset;
        dataOffset = t.dataOffset;
        numFields = t.numFields;
        offsetSize = t.offsetSize;
        status = t.status;
    }

    /**
     * Returns the Java object at the specified offset.
     * @throws SQLException
     */
    public Object getObject( int i )
		throws SQLException
    {
    	if( validObjects )
        {
	    // In object mode a bad index becomes an SQLException. In byte mode the same index returns
	    // null through convertOffset.
	    try {
    		    return values[ i ];
	    } catch (Exception e) {
	    		e.printStackTrace();
	    		throw new SQLException("Attribute index out of range: "
	    				+i+" Num. Values: "+values.length+" Values: "+
	    				 Arrays.toString(values) );
	    }
        }
    	else if( validBytes )
        {
            int offset = getOffset(i);
            if( offset == 0 )
            {
                return null;
            }
            return Attribute.convertToObject( data, dataOffset + offset - 1,
                                       relation.getAttributeType(i) );
        }
        return null;
    }

    /**
     * Returns the int at the specified offset, reading either the
     * underlying byte[] or the Java objects.
     * @throws SQLException
     */
    public int getInt( int loc )
		throws SQLException
    {
        // Unlike getObject, the bytes are consulted before the objects when both are current.
        if(validBytes) {
            int offset = getOffset(loc);
            // wasNull is set on every path so the caller can tell a null from a stored 0.
            wasNull = offset == 0;
            if (wasNull) {
               return 0;
            } else {
               return Convert.toInt( data, dataOffset + offset - 1);
            }
        }
        else if( validObjects ) {
            wasNull = values[ loc ] == null;
            if (wasNull) {
               return 0;
            } else {
               try {
                  // A value that is not an Integer surfaces as an SQLException wrapping the cast
                  // failure.
                  return ( (Integer)values[ loc ] ).intValue();
               } catch( Exception e ) {
                  throw new SQLException(e);
               }
            }
        }
	else
        {
            wasNull = true;
        }
        return 0;
    }

    public String getString( int loc )
    		throws SQLException
	{
        Object obj = getObject(loc);
        if (obj != null) {
           return getObject(loc).toString();
        } else {
           return null;
        }
    }

    /**
     * Returns true if the Tuple field at the specified offset is
     * NULL.
     */
    public boolean isNull(int i)
    {
        if( validObjects )
        {
            return values[ i ] == null;
        }
        if( validBytes )
        {
            return getOffset( i ) == 0;
        }
        return true;
    }

    /**
     * Returns number of fields in the tuple.
     */
    public int getNumFields()
    {
	if( validObjects )
        {
	    return values.length;
        }
        if( validBytes )
        {
            if( headerExpanded )
            {
                return numFields;
            }
            // Parsing the header sets numFields
            getOffset(0);
            return numFields;
	}
        return 0;
    }

    /**
    * Set the new relation for this Tuple.
    */
    public void setRelation( Relation relation )
    {
	this.relation = relation;
    }

    /**
     * Get the relation associated with a Tuple.
     */
    public Relation getRelation()
    {
	return relation;
    }

    /**
    * Sets the tuple id for this Tuple.
    * @throws SQLException
    */
    public void setId( int id )
    		throws SQLException
    {
        // The id exists only in the encoded form, so the objects are encoded first. getId returns
        // 0 until bytes exist.
        if( !validBytes )
        {
            convertToBytes( relation );
        }

        Tuple.setId( data, id );
    }

    /**
    * Returns the tuple id field for this Tuple.
    */
    public int getId()
    {
        if( validBytes )
        {
            return Tuple.getId( data );
        }
        return 0;
    }
    /**
     * Gets the tuple status.
     */
    public byte getStatus()
    {
	return status;
    }

    /**
     * Sets the tuple status.
     */
    public void setStatus( byte status )
    {
        this.status = status;
    }

    /**
     * Gets the byte[] representation of the Tuple.
     * @throws SQLException
     */
    public byte [] getBytes()
    		throws SQLException 
    {
        if( !validBytes )
        {
            convertToBytes( relation );
        }
        return data;
    }
    
    /**
     * Returns the size of this Tuple, also in bytes.
     * @throws SQLException
     */
    public long getSize()
    		throws SQLException
    {
    	return getBytes().length;
    }

    /**
     * Sets the byte[] representation of a Tuple (overwriting whatever the
     * Tuple's current value(s) are).
     */
    public void setBytes( byte[] data )
    {
        this.data = data;
        validBytes = true;
        // The old values are left in place but no longer count as current.
        validObjects = false;
        headerExpanded = false;
    }

    /**
     * Converts the Java objects into this Tuple's data array.
     * @throws SQLException
     */
    public byte [] convertToBytes( Relation relation )
    		throws SQLException
    {
        // Both representations are current afterwards, since validObjects is left unchanged.
        data = Tuple.convertToBytes( values, relation );
        validBytes = true;
        headerExpanded = false;

        return data;
    }

    /**
     * Converts the Java objects into this Tuple's data array,
     * recording offsets and data representations.
     * @throws SQLException 
     */
    public byte [] convertToBytes( int[] offsets, byte[][] dataEncodings )
    		throws SQLException
    {
        data = Tuple.convertToBytes( values, relation, offsets,
                                     dataEncodings );

        validBytes = true;
        headerExpanded = false;

        return data;
    }

    /**
     * Converts the Tuple's data array into it's corresponding Java objects.
     * @throws SQLException 
     */
    public Object [] getValues()
    		throws SQLException
    {
        if( validObjects )
        {
            return values;
        }
        else
        {
            values = Tuple.convertToObjects( data, relation );
            validObjects = true;

            return values;
        }
    }

    /**
     * Sets the new values for this Tuple.
     */
    public void setValues( Object[] vals )
    {
        // Drops the bytes so that a later encode reflects these values.
        values = vals;
        validObjects = true;
        validBytes = false;
        data = null;
    }

    /**
     * Returns the offset of the given attribute within the data area
     * (0 for null). Parses the header on first use and caches the
     * results.
     */
    public int getOffset( int attrNum )
    {
        if( headerExpanded )
        {
            return convertOffset( attrNum );
        }

        // Parse header to find offsets
        byte header = data[ 0 ];
        // Layout: header at byte 0, id at bytes 1-4, next at bytes 5-8, then the record length (1,
        // 2 or 4 bytes per the header bits), the field count (1 or 2 bytes), the offset table, and
        // the data area.
        int curr = Tuple.LEN_OFFSET;

        // Find Record length
        if( Convert.isBitSet( header,
                              Tuple.INTEGER_RECORD_LENGTH_BIT ) )
        {
            recordLength = Convert.toInt( data, curr );
            curr += 4;
        }
        else if( Convert.isBitSet( header,
                                   Tuple.SHORT_RECORD_LENGTH_BIT ) )
        {
            recordLength = (int)Convert.toShort( data, curr );
            curr += 2;
        }
        else
        {
            recordLength = (int)data[ curr ] & 0xFF;
            curr++;
        }

        // Find Num. Fields
        if( Convert.isBitSet( header,
                              Tuple.SHORT_FIELDS_LENGTH_BIT ) )
        {
            numFields = (int)Convert.toShort( data, curr );
            curr += 2;
        }
        else
        {
            numFields = data[ curr ] & 0xFF;
            curr++;
        }

        headerExpanded = true;
        // curr is at most 9 + 4 + 2 = 15 here, so it fits in a byte.
        firstOffset = (byte)curr;

        offsetSize = 1;
        if( Convert.isBitSet( header, Tuple.INTEGER_OFFSETS_BIT ) )
        {
            offsetSize = 4;
        }
        else if( Convert.isBitSet( header, Tuple.SHORT_OFFSETS_BIT ) )
        {
            offsetSize = 2;
        }
        // The data area follows the offset table, and a field's bytes start at dataOffset + offset
        // - 1.
        dataOffset = firstOffset + numFields * offsetSize;

        return convertOffset( attrNum );
    }

    protected int convertOffset( int attrNum )
    {

        // An index outside 0..numFields-1 reads as 0, so callers see a null field instead of a
        // failure.
        if( attrNum < 0  || attrNum > numFields - 1 )
        {
            return 0;
        }

        if( offsetSize == 1 )
        {
            return data[ firstOffset + attrNum * offsetSize ] & 0xFF;
        }
        else if( offsetSize == 2 )
        {
            return Convert.toShort( data, firstOffset + attrNum *
                                    offsetSize );
        }
        else
        {
            return Convert.toInt( data, firstOffset + attrNum *
                                  offsetSize );
        }
    }
    
    
    //  Constants describing the fixed fields within
    //  the tuple byte[] representation
    protected static final byte ID_OFFSET = 1;
    protected static final byte NEXT_OFFSET = 5;
    protected static final byte LEN_OFFSET = 9;


    //  Constants describing the header format
    protected static final byte FLAG_BIT = 5;
    protected static final byte INTEGER_RECORD_LENGTH_BIT = 4;
    protected static final byte SHORT_RECORD_LENGTH_BIT = 3;
    protected static final byte SHORT_FIELDS_LENGTH_BIT = 2;
    protected static final byte INTEGER_OFFSETS_BIT = 1;
    protected static final byte SHORT_OFFSETS_BIT = 0;

    /**
     * This function can be used on a byte[] to retrieve the next
     * field of a tuple without forcing the user to create (and
     * therefore parse) or get a Tuple.
     */
    public static int getNext( byte[] data )
    {
        return Convert.toInt( data, NEXT_OFFSET );
    }

    /**
     * As above, for a tuple starting at the given offset.
     */
    public static int getNext( byte[] data, int offset )
    {
        // offset is where the tuple starts inside a larger buffer.
        return Convert.toInt( data, NEXT_OFFSET + offset );
    }

    /**
     * This function can be used on a byte[] to retrieve the id of a
     * tuple without forcing the user to create (and therefore parse)
     * or get a Tuple.
     */
    public static int getId( byte[] data )
    {
        return Convert.toInt( data, ID_OFFSET );
    }

    /**
     * Sets the id field of an encoded tuple.
     */
    public static void setId( byte[] data, int id )
    {
        Convert.toByte( id, data, ID_OFFSET );
    }

    /**
     * Sets the next field of an encoded tuple.
     */
    public static void setNext( byte[] data, int next )
    {
        Convert.toByte( next, data, NEXT_OFFSET );
    }

    /**
     * As above, for a tuple starting at the given offset.
     */
    public static void setNext( byte[] data, int offset, int next )
    {
        Convert.toByte( next, data, NEXT_OFFSET + offset );
    }

    /**
     * Returns the flag bit of an encoded tuple.
     */
    public static boolean getFlag( byte[] data )
    {
        return Convert.isBitSet( data[ 0 ], FLAG_BIT );
    }

    /**
     * As above, for a tuple starting at the given offset.
     */
    public static boolean getFlag( byte[] data, int offset )
    {
        return Convert.isBitSet( data[ 0 + offset ], FLAG_BIT );
    }

    /**
     * Can be used (along with the above function) to alter underlying
     * tuple data without parsing (without even requiring a creation
     * of a Tuple object).
     */
    public static void setFlag( byte[] data, boolean val )
    {
        // The other header bits describe the record layout, so only the flag bit may change.
        data[ 0 ] = Convert.setBit( data[ 0 ], FLAG_BIT, val );
    }

    /**
     * Can be used (along with the above function) to alter underlying
     * tuple data without parsing (without even requiring a creation
     * of a Tuple object).
     */
    public static void setFlag( byte[] data, int offset, boolean val )
    {
        data[ offset + 0 ] = Convert.setBit( data[ offset + 0 ], FLAG_BIT, val );
    }

    /**
     * Parses a byte[] tuple representation into its Java objects.
     * Fails if the encoded record length does not match the array
     * length.
     * @throws SQLException
     */
    public static Object[] convertToObjects( byte[] data,
			       Relation relation )
    			throws SQLException
    {
	if( data == null )
	{
	    return null;
	}

        // Explode header
        byte header = data[ 0 ];
        int curr = LEN_OFFSET;
        int recordLength = 0;

        // Find Record length
        if( Convert.isBitSet( header, INTEGER_RECORD_LENGTH_BIT ) )
        {
            recordLength = Convert.toInt( data, curr );
            curr += 4;
        }
        else if( Convert.isBitSet( header, SHORT_RECORD_LENGTH_BIT ) )
        {
            recordLength = (int)Convert.toShort( data, curr );
            curr += 2;
        }
        else
        {
            recordLength = (int)data[ curr ] & 0xFF;
            curr++;
        }

        // This is premature doomsday detection: if we obviously read a
        // corrupt record, let's fail right here.
        if( recordLength != data.length )
        {
            // A record must fill the whole array exactly, so a buffer with trailing bytes or a
            // second tuple after it is rejected as well.
            throw new SQLException("Error reading row.  "
				+ "Invalid row length.");
        }

        // Find Num. Fields
        int numFields = 0;
        if( Convert.isBitSet( header, SHORT_FIELDS_LENGTH_BIT ) )
        {
            numFields = (int)Convert.toShort( data, curr );
            curr += 2;
        }
        else
        {
            numFields = data[ curr ] & 0xFF;
            curr++;
        }

        // Find size of Offsets
        int offsetType = 0;
        if( Convert.isBitSet( header, INTEGER_OFFSETS_BIT ) )
        {
            offsetType = 2;
        }
        else if( Convert.isBitSet( header, SHORT_OFFSETS_BIT ) )
        {
            offsetType = 1;
        }

        int i = 0;

        Object values[] = new Object[ numFields ];

        // Parse the offsets and grap data from dataArea.
        if( offsetType == 0 )
        {
            // Bytes
            int headerOffset = curr + numFields;
            for( i = 0; i < numFields; i++ )
            {
                // The zero test can use the raw byte. The mask below matters for offsets above
                // 127, which are negative as signed bytes.
                if( data[ curr + i ] == 0 )
                {
                    values[ i ] = null;
                }
                else
                {
		    values[ i ] = Attribute.convertToObject(
				   data, headerOffset +
				   ( (int)data[ curr + i ] & 0xFF ) - 1,
				   relation.getAttributeType( i ) );
                }
            }
        }
        else
        if( offsetType == 1 )
        {
            // Shorts
            int headerOffset = curr + ( numFields * 2 );
            int offset;
            for( i = 0; i < numFields; i++ )
            {
                offset = (int)Convert.toShort( data, curr + i * 2 );
                if( offset == 0 )
                {
                    values[ i ] = null;
                }
                else
                {
		    values[ i ] = Attribute.convertToObject(
				   data, headerOffset + offset - 1,
				   relation.getAttributeType( i ) );
                }
            }
        }
        else
        {
            // Ints
            int headerOffset = curr + ( numFields * 4 );
            int offset;
            for( i = 0; i < numFields; i++ )
            {
                offset = Convert.toInt( data, curr + i * 4 );
                if( offset == 0 )
                {
                    values[ i ] = null;
                }
                else
                {
		    values[ i ] = Attribute.convertToObject(
				   data, headerOffset + offset - 1,
				   relation.getAttributeType( i ) );
                }
            }
        }
        return values;
    }
    
    /**
     * Compresses the byte[] representation of values into a sane format.
     * @throws SQLException 
     */
    public static byte[] convertToBytes( Object[] values,
			       Relation relation )
    					throws SQLException
    {
        if( values == null )
        {
            return null;
        }

        return convertToBytes( values, relation, new int[ values.length ],
                               new byte[ values.length ][] );
    }

    /**
     * Compresses the byte[] representation of values into a sane format,
     * filling in the offset and encoding of each value.
     * @throws SQLException 
     */
    public static byte[] convertToBytes( Object[] values,
			       Relation relation, int[] offsets,
			       byte[][] dataEncodings )
    					throws SQLException
    {
        if( values == null )
        {
            return null;
        }

        // Encode each value; an offset of 0 marks a null value
        int curPos = 0;
        int maxOffset = 0;
        // Offsets are 1-based positions in the data area and 0 marks a null, so a null takes no
        // data bytes. For three values with the middle one null and 4-byte encodings, the offsets
        // become 1, 0, 5 and curPos ends at 8.
        for( int i = 0; i < values.length; i++ )
        {
            if( values[ i ] == null )
            {
                offsets[ i ] = 0;
            }
            else
            {
                // maxOffset keeps the start of the last non-null value. The largest offset written
                // is maxOffset + 1, and that is what must fit the chosen offset width.
                maxOffset = curPos;
                offsets[ i ] = curPos + 1;
                dataEncodings[ i ] = Attribute.convertToBytes(
                                relation.getAttributeType( i ), values[ i ] );
                curPos += dataEncodings[ i ].length;
            }
        }

        byte data[];
        int curr;

        // Now has 1, 2, or 4 bytes of length information
        byte header = 0;
        // Fewer than 255 fields use a single count byte, which is read back masked as unsigned.
        // Larger counts use a short and set the header bit.
        int recordLength = LEN_OFFSET;
        int offsetType = 0;

        // Field Number Length Type
        if( values.length < 255 )
        {
            recordLength++;
        }
        else
        {
            header = Convert.setBit( header, SHORT_FIELDS_LENGTH_BIT,
                                     true );
            recordLength += 2;
        }

        // Offset Type length
        if( maxOffset < 255 )
        {
            // With byte offsets the largest offset written is at most 255, which the readers
            // recover with & 0xFF.
            recordLength += values.length;
            offsetType = 0;
        }
        else if( maxOffset < 32766 )
        {
            header = Convert.setBit( header, SHORT_OFFSETS_BIT, true );
            recordLength += values.length * 2;
            offsetType = 1;
        }
        else
        {
            header = Convert.setBit( header, INTEGER_OFFSETS_BIT,
                                     true );
            recordLength += values.length * 4;
            offsetType = 2;
        }

        // Each length threshold is tested before the length field's own bytes are added, so the
        // final total still fits that width: under 254 plus one byte is at most 254, and under
        // 32765 plus two is at most 32766. In the example, 9 + 1 + 3 + 8 = 21, plus one length
        // byte gives 22.
        recordLength += curPos;

        // Record length length type
        if( recordLength < 254 )
        {
            recordLength++;
        }
        else if( recordLength < 32765 )
        {
            header = Convert.setBit( header, SHORT_RECORD_LENGTH_BIT, true );
            recordLength += 2;
        }
        else
        {
            header = Convert.setBit( header, INTEGER_RECORD_LENGTH_BIT,
                                     true );
            recordLength += 4;
        }

        data = new byte[ recordLength ];

        curr = LEN_OFFSET;

        // The bounds below must pick the same width as the header bits set above. The totals each
        // branch above can reach keep the two in step.
        data[ 0 ] = header;

        // Do Record Length
        if( recordLength <= 255 )
        {
            data[ curr ] = (byte)recordLength;
            curr++;
        }
        else if( recordLength <= 32767 )
        {
            Convert.toByte( (short)recordLength, data, curr );
            curr += 2;
        }
        else
        {
            Convert.toByte( recordLength, data, curr );
            curr += 4;
        }

        int i = 0;

        // Do Num (Short) Attributes
        if( values.length < 255 )
        {
            data[ curr ] = (byte)values.length;
            curr++;
        }
        else
        {
            Convert.toByte( (short)values.length, data, curr );
            curr += 2;
        }

        // Do offsets
        if( offsetType == 0 )
        {
            // The offset table follows the field count directly. In the example it fills bytes 11
            // to 13, and the data area starts at 14.
            for( i = 0; i < values.length; i++ )
            {
                data[ curr ] = (byte)offsets[ i ];
                curr++;
            }
        }
        else
        if( offsetType == 1 )
        {
            for( i = 0; i < values.length; i++ )
            {
                Convert.toByte( (short)offsets[ i ], data, curr );
                curr += 2;
            }
        }
        else
        {
            for( i = 0; i < values.length; i++ )
            {
                Convert.toByte( offsets[ i ], data, curr );
                curr += 4;
            }
        }

        // Copy in data
        for( i = 0; i < values.length; i++ )
        {
            // Data is copied in field order with nulls skipped, which matches the running curPos
            // that produced the offsets.
            if( values[ i ] != null )
            {
                System.arraycopy( dataEncodings[ i ], 0, data, curr,
                                  dataEncodings[ i ].length );
                curr += dataEncodings[ i ].length;
            }
        }
        return data;
    }

     /**
      * Sets this Tuple's relation and, if requested, makes its values
      * the values of t1 followed by the values of t2.
      * @throws SQLException 
      */
     public void mergeTuple( Tuple t1, Tuple t2,
    		 	Relation r, boolean encodeAsObjects)
     		throws SQLException
     {
	 relation = r;
	 // With encodeAsObjects false only the relation changes. As a side effect, the inputs' values
	 // arrays are filled in from their bytes.
	 if( encodeAsObjects )
         {
	     if( !t1.validObjects )
	     {
		 t1.values = Tuple.convertToObjects( t1.getBytes(),
		                                     t1.relation );
	     }
             if( !t2.validObjects )
	     {
		 t2.values =
		     Tuple.convertToObjects( t2.getBytes(),
		                             t2.relation );
	     }

	     values = new Object[ t1.values.length +
                                  t2.values.length ];
	     System.arraycopy( t1.values, 0, values, 0,
                               t1.values.length );
	     System.arraycopy( t2.values, 0, values,
                               t1.values.length, t2.values.length );
             validObjects = true;
             validBytes = false;
         }
    }

    /**
     * Return comma-separated contents of this tuple.
     */
    @Override
    public String toString()
    {
        try 
        {
            if( !validObjects && !validBytes )
            {
                return "";
            }
            // values is decoded here only for its length. getObject still reads each field from
            // the bytes because validObjects stays false.
            if( !validObjects )
            {
                values = Tuple.convertToObjects( data, relation );
            }

            StringBuffer buf = new StringBuffer();

            if( values.length > 0 )
            {
                buf.append( getObject(0) );
            }
            for( int i = 1; i < values.length; i++ )
            {
                buf.append( ", " + getObject(i) );
            }
            return buf.toString();
        }
        catch( SQLException e ) {
    	return "TUPLE ERROR";
        }
    }

    /**
    * Creates a <code>Tuple</code> of random (possibly null) values for
    * the attributes of the given relation.
    */
    public static Tuple generateRandomTuple(Random generator, Relation r)
    {
    	int num = r.getNumAttributes();
    	Object[] vals = new Object[num];
    	for (int i = 0; i < num; i++)
    		vals[i] = Attribute.generateRandomValueOrNull(generator,r.getAttributeType(i));
    	return new Tuple(vals,r);
    }

    /**
     * Reads the next encoded tuple from an input stream. Returns false
     * at end of stream.
     * @throws SQLException 
     */
    public boolean read( BufferedInputStream in)
     		throws SQLException
    {
    	try {
            int status = in.read();
            values = null;
            data = null;

            if( status == -1 )
            {
                return false;
            }

            byte header = (byte)status;
            // Only the id, next and length fields are read at first. tmp[i] holds record byte i +
            // 1, so tmp[LEN_OFFSET - 1] is the first length byte, and tmp is 8 bytes of id and
            // next plus 1, 2 or 4 length bytes.
            int curr = Tuple.LEN_OFFSET;
            recordLength = 0;
            byte[] tmp;
            int got;

            // Find Record length
            if( Convert.isBitSet( header,
                                  Tuple.INTEGER_RECORD_LENGTH_BIT ) )
            {
	       tmp = new byte[12];
	       got = in.readNBytes( tmp, 0, 12 );
               recordLength = Convert.toInt( tmp, Tuple.LEN_OFFSET - 1 );
               curr += 4;
            }
            else if( Convert.isBitSet( header,
                                       Tuple.SHORT_RECORD_LENGTH_BIT ) )
            {
	       tmp = new byte[10];
	       got = in.readNBytes( tmp, 0, 10 );
               recordLength = (int)Convert.toShort( tmp, Tuple.LEN_OFFSET - 1 );
               curr += 2;
            }
            else
            {
	       tmp = new byte[9];
	       got = in.readNBytes( tmp, 0, 9 );
               recordLength = (int)tmp[ Tuple.LEN_OFFSET - 1 ] & 0xFF;
               curr++;
            }

            if( got < tmp.length )
                throw new SQLException("Truncated row");

            // A length of zero or less cannot even hold the header, so it is treated as a corrupt
            // row.
            if( recordLength > 0 )
            {
		byte[] b = new byte[ recordLength ];
		b[0] = header;
		// curr now equals the number of record bytes already consumed, so the rest of the record
		// is read directly after them.
		System.arraycopy( tmp, 0, b, 1, curr - 1 );
		if( in.readNBytes( b, curr, recordLength - curr ) < recordLength - curr )
		    throw new SQLException("Truncated row");
                data = b;
                values = null;
                validBytes = true;
                validObjects = false;
                
                // Reset header explosion to force tuple logic re-do
                headerExpanded = false;
                return true;
            }
            else
            {
                throw new SQLException("Invalid row length");
            }
        }
    	catch(Exception e) {
    		throw new SQLException(e);
    	}
    }

    /**
     * Write data to an output stream in a way which is easily read.
     * @throws SQLException 
     */
    public boolean write( BufferedOutputStream out)
    		throws SQLException
    {
        try {
		// Encodes with this tuple's own relation when the bytes are not current.
		if( data == null || !validBytes )
		{
			data = Tuple.convertToBytes( values, relation );
		}
		out.write( data, 0, data.length );
		return true;
        }
        catch (IOException e) {
        	throw new SQLException(e);
        }
    }

    /**
     * Reads Tuple fields in plain-text format (delimited).
     */
    public boolean readText( BufferedReader in )
    		throws IOException
    {
    	String st = in.readLine();
    	if (st == null)
    		return false;
        StringTokenizer myTokenizer;
        // StringTokenizer treats each run of '|' and tab as one separator, so an empty field
        // vanishes and later values shift left. Nulls therefore have to be written as ##NULL##.
        myTokenizer = new StringTokenizer( st, "|\t" );

        int i = 0;
        int numVals = myTokenizer.countTokens();
        values = new Object[numVals];
        int attrType;

        validBytes = false;
        validObjects = true;
        while( myTokenizer.hasMoreTokens() )
        {
        		String val = myTokenizer.nextToken();
                if( val.equals( "##NULL##" ) )
                {
                        values[ i ] = null;
                        
                }
                else
                {
                    // Only type code 4 is parsed as an Integer, and a malformed number throws
                    // NumberFormatException. Every other type keeps the raw String.
                    attrType = relation.getAttributeType( i );
                    // Integer attribute type
                    if( attrType == Types.INTEGER )
                    {
                        values[ i ] = new Integer( Integer.parseInt( val ) );
                    }
                    else
                    {
                        values[ i ] = val;
                    }
                }
                i++;
            }
        return true;
    }

    /**
     * Write data to an output stream in a plain-text, delimited
     * format.
     * @throws SQLException 
     */
    public void writeText( PrintWriter out )
    		throws SQLException
    {
        if( !validObjects && !validBytes )
        {
            return;
        }
        if( !validObjects )
        {
            values = Tuple.convertToObjects( data, relation );
        }
        // Every field, the last one included, is followed by a tab, which readText accepts as a
        // separator.
        for( int i = 0; i < values.length; i++ )
        {
            Object obj = getObject(i);
            if( obj == null )
            {
                out.print( "##NULL##" + '\t' );
            }
            else
            {
            	out.print( getObject(i) + "\t" );
            }
        }
        out.println();
    }
}
