/*
 * Describes one column of a tuple (a name, a type code, a length, a scale and an opaque reference
 * object) and carries the static helpers that work on such type codes. Type codes are mostly
 * java.sql.Types values, plus a few custom codes declared below. Values are written to bytes per
 * type by convertToBytes(int, Object) and read back by convertToObject, and attribute descriptors
 * go through convertToBytes(Attribute) and convertAttribute in the same field order. Other helpers
 * infer a type from SQL names, XSD names, Java objects or strings, widen a type as more values are
 * seen (setTypeNewType, then setSizeByType), check union compatibility, and produce random
 * attributes and values.
 */
package unity.engine;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import unity.functions.Expression;
import unity.functions.ExtractAttribute;
import unity.functions.F_Cast;
import unity.util.Convert;
import unity.util.StringFunc;

/**
 *
 * A class representing an attribute, which is a part of a tuple. <br>
 *
 * An attributes name is contained in M_attributeName. <br>
 * An attributes type is contained in M_type. <br>
 * An attributes length is contained in M_length. <br>
 * An attributes reference is contained in M_reference. <br> <br>
 */

public class Attribute implements Serializable
{

   /**
    * Fixed serialization id; changing it makes Attribute objects serialized under the current
    * value fail to deserialize.
    */
   private static final long serialVersionUID = 1L;
   /**
    * Column name; the default constructor sets it to an empty string rather than null.
    */
   private String M_attributeName;
   /**
    * A java.sql.Types code or one of the custom TYPE_ codes below; 0 means no type yet, which
    * setTypeNewType relies on to adopt the first type it is given.
    */
   private int M_type;
   /**
    * Declared width; setSizeByType replaces it with a fixed width for integer, bigint, double,
    * date and timestamp types.
    */
   private int M_length;
   /**
    * Arbitrary object carried along with the attribute; this class only stores it and prints it in
    * toString.
    */
   private Object M_reference;
   /**
    * Written only by setSizeByType (always 0) and setScale, and not copied by the copy
    * constructor.
    */
   private int M_scale;

   //The types that attributes can have.
   public static final int TYPE_TINYINT =  Types.TINYINT;//-6
   public static final int TYPE_SMALLINT =  Types.SMALLINT;//5
   public static final int TYPE_INT =  Types.INTEGER;//4
   public static final int TYPE_REAL =  Types.REAL;//7
   public static final int TYPE_LONG =  Types.BIGINT;//-5
   public static final int TYPE_FLOAT =  Types.FLOAT;//6
   public static final int TYPE_DECIMAL =  Types.DECIMAL;//3
   public static final int TYPE_NUMERIC =  Types.NUMERIC;//2
   public static final int TYPE_DOUBLE =  Types.DOUBLE;//8
   public static final int TYPE_CHAR =  Types.CHAR;//1
   public static final int TYPE_STRING = Types.VARCHAR;//12
   public static final int TYPE_BLOB = Types.BLOB;//2004
   public static final int TYPE_DATE = Types.DATE; //91
   public static final int TYPE_TIMESTAMP = Types.TIMESTAMP; //93
   public static final int TYPE_TIME = Types.TIME; //92
   /**
    * The custom codes TYPE_NUMBER, TYPE_INTERVAL, TYPE_NQSTRING, TYPE_BYTE and TYPE_COLLAPSE are
    * not taken from java.sql.Types; getType(Object) returns TYPE_NUMBER for a Number that is not
    * Integer, Float, Double or Long.
    */
   public static final int TYPE_NUMBER = 99999; //Arbitrary number
   public static final int TYPE_INTERVAL = 99998; //Arbitrary number
   public static final int TYPE_BOOLEAN = Types.BOOLEAN; //16
   public static final int TYPE_ARRAY = Types.ARRAY; //2003
   public static final int TYPE_NQSTRING = 1001; //Arbitrary number
   public static final int TYPE_BYTE = 1002;    //Byte data
   /**
    * Returned by getType for a HashMap and by getTypeBySQLName when no SQL name matches;
    * getTypeName shows it as "hashmap/JSON".
    */
   public static final int TYPE_COLLAPSE = -1;        //Hashmap

    /**
     * Leaves length 0 and reference null, and sets type 0 so the first setTypeNewType call takes
     * the new type as is.
     */
    public Attribute()
    {
        M_attributeName = "";
        M_type = 0;
    }

    /**
     * Copies name, type, length and reference but not scale, so the copy's scale is 0; the
     * reference field is assigned, so both attributes point to the same object.
     */
    public Attribute(Attribute attr)
    {
       this.M_attributeName =   attr.M_attributeName;
       this.M_type          =   attr.M_type;
       this.M_length        =   attr.M_length;
       this.M_reference     =   attr.M_reference;
    }

    /**
     * Leaves the reference null and the scale 0.
     */
    public Attribute ( String M_attributeName, int M_type, int M_length )
    {
       this.M_attributeName = M_attributeName;
       this.M_type          = M_type;
       this.M_length        = M_length;
    }

