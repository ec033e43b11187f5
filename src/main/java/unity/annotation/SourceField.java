/*
 * Holds the metadata of one source column: its catalog, schema and table names, SQL type code and
 * type name, size and precision figures, nullability, ordinal position, a distinct-value count and
 * a free-form property map. An optional parent SourceTable affects naming: its database supplies
 * the quoting character, and the table supplies the prefix for fully qualified column names. Size
 * helpers work out storage and display widths from the type and the recorded sizes. The class also
 * writes itself out as text or XML and offers comparators for sorting fields by name or by ordinal
 * position. The static setSizeByType fills in the size fields from the type code alone.
 */
package unity.annotation;

import java.sql.Types;
import java.util.Comparator;
import java.util.LinkedHashMap;

import unity.engine.Attribute;
import unity.util.StringFunc;

/**
 * This class contains information about a source field.
 */

public class SourceField {
	protected String tableCatalog;
	protected String tableSchema;
	protected String tableName;
	protected String columnName;
	protected String dataTypeName;
	protected String remarks;
	protected String defaultValue;
	protected String isNullable;
	
	protected String scopeCatalog;
	protected String scopeSchema;
	protected String scopeTable;
	
	/**SQL data type - values found in Types*/
	protected int dataType;
	protected int columnSize;
	protected int decimalDigits;
	protected int numberPrecisionRadix;
	/**as defined in DatabaseMetaData*/
	protected int nullable;
	protected int characterOctetLength;
	protected int ordinalPosition;
	/**
	 * No constructor sets this count, so it stays 0 until setNumDistinctValues is called, and
	 * toString and toXML print whatever it holds.
	 */
	protected int numDistinctValues;
	
	/**
	 * May be null; while it is, getSQLColumnName falls back to a double quote and
	 * getFullSQLColumnName returns only the column name.
	 */
	protected SourceTable parentTable;
	
	/**to hold properties (name-value pairs) assigned to this field*/
	protected LinkedHashMap<String,Object> properties = new LinkedHashMap<String,Object>();
	
	public SourceField() {}
	
	public SourceField(String cat, String schema, String table, String name,
	                   int type, String typeName, int size, int digits,	
	                   int precision, int n, String remarks, String defaultValue, 
	                   int octetLength, int position, String isNull) {
		// Delegates with a null parent, so the field is unattached until setParentTable is called.
		this(cat,schema,table,name, type, typeName, size, digits, precision, n, 
		     remarks, defaultValue, octetLength, position, isNull, null);
	}
	
	public SourceField(String cat, String schema, String table, String name,
	                   int type, String typeName, int size, int digits,	
	                   int precision, int n, String remarks, String defaultValue, 
	                   int octetLength, int position, String isNull, SourceTable parent) {
		tableCatalog = cat;
		tableSchema = schema;
		tableName = table;
		columnName = name;
		dataType = type;
		dataTypeName = typeName;
		columnSize = size;
		decimalDigits = digits;
		numberPrecisionRadix = precision;
		nullable = n;
		this.remarks = remarks;
		this.defaultValue = defaultValue;
		characterOctetLength = octetLength;
		ordinalPosition = position;
		isNullable = isNull;
		parentTable = parent;
	}

	public void setParentTable(SourceTable table) {
		parentTable = table;
	}
	
	public SourceTable getParentTable() { return parentTable; }
	
	public void setTableCatalog(String catalog) {
		tableCatalog = catalog;
	}
	
	public String getTableCatalog() { return tableCatalog; }
	
	public void setTableSchema(String schema) {
		tableSchema = schema;
	}
	
	public String getTableSchema() { return tableSchema; }
	
	public void setTableName(String table) {
		tableName = table;
	}
	
	public String getTableName() { return tableName; }
	
	public void setColumnName(String name) { 
		columnName = name;
	}
	
	public String getColumnName() { return columnName; }
	
