/*
 * Builds an AnnotatedSourceDatabase, and matching registrations in a GlobalSchema, from a SAX
 * stream of an XML schema description. startElement records which container is open (database
 * header, table, field, primary or foreign key, join, view or mapping) and creates the object for
 * it. characters gathers the element's text, and endElement applies that text to the open object
 * according to the current element's name. Objects link up as their tags close: a table joins the
 * database and the schema when its tableName arrives, and later fields register through the
 * identifier set that step returned. Tag order therefore matters: tableName and schemaName must
 * precede a table's fields, and op must end a mapping.
 */
package unity.annotation;

import java.util.HashSet;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import unity.jdbc.UnityDriver;
import unity.util.StringFunc;

/**
 * SAXHandler is responsible for processing GS configuration files
 * into annotated source database objects.
 */

public class SAXHandler extends DefaultHandler{
	/**
	 * getDatabase returns this once parsing is done; every table and view is parented to it.
	 */
	private AnnotatedSourceDatabase db = new AnnotatedSourceDatabase();
	/**
	 * Name of the most recently opened element; endElement clears it so that the closing tag of an
	 * enclosing element does not apply the same text again.
	 */
	private String lastElement;
	/**
	 * elementType is the kind of container opened last (0 header, 1 table, 2 field, 3 primary key,
	 * 4 foreign key, 5 join, 6 view, 7 mapping) and picks the branch endElement takes. parentType
	 * survives nested field tags and tells a fieldName whether its field belongs to a table, a
	 * view or a primary key.
	 */
	private int elementType, parentType;
	private AnnotatedSourceTable ast;
	private AnnotatedSourceField asf;
	private AnnotatedSourceKey key;
	private AnnotatedSourceForeignKey fkey;
	private AnnotatedSourceJoin join;
	private SourceView view;   //views is different from table
	/**
	 * Set from the last tableName of a table or view and copied into each new field.
	 */
	private String tableName;  //globalized name
	private MappingRule mapping;
	private GlobalSchema schema;
	/**
	 * Holds the text of the current element, starting at 1000 chars and grown by characters as
	 * needed; bufferLength counts the valid chars and is reset at each start tag.
	 */
	private char[] buffer;
	private int bufferLength;
	/**
	 * Identifier set returned when a table or view was registered with the schema; the fieldName
	 * tags that follow add their identifiers to it.
	 */
	private HashSet<String> ids;

	public SAXHandler(GlobalSchema gs) {
		schema = gs;
		buffer = new char[1000];
		bufferLength = 0;
	}

	/**
	 * Meaningful only after the parser has finished the whole document.
	 */
	public AnnotatedSourceDatabase getDatabase() {return db;}

	/**
	 * Only the container names listed below change elementType. Any other tag just records its
	 * name and clears the buffer, so its text is later dispatched under the enclosing container's
	 * type.
	 */
	public void startElement (String uri, String localName, String qName, Attributes attributes) throws SAXException {
		bufferLength = 0;
		lastElement = qName;
		if(lastElement.equalsIgnoreCase("xspec")) {
			elementType = 0;
		} else if(lastElement.equalsIgnoreCase("table")) {
			elementType = 1;
			parentType = 1;
			ast = new AnnotatedSourceTable( );
		} else if(lastElement.equalsIgnoreCase("field")) {
			// A field takes the current table name, and takes its schema and parent from ast,
			// whichever table was opened last, so it must come after that table's tableName and
			// schemaName.
			elementType = 2;
			asf = new AnnotatedSourceField();
			asf.setTableName(tableName);
			asf.setTableSchema(ast.getSchemaName());
			asf.setParentTable(ast);
		} else if(lastElement.equalsIgnoreCase("primarykey")) {
			// Setting parentType to 3 makes nested field tags join the key rather than the table;
			// the key is attached to the table right away.
			elementType = 3;
			parentType = 3;
			key = new AnnotatedSourceKey(ast);
			key.setTable(ast);
			ast.setPrimaryKey(key);
		} else if(lastElement.equalsIgnoreCase("foreignkey")) {
			elementType = 4;
			// Foreign keys and joins attach to the table opened last.
			fkey = new AnnotatedSourceForeignKey(ast);
			fkey.setTable(ast);
			ast.addForeignKey(fkey);
		} else if(lastElement.equalsIgnoreCase("join")) {
			elementType = 5;
			join = new AnnotatedSourceJoin();
			ast.addJoin(join);
		} else if(lastElement.equalsIgnoreCase("view")) {
			elementType = 6;
			parentType = 6;
			view = new SourceView();
			view.setParentDatabase(db);
		} else if(lastElement.equalsIgnoreCase("mapping")) {
			elementType = 7;
			// A mapping sets parentType back to 1, the table value.
			parentType = 1;
			mapping = new MappingRule();
		}

	}