    /**
    * A constructor with the arguments M_attributeName, M_type, M_length and M_reference.<br>
    *
    * @param M_attributeName The M_attributeName of this attribute.
    * @param M_type The M_type of this attribute.
    * @param M_length The M_length of this attribute.
    * @param M_reference The M_reference of this attribute.
    */
    public Attribute ( String M_attributeName,
                       int M_type,
                       int M_length,
                       Object M_reference
                       )
    {
        this.M_attributeName = M_attributeName;
        this.M_type          = M_type;
        this.M_length        = M_length;
        this.M_reference = M_reference;
    }
    /**
     * This method reads an attribute's name, type and length from a byte buffer.<br>
     *
     * @param  attr The attribute to fill in.
     * @param  buffer The bytes to read from.
     * @param  offset The position in the buffer to start reading at.
     * @return  the position just after the attribute
     */
    public static int convertAttribute ( Attribute attr, byte [] buffer, int offset )
    {
        // Reads the layout written by convertToBytes(Attribute): a 4-byte name length, the name
        // bytes (decoded with the platform default charset), a 4-byte type and a 4-byte length.
        // For a two-byte name at offset 0 it returns 4 + 2 + 4 + 4 = 14, which lets callers read
        // several attributes one after another.
        int index = offset;

        int stringLength = Convert.toInt(buffer, index);
        index += 4;

        attr.setName(new String(buffer, index, stringLength));
        index += stringLength;

        attr.setType( Convert.toInt(buffer, index) );
        index += 4;

        attr.setLength( Convert.toInt(buffer, index) );
        index += 4;

        return index;

    }

    public String getName(){ return M_attributeName;}

    public void setName(String name) { this.M_attributeName = name; }

    public int getType(){ return M_type; }

    public void setType(int M_type ){this.M_type = M_type;}

    /**
     * Widens the type as more values arrive. The first match wins: the same type or a new type of
     * 0 changes nothing, and an unset type adopts the new one. VARCHAR on either side gives
     * VARCHAR. A pair that is not both numeric takes the new type. Otherwise DOUBLE beats BIGINT,
     * and any other numeric pair becomes INTEGER. For example, INTEGER then BIGINT gives BIGINT
     * with length 20. Every change goes through setSizeByType, so length and scale always follow
     * the new type.
     */
    public void setTypeNewType(int newType, int charLength)
    {
        // Returning here keeps the existing length, so charLength is ignored when the type does
        // not change.
        if ( M_type == newType || newType == 0 )
        {
            return;
        }

        //Check for the new type.
        if ( M_type == 0 )
        {
            M_type = newType;
            this.setSizeByType(charLength);
            return;
        }

        // Text absorbs everything: once either side is VARCHAR the column stays VARCHAR, and its
        // length becomes charLength.
        if ( newType == Types.VARCHAR || M_type == Types.VARCHAR )
        {
            M_type = Types.VARCHAR;
            this.setSizeByType(charLength);
            return;
        }

        //Just check the numerics..
        if ( !(isNumberType(newType) && isNumberType(M_type)) )
        {
            M_type = newType;
            this.setSizeByType(charLength);
            return;
        }

        if ( newType == Types.DOUBLE || M_type == Types.DOUBLE )
        {
            M_type = Types.DOUBLE;
            this.setSizeByType(charLength);
            return;
        }

        if ( newType == Types.BIGINT || M_type == Types.BIGINT )
        {
            M_type = Types.BIGINT;
            this.setSizeByType(charLength);
            return;
        }

        // Any numeric pair left over, such as SMALLINT with DECIMAL or FLOAT with INTEGER, becomes
        // INTEGER.
        M_type = Types.INTEGER;
        this.setSizeByType(charLength);
        return;
    }

    /**
     * Uses fixed widths: 10 for INTEGER, and 20 for BIGINT, DOUBLE, DATE and TIMESTAMP. Every
     * other type takes charLength, so VARCHAR with charLength 50 gets length 50. Scale is reset to
     * 0 in every branch.
     */
    public void setSizeByType(int charLength)
    {
        switch ( M_type )
        {
            case Types.INTEGER:
                M_length = 10;
                M_scale = 0;
                break;
            case Types.BIGINT:
                M_length = 20;
                M_scale = 0;
                break;
            case Types.DOUBLE:
                M_length = 20;
                M_scale = 0;
                break;
            case Types.DATE:
                M_length = 20;
                M_scale = 0;
                break;
            case Types.TIMESTAMP:
                M_length = 20;
                M_scale = 0;
                break;
            default:
                M_length = charLength;
                M_scale = 0;
                break;
        }
    }