	public String getSQLColumnName() {
		char delimitChar = '"';
		// Both the table and its database must be present before the database's own delimiter
		// replaces the default double quote.
		if (parentTable != null && parentTable.parentDatabase != null)
			delimitChar = parentTable.parentDatabase.getDelimitChar();
		return StringFunc.delimitName(columnName, delimitChar);
	}
	
	/**Return a delimited column name in proper Unity format*/
	public String getUnitySQLColumnName() {
		char delimitChar = '"';
		// Always uses a double quote, whatever delimiter the parent database defines.
		return StringFunc.delimitName(columnName, delimitChar);
	}

	public String getUnityFullSQLColumnName() {
		// Requires a parent table; the result is the parent's Unity full table name, a dot, and
		// the double-quoted column name.
		return parentTable.getUnityFullSQLTableName() + '.' +
		       getUnitySQLColumnName();
	}
	
	public String getFullSQLColumnName() {
		// With a parent, the result is the parent's full SQL table name, a dot and the delimited
		// column name; without one, only the delimited column name is returned.
		if (parentTable != null)
			return parentTable.getFullSQLTableName() + '.' + 
			       getSQLColumnName();
		else 
			return getSQLColumnName();
	}
	
	public void setDataType(int d) { dataType = d; }
	
	public void setDataTypeName(String typeName) {
		dataTypeName = typeName;
	}
	
	public String getDataTypeName() { return dataTypeName; }
	
	public void setColumnSize(int size) {
		columnSize = size;
	}
	
	public int getColumnSize() { return columnSize; }

	public int getByteSize() {
	    // A zero column size is filled in from the type: INTEGER and FLOAT give 4, and DOUBLE,
	    // BIGINT, TIMESTAMP, TIME and DATE give 8. VARCHAR returns the larger of the size and the
	    // octet length, which here is just the octet length, and it returns before the 1000 cap
	    // below, so an octet length of 5000 yields 5000. Other types fall through with 0.
	    if (columnSize == 0) {
		if ((dataType == Types.INTEGER) || 
		    (dataType == Types.FLOAT))
		    return 4;
		else if (((dataType == Types.DOUBLE) || 
		    (dataType == Types.BIGINT) ||
		    (dataType == Types.TIMESTAMP) ||
		    (dataType == Types.TIME) ||
		    (dataType == Types.DATE)))
		    return 8;
		else if (dataType == Types.VARCHAR)
		    return (columnSize > characterOctetLength ? columnSize : characterOctetLength);
	    }
	    // Recorded sizes are capped, so a column size of 4000 reports 1000 and a size of 255
	    // reports 255.
	    if (columnSize > 1000)
		return 1000;
	    else
		return columnSize;
	}

	public void setDecimalDigits(int digits) {
		decimalDigits = digits;
	}

	public int getDecimalDigits() { return decimalDigits; }

	public void setNumberPrecisionRadix(int precision) {
		numberPrecisionRadix = precision;
	}

	public int getNumberPrecisionRadix() { return numberPrecisionRadix; }
	
	public void setNullable(int n) {
		nullable = n;
	}
	