	//TODO: is it better to do it with hard coded ids or enums
	public void endElement (String uri, String localName, String qName) throws SAXException {
		// A null lastElement means an inner element's end tag already used the text, as with
		// </table> straight after </tableName>; an empty buffer is ignored too.
		if (lastElement == null || bufferLength == 0)
			return;
		// The buffer can also hold whitespace collected between tags since the last start tag, and
		// trim removes it.
		String text = new String(buffer, 0, bufferLength);		
		text = text.trim();
		if (text.equals(""))
			return;
		// The text passes through CommonMethods.extractXMLParserSafe before any setter sees it.
		text = CommonMethods.extractXMLParserSafe(text);
		if(elementType == 0) {
			if(lastElement.equalsIgnoreCase("semanticDatabaseName")) {
				db.setSemanticDatabaseName(text);
			} else if(lastElement.equalsIgnoreCase("databaseName")) {
				db.setDatabaseName(text);
			} else if(lastElement.equalsIgnoreCase("databaseSystemName")) {
				db.setSystemDatabaseName(text);
			} else if(lastElement.equalsIgnoreCase("databaseSchemaName")) {
				db.setSchema(text);
			} else if(lastElement.equalsIgnoreCase("databaseId")) {
				db.setDatabaseId( getInt(text));
			} else if(lastElement.equalsIgnoreCase("databaseProductName")) {
				db.setDatabaseProductName(text);
			} else if(lastElement.equalsIgnoreCase("databaseProductVersion")) {
				db.setDatabaseProductVersion(text);
			} else if(lastElement.equalsIgnoreCase("urlJDBC")) {
				db.setURL(text);
			} else if(lastElement.equalsIgnoreCase("driverName")) {
				db.setDriverName(text);
			} else if(lastElement.equalsIgnoreCase("driverClass")) {
				db.setJavaDriverClassName(text);
			} else if(lastElement.equalsIgnoreCase("userid")) {
				db.setUserId(text);
			} else if(lastElement.equalsIgnoreCase("password")) {
				db.setPassword(text);
			} else if(lastElement.equalsIgnoreCase("delimitId")) {
				// Only the first character of delimitId is kept.
				db.setDelimitChar(text.charAt(0));
			} else if(lastElement.equalsIgnoreCase("tablesIncluded")) {
				db.setTableInclude(text);
			} else if(lastElement.equalsIgnoreCase("tablesExcluded")) {
				db.setTableExclude(text);
			} else if(lastElement.equalsIgnoreCase("catalogsIncluded")) {
				db.setCatalogInclude(text);
			} else if (lastElement.equalsIgnoreCase("properties")) {
				db.setProperties(StringFunc.decodeProperties(text));
			}
		} else if(elementType == 1) { //table tags
			if(lastElement.equalsIgnoreCase("semanticTableName")) {
				ast.setSemanticTableName(text);
			} else if(lastElement.equalsIgnoreCase("tableName")) {				
				ast.setTableName(text);
				// The table is registered as soon as tableName closes, so later table tags change
				// a table that the database and schema already hold; the returned ids serve the
				// fields that follow.
				tableName = ast.getUnitySQLTableName();
				ast.setParentDatabase(db);
				db.addTable(ast);
				ids = schema.addTableIdentifier(ast);
			} else if(lastElement.equalsIgnoreCase("schemaName")) {
				ast.setSchemaName(text);
			} else if(lastElement.equalsIgnoreCase("catalogName")) {
				ast.setCatalogName(text);
			} else if(lastElement.equalsIgnoreCase("caseSensitive")) {
				// Only the exact lowercase text true yields true, so TRUE or yes give false.
				ast.setCaseSensitive(text.equals("true")?true:false);
			} else if(lastElement.equalsIgnoreCase("numTuples")) {
				ast.setNumTuples(getInt(text));
			} else if(lastElement.equalsIgnoreCase("properties")) {
				ast.setProperties(StringFunc.decodeProperties(text));
			}
		} else if(elementType == 2) { //field tags
			if(lastElement.equalsIgnoreCase("semanticFieldName")) {
				asf.setSemanticFieldName(text);
			} else if(lastElement.equalsIgnoreCase("fieldName")) {
				asf.setColumnName(text);
				// With parentType 1 or 6 the field is registered in the schema under the current
				// ids and added to the table or view. With 3 it is added to the primary key only,
				// and any other parent sets just the column name.
				if(parentType == 1 || parentType == 6) { //table/view
					schema.addFieldIdentifier(asf,ids);
					if (parentType == 1)
						ast.addField(asf);
					else
						view.addField(asf);
				} else if (parentType == 3) { //pk
					key.addField(asf);
				}
			} else if(lastElement.equalsIgnoreCase("dataType")) {
				asf.setDataType(getInt(text));
			} else if(lastElement.equalsIgnoreCase("dataTypeName")) {
				asf.setDataTypeName(text);
			} else if(lastElement.equalsIgnoreCase("fieldSize")) {
				asf.setColumnSize(getInt(text));
			} else if (lastElement.equalsIgnoreCase("decimalDigits")) {
				asf.setDecimalDigits(getInt(text));
			} else if (lastElement.equalsIgnoreCase("numberRadixPrecision")) {
				asf.setNumberPrecisionRadix(getInt(text));
			} else if (lastElement.equalsIgnoreCase("remarks")) {
				asf.setRemarks(text);
			} else if (lastElement.equalsIgnoreCase("defaultValue")) {
				asf.setDefaultValue(text);
			} else if (lastElement.equalsIgnoreCase("characterOctetLength")) {
				asf.setCharacterOctetLength(getInt(text));
			} else if (lastElement.equalsIgnoreCase("ordinalPosition")) {
				asf.setOrdinalPosition(getInt(text));
			} else if (lastElement.equalsIgnoreCase("isNullable")) {
				asf.setIsNullable(text);
			} else if(lastElement.equalsIgnoreCase("numDistinctValues")) {
				asf.setNumDistinctValues(getInt(text));
			} else if(lastElement.equalsIgnoreCase("properties")) {
				asf.setProperties(StringFunc.decodeProperties(text));
			} 
		} else if(elementType == 3) { //pk tags
			if(lastElement.equalsIgnoreCase("keyName")) {
				key.setName(text);
			} else if(lastElement.equalsIgnoreCase("keyType")) {
				key.setKeyType(getInt(text));
			} else if(lastElement.equalsIgnoreCase("fields")) {
				parentType = 3;
			} else if(lastElement.equalsIgnoreCase("fieldName")) {
				// A fieldName read directly under a primary key names an existing table column by
				// its hashed name, and unknown names are skipped without error.
				SourceField sf = ast.getField(StringFunc.idHashKey(new String[]{text}));
				if (sf != null)
					key.addField(sf);
			}
		} else if(elementType == 4) { //fk tags
			if(lastElement.equalsIgnoreCase("keyName")) {
				fkey.setName(text);
			} else if(lastElement.equalsIgnoreCase("keyType")) {			
				fkey.setKeyType(getInt(text));
			} else if(lastElement.equalsIgnoreCase("toTableName")) {
				fkey.setToTableName(text);
			} else if(lastElement.equalsIgnoreCase("updateRule")) {
				fkey.setUpdateRule(getInt(text));
			} else if(lastElement.equalsIgnoreCase("deleteRule")) {
				fkey.setDeleteRule(getInt(text));
			} else if(lastElement.equalsIgnoreCase("deferrability")) {
				fkey.setDeferrability(getInt(text));
			} else if(lastElement.equalsIgnoreCase("fields")) {
				parentType = 4;
			} else if(lastElement.equalsIgnoreCase("fieldName")) {
				// Foreign key columns must already exist in the table; an unknown name stops the
				// parse with a SAXException built from localized messages.
				SourceField sf = ast.getField(StringFunc.idHashKey(new String[]{text}));
				if (sf == null)
					throw new SAXException(UnityDriver.i18n.getString("SAXHandler.fkError") 
							+ fkey.getName() + UnityDriver.i18n.getString(("SAXHandler.errorField")) + text);
				fkey.addField(sf);
			}
		} else if(elementType == 5) { //join tags
			if(lastElement.equalsIgnoreCase("joinName")) {
				join.setJoinName(text);
			} else if(lastElement.equalsIgnoreCase("fromKeyName")) {
				join.setFromKeyName(text);
			} else if(lastElement.equalsIgnoreCase("joinType")) {
				join.setType(getInt(text));
			} else if(lastElement.equalsIgnoreCase("toTableName")) {
				join.setToTableName(text);
			} else if(lastElement.equalsIgnoreCase("fromTableName")) {
				join.setFromTableName(text);
			} else if(lastElement.equalsIgnoreCase("toKeyName")) {

				join.setToKeyName(text);
			}
		} else if(elementType == 6) { //view tags
			if(lastElement.equalsIgnoreCase("semanticTableName")) {
				view.setSemanticTableName(text);
			} else if(lastElement.equalsIgnoreCase("tableName")) {				
				view.setTableName(text);
				tableName = view.getUnitySQLTableName();
				ids = schema.addTableIdentifier(view);
			} else if(lastElement.equalsIgnoreCase("schemaName")) {
				view.setSchemaName(text);
			} else if(lastElement.equalsIgnoreCase("catalogName")) {
				view.setCatalogName(text);
			} else if(lastElement.equalsIgnoreCase("numTuples")) {
				view.setNumTuples(getInt(text));
			} else if(lastElement.equalsIgnoreCase("query")) {
				view.setQuery(text);
			}
		} else if(elementType == 7) { //mapping
			if(lastElement.equalsIgnoreCase("tableName")) {
				mapping.setTableName(text);
			} else if(lastElement.equalsIgnoreCase("databaseName")) {
				mapping.setDatabaseName(text);
			} else if(lastElement.equalsIgnoreCase("op")) {
				// op must come last in a mapping because it triggers addMapping; valueOf needs the
				// exact constant name and throws IllegalArgumentException for anything else.
				mapping.setOp(MappingRule.Operation.valueOf(text));
				schema.addMapping(mapping);
			}
		}
		// Clearing the name turns endElement for enclosing tags into a no-op until another start
		// tag arrives.
		lastElement = null;
	}

	/**
	 * Parses leniently: null, empty or unparseable text gives 0, so "42" gives 42 but "4.2" gives
	 * 0, and a bad number never stops the parse.
	 */
	public int getInt(String text) {
		if (text == null || text.equals(""))
			return 0;
		try {
			return Integer.parseInt(text);
		} catch(Exception e) {
			return 0;
		}

	}

	/**
	 * SAX may deliver one element's text in several chunks, so each chunk is appended. When a
	 * chunk does not fit, the buffer grows to the needed size plus 100: 990 held chars and a
	 * 20-char chunk give a 1110-char buffer.
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (buffer.length < bufferLength+length) {
			char[] tmp = new char[bufferLength+length+100];
			System.arraycopy(buffer,0,tmp,0,bufferLength);
			buffer = tmp;
		}
		System.arraycopy(ch,start,buffer,bufferLength,length);
		bufferLength += length;
	}


}