    public int getLength() { return M_length; }
    /**
     * Width for display. It is one more than getPrecision for INTEGER (11) and BIGINT (21), fixed
     * at 17 for DECIMAL whatever the length, 21 for DOUBLE and FLOAT, and 20 for DATE and
     * TIMESTAMP; other types fall back to the stored length.
     */
    public int getDisplaySize()
    {
      if ( M_type == Types.INTEGER )
         return 11;
      else if ( M_type == Types.BIGINT )
         return 21;
      else if ( M_type == Types.DECIMAL )
         return 17;
      else if ( M_type == Types.DOUBLE || M_type == Types.FLOAT )
         return 21;
      else if ( M_type == Types.DATE || M_type == Types.TIMESTAMP )
         return 20;
      else
         return M_length;
    }

    public void setLength( int M_length ){ this.M_length = M_length; }

    /**
     * This method is used to set the M_reference for this attribute.<br>
     *
     * @param R_reference The M_reference to set for this attribute.
     */
    public void setReference( Object R_reference ){ this.M_reference = R_reference; }

    /**
     * This method is used to get the M_reference for this attribute.<br>
     *
     * @return Object The object representing the M_reference of this attribute.
     */
    public Object getReference(){ return M_reference; }


    /**
     * Decodes one value at offset using the per-type layout that convertToBytes(int, Object)
     * writes. Types with no branch here, including CHAR, VARCHAR, BOOLEAN, TINYINT and BLOB, are
     * read as a length-prefixed string, so the caller must pass the same type that was used for
     * writing.
     */
    public static Object convertToObject ( byte [] buffer, int offset, int type ) throws SQLException
    {
       if ( type == TYPE_INT )
       {
          return new Integer(Convert.toInt(buffer, offset));
       }
       else if ( type == TYPE_LONG )
       {
          return new Long(Convert.toLong(buffer, offset));
       }
       else if ( type == TYPE_SMALLINT )
       {
          return new Short(Convert.toShort(buffer, offset));
       }
       else if ( type == TYPE_DECIMAL|| type == TYPE_NUMERIC)
       {
          // The byte at offset is passed to Convert.toBigDecimal together with the data starting
          // one byte later; if that conversion throws anything, the same bytes are read again from
          // offset as a length-prefixed string, so the result may be a String instead of a
          // BigDecimal.
          try
          {
             //Get the big decimal.
             return Convert.toBigDecimal(buffer,
                                         buffer[offset],
                                         offset+1);
          }
          catch ( Exception e )
          {
             return Convert.toStringWithLen(buffer, offset);
          }
       }
       else if ( type == TYPE_DATE )
       {
          return new java.sql.Date(Convert.toLong(buffer, offset));
       }
       else if ( type == TYPE_TIME )
       {
          return new java.sql.Time(Convert.toLong(buffer, offset));
       }
       else if ( type == TYPE_TIMESTAMP )
       {
          // A timestamp takes 12 bytes: an 8-byte millisecond long and then the 4-byte nanosecond
          // field at offset + 8, which restores the sub-millisecond precision that the long alone
          // would lose.
          java.sql.Timestamp ts = new java.sql.Timestamp(Convert.toLong(buffer, offset));
          ts.setNanos(Convert.toInt(buffer, offset + 8));
          return ts;
       }
       else if ( type == TYPE_FLOAT || type == TYPE_REAL )
       {
          return new java.lang.Float(Convert.toFloat(buffer, offset));
       }
       else if ( type == TYPE_DOUBLE )
       {
          return new java.lang.Double(Convert.toDouble(buffer, offset));
       }
       else if ( type == TYPE_ARRAY )
       {
          // The 2-byte subtype that convertToBytes writes is read and thrown away; every element
          // is decoded as a string no matter what subtype it holds.
          Convert.toShort(buffer, offset);
          int numVals = Convert.toInt(buffer, offset+2);
          List<Object> returnVals = new ArrayList<Object>(numVals);


          // The position is a mutable AtomicInteger rather than an int, so the callee can report
          // how far it read; starting at offset + 6 skips the short subtype and the int count.
          AtomicInteger position = new AtomicInteger(offset + 6); //size of int + short
          for ( int i = 0 ; i < numVals; i++ )
          {
             String value = Convert.toStringWithLen(buffer, position);
             //Adds to list.
             returnVals.add(value);
          }
          return returnVals;
       }
       else
       {
          return Convert.toStringWithLen ( buffer, offset );
       }
    }