	public int getNullable() { return nullable; }
	
	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}
	
	public String getRemarks() { return remarks; }
	
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
	
	public String getDefaultValue() { return defaultValue; }
	
	public void setCharacterOctetLength(int octetLength) {
		characterOctetLength = octetLength;
	}
	
	public int getCharacterOctetLength() { return characterOctetLength; }
	
	public void setOrdinalPosition(int position) {
		ordinalPosition = position;
	}
	
	public int getOrdinalPosition() { return ordinalPosition; }
	
	public void setIsNullable(String isNull) {
		isNullable = isNull;
	}
	
	public String getIsNullable() { return isNullable; }

	public int getNumDistinctValues() { return numDistinctValues; }
	
	public void setNumDistinctValues(int numDistinctValues) {
		this.numDistinctValues = numDistinctValues;
	}
	
	public String toString() {
		StringBuilder buf = new StringBuilder(2000);
		buf.append("           Field Name: " + columnName + "\n");
		buf.append("            Table Catalog: " + tableCatalog + "\n");
		buf.append("            Table Schema: " + tableSchema + "\n");
		buf.append("            Table Name: " + tableName + "\n");
		buf.append("            Data Type: " + dataType + "\n");
		buf.append("            Data Type: " + dataTypeName + "\n");
		buf.append("            size: " + columnSize + "\n");
		buf.append("            Field Size: " + columnSize + "\n");
		buf.append("            Decimal Digits: " + decimalDigits + "\n");
		buf.append("            Radix Precision: " + numberPrecisionRadix + "\n");
		buf.append("            Nullable: " + nullable + "\n");
		buf.append("            Remarks: " + remarks + "\n");
		buf.append("            Default Value: " + defaultValue + "\n");
		buf.append("            Character Length: " + characterOctetLength + "\n");
		buf.append("            Ordinal Position: " + ordinalPosition + "\n");
		buf.append("            Is Nullable: " + isNullable + "\n");
		buf.append("            # distinct values: "+numDistinctValues+"\n");
		return buf.toString();
	}

	public String toShortString() {
		StringBuilder buf = new StringBuilder(2000);
		buf.append(columnName);
		buf.append(" ");
		buf.append(dataTypeName);
		return buf.toString();
	}
	
	public String toXML() {
		StringBuffer buf = new StringBuffer(2000);
		// Writes string values through CommonMethods.exportString and numbers as they are;
		// catalog, schema, table name and the nullable code are not written.
		buf.append("        <fieldName>"+CommonMethods.exportString(columnName)+"</fieldName>\n");
		buf.append("        <dataType>"+dataType+"</dataType>\n");
		buf.append("        <dataTypeName>"+CommonMethods.exportString(dataTypeName)+"</dataTypeName>\n");
		buf.append("        <fieldSize>"+columnSize+"</fieldSize>\n");
		buf.append("        <decimalDigits>"+decimalDigits+"</decimalDigits>\n");
		buf.append("        <numberRadixPrecision>"+numberPrecisionRadix+
		    "</numberRadixPrecision>\n");
		buf.append("        <remarks>"+CommonMethods.exportString(remarks)+"</remarks>\n");
		buf.append("        <defaultValue>"+CommonMethods.exportString(defaultValue)+
			"</defaultValue>\n");
		buf.append("        <characterOctetLength>"+characterOctetLength+
			"</characterOctetLength>\n");
		buf.append("        <ordinalPosition>"+ordinalPosition+"</ordinalPosition>\n");
		buf.append("        <isNullable>"+CommonMethods.exportString(isNullable)+"</isNullable>\n");
		// No newline follows this element, so callers must add their own separator after the
		// returned text.
		buf.append("        <numDistinctValues>"+numDistinctValues+"</numDistinctValues>");
		// The properties element is added, on a new line, only for a non-null and non-empty map.
		if (properties != null && properties.size() > 0) {
			buf.append("\n        <properties>"+StringFunc.encodeProperties(properties)+"</properties>");
		}
		return buf.toString();
	}

	public String toXMLKey() {
		// Writes only the fieldName element; SourceKey.toXML uses it to list the fields of a key.
		return "<fieldName>"+CommonMethods.exportString(columnName)+"</fieldName>";
	}

	/**@return datatype without any transformaton */
	public int getDataType() { return dataType;}

	public int getJavaDataType() { 
	    int type =  dataType;
	    // unsigned integers need a BIGINT to hold their full range
	    if (type == Types.INTEGER) {
		    // The match ignores case and finds the word anywhere in the name, so an INTEGER named
		    // "int unsigned" maps to BIGINT. An INTEGER field needs a non-null dataTypeName here.
		    if (dataTypeName.toLowerCase().indexOf("unsigned") >= 0) {
			type =  Types.BIGINT;
		}
	    }
	    return type;
	}
	
	public boolean isBlob() {
		// BLOB, CLOB, LONGVARBINARY, LONGVARCHAR and OTHER count as large objects; every other
		// type code returns false.
		if ((dataType != Types.BLOB) && (dataType != Types.CLOB) &&
		    (dataType != Types.LONGVARBINARY) && 
		    (dataType != Types.LONGVARCHAR) &&
		    (dataType != Types.OTHER)) return false;
		else
			return true;
	}

	/**
	 * @return suggested display size for the field, *not* physical storage size 
	 */
	public int getColumnDisplaySize() {
	    int size;
	    // Number types get a fixed width of 8, whatever their recorded size.
	    if (Attribute.isNumberType(dataType))
		size = 8;
	    else {
		size = columnSize;
		// A zero size is replaced by getByteSize and the result is capped at 50. For example, a
		// VARCHAR with size 0 and octet length 120 gets 120 from getByteSize and displays as 50.
		if (size == 0)
		    size = getByteSize();
		if (size > 50)
		    size = 50;
	    }
	    return size;
	}

	public static final Comparator<SourceField> SourceFieldNameComparator = new Comparator<SourceField>() {
	    public int compare(SourceField fld1, SourceField fld2) {
		// Orders fields by column name with String.compareTo, which is case-sensitive, so
		// uppercase names sort before lowercase ones.
		return (fld1.getColumnName().compareTo(fld2.getColumnName()));
	    }
	};

	public static final Comparator<SourceField> SourceFieldPositionComparator = new Comparator<SourceField>() {
	    public int compare(SourceField fld1, SourceField fld2) {
		    // Orders fields by ascending ordinal position; the sign of the difference decides the
		    // order, so positions 3 and 1 give 2 and place the field at position 1 first.
		    return (fld1.getOrdinalPosition() - fld2.getOrdinalPosition());
	    }
	};

	/**
	 * get a property
	 */
	public Object getProperty(String key) {
		return properties.get(key);
	}

	public void setProperty(String key, Object value) {
		// Because the map is a LinkedHashMap, a new key is added at the end and a key already
		// present keeps its place with the new value, so toXML encodes properties in the order
		// they were first added.
		properties.put(key,value);
	}

	public void setProperties(LinkedHashMap<String,Object> properties) {
		// Replaces the map reference itself rather than merging entries, so later setProperty
		// calls write into the map passed here.
		this.properties = properties;
	}

	// assigns length to fields based on type only.  If type is string, user must supply max length
    public static void setSizeByType(SourceField f, int maxStringSize)
    {
	int type = f.getDataType();
	// Each branch sets column size, octet length and radix to the same figure and decimal digits
	// to 0. Only BIGINT, DATE, TIMESTAMP, INTEGER and DOUBLE have fixed values, and DOUBLE is the
	// one branch whose radix differs from its size.
	switch (type)
	{
	    case Types.BIGINT:
		f.setColumnSize(20);
		f.setCharacterOctetLength(20);
		f.setNumberPrecisionRadix(20);
		f.setDecimalDigits(0);
		break;

	    case Types.DATE:
		f.setColumnSize(20);
		f.setCharacterOctetLength(20);
		f.setNumberPrecisionRadix(20);
		f.setDecimalDigits(0);
		break;

	    case Types.TIMESTAMP:
		f.setColumnSize(25);
		f.setCharacterOctetLength(25);
		f.setNumberPrecisionRadix(25);
		f.setDecimalDigits(0);
		break;
		
	    case Types.INTEGER:
		f.setColumnSize(10);
		f.setCharacterOctetLength(10);
		f.setNumberPrecisionRadix(10);
		f.setDecimalDigits(0);
		break;
		
	    case Types.DOUBLE:
		f.setColumnSize(20);
		f.setCharacterOctetLength(20);
		f.setNumberPrecisionRadix(21);
		f.setDecimalDigits(0);
		break;
		
	    default:
		// Any other type takes the caller's string limit for all three sizes; for example, a
		// VARCHAR with maxStringSize 255 gets size, octet length and radix of 255.
		f.setColumnSize(maxStringSize);
		f.setCharacterOctetLength(maxStringSize);
		f.setNumberPrecisionRadix(maxStringSize);
		f.setDecimalDigits(0);
		break;
	}
    }
}