    /**
     * Encodes value by type. INT, LONG, SMALLINT, FLOAT, REAL and DOUBLE cast value to Number, so
     * any other object throws ClassCastException. Decimals, strings and unlisted types are written
     * as a length-prefixed string from toString(). Date types are written as a millisecond long,
     * plus nanos for a Timestamp. BLOB and ARRAY have the special layouts below.
     */
    public static byte[] convertToBytes ( int type, Object value ) throws SQLException
    {
       if ( type == TYPE_INT )
       {
          return Convert.toByte(((Number)value).intValue());
       }
       else if ( type == TYPE_LONG )
       {
          return Convert.toByte(((Number)value).longValue());
       }
       else if ( type == TYPE_SMALLINT )
       {
          return Convert.toByte(((Number)value).shortValue());
       }
       else if ( type == TYPE_DECIMAL || type == TYPE_NUMERIC )
       {
          return Convert.toByteWithLen(value.toString());
       }
       else if ( type == TYPE_STRING || type == TYPE_CHAR)
       {
          return Convert.toByteWithLen(value.toString());
       }
       else if ( type == TYPE_DATE || type == TYPE_TIMESTAMP || type == TYPE_TIME )
       {
          // A String date is first parsed with StringFunc.convertStringToDate; any exception, or a
          // null result, leaves the string in place, and it is then written by the length-prefixed
          // string branch below.
          if ( value instanceof String )
          {
             try
             {
                TypeValue converted = StringFunc.convertStringToDate((String)value);
                if ( converted.value != null )
                   value = converted.value;
             }
             catch ( Exception e )
             {
             }
          }

          // For a TIMESTAMP column a plain java.util.Date is turned into a Timestamp so that it
          // gets the 12-byte layout that convertToObject expects for that type.
          if ( type == TYPE_TIMESTAMP  && !(value instanceof Timestamp) && value instanceof java.util.Date )
             value = new java.sql.Timestamp(((java.util.Date)value).getTime());

          if ( value instanceof Timestamp )
          {
             // 8 bytes of epoch milliseconds followed by 4 bytes of nanoseconds, which matches the
             // offsets that convertToObject reads.
             byte [] buffer = new byte [12];
             java.sql.Timestamp ts = (java.sql.Timestamp)value;
             Convert.toByte(ts.getTime(), buffer, 0);
             Convert.toByte(ts.getNanos(), buffer, 8);
             return buffer;
          }
          else if ( value instanceof java.sql.Time )
          {
             return Convert.toByte(((java.sql.Time) value).getTime());
          }
          else if ( value instanceof java.util.Date )
          {
             return Convert.toByte(((java.util.Date) value).getTime());
          }
          else
          {
             return Convert.toByteWithLen(value.toString());
          }
       }
       else if ( type == TYPE_FLOAT || type == TYPE_REAL )
       {
          return Convert.toByte(((Number)value).floatValue());
       }
       else if ( type == TYPE_DOUBLE )
       {
          return Convert.toByte(((Number)value).doubleValue());
       }
       else if ( type == TYPE_BLOB)
       {
          if ( value instanceof Blob )
          {
             Blob b = (Blob)value;
             // JDBC Blob positions start at 1, hence 1L. The length is cast to int, and the raw
             // bytes are returned with no length prefix, whereas a value that is not a Blob is
             // written as a length-prefixed string.
             return b.getBytes(1L, (int)b.length());
          }
          else
          {
             return Convert.toByteWithLen(value.toString());
          }
       }
       else if ( type == TYPE_ARRAY )
       {
          // Layout: a 2-byte subtype (always VARCHAR here), a 4-byte element count, then each
          // element's toString() as a length-prefixed string.
          byte[] returnVal;
          short subtype = Types.VARCHAR;
          int numVals = 0;

          byte[][] bvals = null;
          int sum_strings = 0;

          // only create sizable byte array if its a List
          if ( value instanceof List )
          {
             List l = (List) value;
             numVals = l.size();
             bvals = new byte[numVals][];

             // sum up the sizes of all subtypes
             for ( int i = 0; i < numVals; i++ )
             {
                Object o = l.get(i);

                // Every element is stored as its string form, which is why convertToObject gives
                // back a List of Strings whatever the element types were.
                String theString = o.toString();
                bvals[i] = Convert.toByteWithLen(theString);

                sum_strings += bvals[i].length;
             }
          }

          // the yield Array has:
          //    SUBTYPE [ELEMENT COUNT] ( LENGTH VALUE )+
          // with one short for the subtype
          // and one integer for the element count.
          int size = 2 + 4 + sum_strings;
          // Exact size: 2 + 4 header bytes plus the summed element encodings, so the copy loop
          // below fills the buffer completely. An empty list gives 6 bytes.
          returnVal = new byte[size];
          int offset = 0;
          Convert.toByte(subtype, returnVal, offset);
          offset += 2;
          Convert.toByte(numVals, returnVal, offset);
          offset += 4;
          for ( int i = 0; i < numVals; i++ )
          {
             System.arraycopy(bvals[i], 0, returnVal, offset, bvals[i].length);
             offset += bvals[i].length;
          }
          return returnVal;
       }
       else
       {
          return Convert.toByteWithLen(value.toString());
       }
    }

    /**
     * Size estimate per type, separate from convertToBytes. INTEGER gives 4, DOUBLE 8 and SMALLINT
     * 2. DECIMAL needs a BigDecimal (anything else throws ClassCastException). STRING gives 4 for
     * an Integer value. Everything else, including BIGINT and dates, uses toString().length() + 1,
     * so "abc" gives 4.
     */
    public static int getByteSize ( int type, Object value )
    {
       if ( type == TYPE_INT )
       {
          return 4;
       }
       else if ( type == TYPE_DOUBLE )
       {
          return 8;
       }
       else if ( type == TYPE_SMALLINT )
       {
          return 2;
       }
       else if ( type == TYPE_DECIMAL )
       {
          String valueStr = ((BigDecimal)value).toString();
          return valueStr.length()+1;
       }
       else if ( type == TYPE_STRING )
       {
          if ( value instanceof String )
          {
          String valueStr = (String)value;
          return valueStr.length()+1;
          }
          else if ( value instanceof Integer )
          {
             return 4;
          }
          else
          {
          String valueStr = value.toString();
          return valueStr.length()+1;
          }
       }
       else
       {
          String valueStr = value.toString();
          return valueStr.length()+1;
       }
    }

    /**
    * This method is used to get a string representation of the this attribute object.<br>
    *
    * @return String The String representation of this attribute object.
    */
    @Override
    public String toString()
    {
       // Gives, for example, "id:4(10)null" when the type is INTEGER, the length is 10 and no
       // reference is set, because string concatenation prints a null reference as "null".
       return M_attributeName + ":" + M_type + "(" + M_length + ")" + M_reference;
    }

    public String getTypeName()
    {
       return getTypeName(M_type);
    }

    /**
     * Fixed sizes for INTEGER (4), DOUBLE, FLOAT, DATE and TIMESTAMP (8); every other type, BIGINT
     * included, reports the stored length.
     */
    public int getByteSize()
    {
       if ( M_type == Types.INTEGER )
          return 4;
       else if ( M_type == Types.DOUBLE || M_type == Types.FLOAT )
          return 8;
       else if ( M_type == Types.DATE || M_type == Types.TIMESTAMP )
          return 8;
       else
          return M_length;
    }

    /**
     * Uses the same widths that setSizeByType assigns (10 for INTEGER, 20 for BIGINT, DOUBLE, DATE
     * and TIMESTAMP), plus FLOAT at 20; other types report the stored length.
     */
    public int getPrecision()
    {
       if ( M_type == Types.INTEGER )
          return 10;
       else if ( M_type == Types.BIGINT )
          return 20;
       else if ( M_type == Types.DOUBLE || M_type == Types.FLOAT )
          return 20;
       else if ( M_type == Types.DATE || M_type == Types.TIMESTAMP )
          return 20;
       else
          return M_length;
    }

    public static boolean isStringType(int t)
    {
       return t == Types.VARCHAR || t == Types.CHAR ;
    }

    public static boolean isStreamType(int t)
    {
      return
         t == Types.LONGVARCHAR || t == Types.BLOB || t == Types.CLOB
                   || t == Types.LONGNVARCHAR || t == Types.NCLOB
                   || t == Types.VARBINARY || t == Types.LONGVARBINARY;
    }

    public static boolean isDoubleType(int t)
    {
       return t == Types.DOUBLE || t == Types.FLOAT;
    }

    /**
     * setTypeNewType uses this to decide whether two types can be merged numerically. The custom
     * TYPE_NUMBER counts as numeric, while BOOLEAN does not.
     */
    public static boolean isNumberType(int t)
    {
       return
          t == Types.INTEGER || t == Types.BIGINT
             || t == Types.REAL || t == Types.DOUBLE || t == Types.FLOAT
             || t == TYPE_NUMBER || t == Types.TINYINT || t == Types.SMALLINT
             || t == Types.DECIMAL || t == Types.NUMERIC;
    }

    public static boolean isDateType(int t)
    {
       return t == Types.DATE || t == Types.TIME || t == Types.TIMESTAMP;
    }
    /**
     * Gets the name of the given type.
     *
     * @param  t  The type code
     * @return  The typeName value
     */
    public static String getTypeName(int t)
    {

       // Covers only the listed codes; TIME, REAL, NUMERIC, TINYINT, TYPE_NUMBER and the other
       // custom codes all give "(unknown)".
       if ( t == Types.INTEGER )
          return "integer";
       else if ( t == Types.BIGINT )
          return "bigint";
       else if ( t == Types.VARCHAR )
          return "varchar";
       else if ( t == Types.FLOAT )
          return "float";
       else if ( t == Types.DECIMAL )
          return "decimal";
       else if ( t == Types.SMALLINT )
          return "smallint";
       else if ( t == Types.DOUBLE )
          return "double";
       else if ( t == Types.CHAR )
          return "char";
       else if ( t == Types.BLOB )
          return "blob";
       else if ( t == Types.DATE )
          return "date";
       else if ( t == Types.TIMESTAMP )
          return "timestamp";
       else if ( t == TYPE_INTERVAL )
          return "interval";
       else if ( t == Types.BOOLEAN )
          return "boolean";
       else if ( t == TYPE_COLLAPSE )
          return "hashmap/JSON";
       else if ( t == Types.ARRAY )
          return "arrayList";
       else
          return "(unknown)";
    }

    /**
     * Maps a type code to the Java class name of its values. TYPE_INTERVAL maps to java.sql.Date,
     * and DECIMAL and NUMERIC both map to BigDecimal.
     */
    public static String getTypeClass(int t)
    {
       if ( t == Types.INTEGER )
          return "java.lang.Integer";
       else if ( t == Types.BIGINT )
          return "java.lang.Long";
       else if ( t == Types.VARCHAR )
          return "java.lang.String";
       else if ( t == Types.FLOAT )
          return "java.lang.Float";
       else if ( t == Types.DECIMAL  || t == Types.NUMERIC)
          return "java.math.BigDecimal";
       else if ( t == Types.SMALLINT )
          return "java.lang.Short";
       else if ( t == Types.DOUBLE)
          return "java.lang.Double";
       else if ( t == Types.CHAR )
          return "java.lang.String";
       else if ( t == Types.BLOB )
          return "java.sql.Blob";
       else if ( t == Types.DATE )
          return "java.sql.Date";
       else if ( t == Types.TIMESTAMP )
          return "java.sql.Timestamp";
       else if ( t == TYPE_INTERVAL )
          return "java.sql.Date";
       else if ( t == Types.BOOLEAN )
          return "java.lang.Boolean";
       else if ( t == TYPE_COLLAPSE )
          return "java.util.HashMap";
       else if ( t == Types.ARRAY )
          return "java.util.List";
       // Every code not listed, including TIME, REAL and TINYINT, is reported as String.
       return "java.lang.String";
    }


    /**
    * This method is used to determine the M_type of an attribute based on
    * an SQL M_type string (like CHAR(200)).  <br>
    *
    * @param SQLName The String preceding the ( in the character type.
    */
    public static int getTypeBySQLName (String SQLName )
    {
       // Matches by substring after uppercasing, so the order of the checks matters. BIGINT is
       // tested before INT because "BIGINT" contains "INT", and TIMESTAMP before TIME. CHAR, NCHAR
       // and VARCHAR all become VARCHAR, and SMALLINT becomes INTEGER. DATETIME contains "DATE",
       // so it gives DATE rather than TIMESTAMP. For example, "varchar(200)" gives VARCHAR, and an
       // unmatched name gives TYPE_COLLAPSE.
       String sqlName = SQLName.toUpperCase();

       if (sqlName.indexOf("VARCHAR") >= 0 )
          return Types.VARCHAR;
       else if (sqlName.indexOf("CHAR") >= 0 )
          return Types.VARCHAR;
       else if (sqlName.indexOf("BIGINT") >= 0 )
          return Types.BIGINT;
       else if (sqlName.indexOf("INT") >= 0 )
          return Types.INTEGER;
       else if (sqlName.indexOf("FLOAT") >= 0 )
          return Types.FLOAT;
       else if (sqlName.indexOf("REAL") >= 0 )
          return Types.FLOAT;
       else if (sqlName.indexOf("DOUBLE") >= 0 )
          return Types.DOUBLE;
       else if (sqlName.indexOf("DATE") >= 0 )
          return Types.DATE;
       else if (sqlName.indexOf("TIMESTAMP") >= 0 )
          return Types.TIMESTAMP;
       else if (sqlName.indexOf("TIME") >= 0 )
          return Types.TIME;
       else
          return TYPE_COLLAPSE;
    }

    /**
    * This method is used to determine the M_type of an attribute based on
    * an XSD M_type from XML database.  <br>
    *
    * @param xsdType The String representation of the XSDType from xml.
    */
    public static int getTypeByXSDType (String xsdType )
    {
       // Case-sensitive substring matching, checked in order. "dateTime" is tested before "date"
       // so that "xs:dateTime" gives TIMESTAMP, "byte" maps to CHAR, and "REAL" matches only in
       // upper case. Anything unmatched defaults to VARCHAR.
       if (xsdType.indexOf("string") >= 0 )
          return Types.VARCHAR;
       else if (xsdType.indexOf("integer") >= 0 )
          return Types.INTEGER;
       else if (xsdType.indexOf("int") >= 0 )
          return Types.INTEGER;
       else if (xsdType.indexOf("long") >= 0 )
          return Types.BIGINT;
       else if (xsdType.indexOf("short") >= 0 )
          return Types.SMALLINT;
       else if (xsdType.indexOf("boolean") >= 0 )
          return Types.BOOLEAN;
       else if (xsdType.indexOf("byte") >= 0 )
          return Types.CHAR;
       else if (xsdType.indexOf("decimal") >= 0 )
          return Types.DECIMAL;
       else if (xsdType.indexOf("float") >= 0 )
          return Types.FLOAT;
       else if (xsdType.indexOf("REAL") >= 0 )
          return Types.FLOAT;
       else if (xsdType.indexOf("double") >= 0 )
          return Types.DOUBLE;
       else if (xsdType.indexOf("dateTime") >= 0 )
          return Types.TIMESTAMP;
       else if (xsdType.indexOf("date") >= 0 )
          return Types.DATE;
       else if (xsdType.indexOf("time") >= 0 )
          return Types.TIME;
       else
          return Types.VARCHAR;
    }

    /**
     * Returns the attribute to use if the two attributes are union-compatible
     * and throws an exception if they are not. If exactly one of them is a
     * string, a cast to string of the other side is placed in its translate
     * slot and its flag is set.
     */
   public static Attribute unionCompatible(
                                           Attribute leftAtt,
                                           Attribute rightAtt,
                                           boolean [] flagLR,
                                           Expression [] translate,
                                           int translateSlot
                                          )
   throws SQLException
   {
      // Both flags are cleared first so that a flag left over from an earlier call on the same
      // array cannot mark a side for casting.
      int rightType = rightAtt.getType();
      int leftType = leftAtt.getType();
      flagLR[0] = false;
      flagLR[1] = false;

      Attribute returnAttribute = null;

      //If both are of the same type, attributes are obviously compatible.
      if ( leftType == rightType )
         return leftAtt;

      //If one of them is string, then set the type of the other to be string.
      if ( leftType== Types.VARCHAR || rightType== Types.VARCHAR )
      {
         // A VARCHAR left side is returned, and the right side is marked in slot 1 with a cast
         // from its own type to VARCHAR over ExtractAttribute(translateSlot, rightType); flagLR
         // and translate therefore need at least two entries.
         if ( leftType== Types.VARCHAR )
         {
            flagLR[1] = true;
            translate[1] =
               new F_Cast(new ExtractAttribute(translateSlot,rightType),
                rightType, Types.VARCHAR);
            returnAttribute = leftAtt;
         }
         else
         {
            // Mirror case: the right side is VARCHAR, so the left side's value is cast to VARCHAR
            // through translate[0], and the right attribute is returned.
            flagLR[0] = true;
           translate[0] =
                new F_Cast(new ExtractAttribute(translateSlot,leftType),leftType,Types.VARCHAR);
            returnAttribute = rightAtt;
         }
         return returnAttribute;
      }
      else
      {
         //If neither are strings, and are different this is an automatic
         //exception because the user must provide a user defined function to
         //explain what to do, automatic casting of types like this is not
         //wise to allow.

         if ( leftAtt.getType() != rightAtt.getType() )
            throw new SQLException (
               "Relations are not union-compatible because type of left attribute: "+
               leftAtt.getName() + " (type: " + leftAtt.getTypeName() + ") " +
               "does not match right attribute: " + rightAtt.getName() + " " +
               "(type: "+
               rightAtt.getTypeName() + ")" );
         else
         return null;
      }
   }

     /**
      * nextInt(12) yields 0 to 11, and each value has a case, so the twelve types are equally
      * likely; the INTEGER initial value only satisfies definite assignment.
      */
     public static Attribute generateRandom ( Random rand, String name )
     {
        int dist = rand.nextInt(12);

        int att_type = Types.INTEGER;

        switch ( dist )
        {
           case 0:
              att_type = Types.SMALLINT;
              break;
           case 1:
              att_type = Types.INTEGER;
              break;
           case 2:
              att_type = Types.REAL;
              break;
           case 3:
              att_type = Types.BIGINT;
              break;
           case 4:
              att_type = Types.FLOAT;
              break;
           case 5:
              att_type = Types.DOUBLE;
              break;
           case 6:
              att_type = Types.CHAR;
              break;
           case 7:
              att_type = Types.VARCHAR;
              break;
           case 8:
              att_type = Types.DECIMAL;
              break;
           case 9:
              att_type = Types.TIME;
              break;
           case 10:
              att_type = Types.DATE;
              break;
           case 11:
              att_type = Types.TIMESTAMP;
              break;
        }

        // Random attributes always have length 0; callers that need a width must set it
        // afterwards.
        return new Attribute(name, att_type, 0);
     }

     /**
      * Returns a boxed value of the Java class that matches type. REAL and FLOAT give a Float
      * (float times int), and DOUBLE gives a Double. SMALLINT falls in 0 to 32766. Dates fall
      * between now and 999,999 ms later. Any type without a case gives a random Integer.
      */
     public static Object generateRandomValue ( Random rand, int type )
     {
        switch ( type )
        {
           case Types.SMALLINT:
              return new Short((short)rand.nextInt(Short.MAX_VALUE));
           case Types.INTEGER:
              return rand.nextInt();
           case Types.REAL:
              return rand.nextFloat() * rand.nextInt();
           case Types.BIGINT:
              return rand.nextLong();
           case Types.FLOAT:
              return rand.nextFloat() * rand.nextInt();
           case Types.DOUBLE:
              return rand.nextDouble() * rand.nextInt();
           case Types.CHAR:
              return StringFunc.randomString(256);
           case Types.VARCHAR:
              return StringFunc.randomString(300);
           case Types.DECIMAL:
              // Builds the text from two random ints, so nextInt(99999)=123 and nextInt(99)=5 give
              // 123.5. The fraction is not zero-padded, so it has one or two digits.
              return new BigDecimal(""+rand.nextInt(99999)+'.'+rand.nextInt(99));
           case Types.TIME:
              return new java.sql.Time((new java.util.Date()).getTime() + rand.nextInt(1000000));
           case Types.DATE:
              return new java.sql.Date((new java.util.Date()).getTime() + rand.nextInt(1000000));
           case Types.TIMESTAMP:
              return new java.sql.Timestamp((new java.util.Date()).getTime() + rand.nextInt(1000000));
        }

        return rand.nextInt();
     }

     public static Object generateRandomValueOrNull (Random rand, int type)
     {
        // nextFloat is uniform on [0, 1), so about 15% of calls return null instead of a value.
        if ( rand.nextFloat() < 0.15 )
           return null;
        return generateRandomValue(rand, type);
     }

   /**
    * Classifies a runtime value. Integer, Float, Double and Long map to their own types, while
    * other Numbers such as Short or BigDecimal give TYPE_NUMBER. Only ArrayList and HashMap are
    * recognised as collections. java.sql.Date and java.sql.Time both give TYPE_DATE. null, Boolean
    * and any other object fall through to TYPE_STRING.
    */
   public static int getType ( Object value )
   {
      if ( value instanceof Number )
      {
         //Check for integer
         if ( value instanceof Integer )
            return Types.INTEGER;
         else if ( value instanceof Float )
            return Types.FLOAT;
         else if ( value instanceof Double )
            return Types.DOUBLE;
         else if ( value instanceof Long )
            return Types.BIGINT;
         else
            return Attribute.TYPE_NUMBER;
      }
      else if ( value instanceof ArrayList )
      {
         return Attribute.TYPE_ARRAY;
      }
      else if ( value instanceof HashMap )
      {
         return Attribute.TYPE_COLLAPSE;
      }
      else if ( value instanceof java.util.Date && !(value instanceof Timestamp) )
      {
         return Attribute.TYPE_DATE;
      }
      else if ( value instanceof Timestamp )
      {
         return Attribute.TYPE_TIMESTAMP;
      }
      else if(value instanceof byte[]){
         return TYPE_BYTE;
      }
      else
         return Attribute.TYPE_STRING;
   }

   /**
    * Fills dtv with a typed value parsed from S, trying the narrowest type first. value is set to
    * S before any test, so null or empty gives type 0 with value S. A first character that is not
    * a digit gives STRING, so "-5" and ".5" stay strings. Otherwise it tries Integer, then Long,
    * then Double, then a date. For example, "12" gives INTEGER, "3000000000" gives BIGINT and
    * "1e3" gives DOUBLE 1000.0.
    */
   public static void getTypeByString( String S, TypeValue dtv )
   {
      if ( (dtv.value=S)==null || S.isEmpty() )
          dtv.type = 0;
      else
         {
           char c = S.charAt(0);
           if ( !Character.isDigit(c) )
              dtv.type = Attribute.TYPE_STRING;
           else
           {
              try {
                 Integer I = Integer.valueOf(S);
                 dtv.value = I;
                 dtv.type = Types.INTEGER;
              }
              catch ( NumberFormatException NFEx1)
              {
                 try {
                    Long L = Long.valueOf(S);
                    dtv.value = L;
                    dtv.type = Types.BIGINT;
                 }
                 catch ( NumberFormatException NFEx2)
                 {
                    try {
                       Double D = Double.valueOf(S);
                       dtv.value = D;
                       dtv.type = Types.DOUBLE;
                    }
                    catch ( NumberFormatException NFEx3)
                    {
                       // Reached only when the text starts with a digit but no numeric parse
                       // worked; a recognised date is stored as a Timestamp, and anything else
                       // stays the original string with type STRING.
                       TypeValue tvTarget =
                                          StringFunc.convertStringToDate(S);
                       if  (tvTarget.value != null)
                        {
                           dtv.value = new java.sql.Timestamp(((java.util.Date)tvTarget.value).getTime());
                           dtv.type = Types.TIMESTAMP;
                        }
                       else
                       {
                          dtv.type = Attribute.TYPE_STRING;
                       }
                    }
                 }
              }

            }
         }
   }


   /**
    * Writes the layout that convertAttribute reads back: a 4-byte name length, the name bytes, a
    * 4-byte type and a 4-byte length. The total is 12 bytes plus the name, so a two-byte name
    * gives 14; scale and reference are not written.
    */
   public static byte[] convertToBytes(Attribute a)
   {
     byte[] tempName = Convert.toByte(a.getName());
         int totalSize = 4*3+tempName.length;
     byte[] data = new byte[totalSize];
     int offset = 0;

      Convert.toByte(tempName.length, data, offset);
      offset += 4;
      System.arraycopy(tempName, 0, data, offset, tempName.length);
      offset += tempName.length;

      Convert.toByte(a.getType(), data, offset);
      offset += 4;
      Convert.toByte(a.getLength(), data, offset);
      offset += 4;
      return data;
   }

   /**
    * Scale is never serialized by convertToBytes(Attribute), so it has to be set again after an
    * attribute is read back with convertAttribute.
    */
   public int getScale(){ return M_scale; }
   public void setScale ( int scale ) {this.M_scale = scale;}
}
