/*
 * Fetches a ServiceNow table's WSDL, takes the schema element named getRecordsResult and makes
 * each schema element under it a field, typed from its XML schema type. The given keys are then
 * rebound to the new table and its fields, and the table is stored under its id hash key in a map
 * that several threads fill. Any exception, such as a WSDL with no getRecordsResult element,
 * leaves the table out of the map.
 */
package snow.conn;

import java.io.InputStream;
import java.net.URL;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import unity.annotation.AnnotatedSourceField;
import unity.annotation.AnnotatedSourceTable;
import unity.annotation.SourceDatabase;
import unity.annotation.SourceField;
import unity.annotation.SourceForeignKey;
import unity.annotation.SourceKey;
import unity.annotation.SourceTable;
import unity.engine.Attribute;
import unity.jdbc.UnityDriver;
import unity.util.StringFunc;

/**
 * Builds one ServiceNow table from the getRecordsResult columns of its WSDL and puts it in the
 * shared table map. The key fields are replaced by the table's fields of the same name. A table
 * whose WSDL cannot be read is left out.
 */
public class RequestThread implements Runnable {

	/**
	 * XML Schema namespace URI; matching on it finds xsd:element whatever prefix the WSDL uses.
	 */
	private static final String XSD = "http://www.w3.org/2001/XMLSchema";

	private SourceDatabase db;
	private String tableName;
	private String wsdlUrl;
	private LinkedHashMap<String, SourceTable> tables;
	private SourceKey pkey;
	private ArrayList<SourceForeignKey> fkeys;

	public RequestThread(SourceDatabase db, String tableName, String wsdlUrl, LinkedHashMap<String, SourceTable> tables, SourceKey pkey,
			ArrayList<SourceForeignKey> fkeys) {
		this.db = db;
		this.tableName = tableName;
		this.wsdlUrl = wsdlUrl;
		this.tables = tables;
		this.pkey = pkey;
		this.fkeys = fkeys;
	}

	public void run() {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// getElementsByTagNameNS needs this: without it, nodes carry no namespace URI and the
			// lookups find nothing.
			dbf.setNamespaceAware(true);
			Element result = null;
			InputStream in = new URL(wsdlUrl).openStream();
			try {
				NodeList els = dbf.newDocumentBuilder().parse(in).getElementsByTagNameNS(XSD, "element");
				// Only the first getRecordsResult element is used.
				for (int i = 0; i < els.getLength() && result == null; i++) {
					if (((Element) els.item(i)).getAttribute("name").equals("getRecordsResult")) {
						result = (Element) els.item(i);
					}
				}
			} finally {
				in.close();
			}
			// Searches all depths, so nested elements also become columns, numbered from 1 in
			// document order.
			NodeList cols = result.getElementsByTagNameNS(XSD, "element");
			HashMap<String, SourceField> fields = new HashMap<String, SourceField>();
			for (int i = 0; i < cols.getLength(); i++) {
				Element c = (Element) cols.item(i);
				SourceField f = new AnnotatedSourceField();
				f.setColumnName(c.getAttribute("name"));
				f.setTableName(tableName);
				f.setDataType(type(c.getAttribute("type")));
				f.setDataTypeName(Attribute.getTypeName(f.getDataType()));
				f.setOrdinalPosition(i + 1);
				SourceField.setSizeByType(f, 10000000);
				fields.put(StringFunc.idHashKey(new String[]{f.getColumnName()}), f);
			}
			AnnotatedSourceTable t = new AnnotatedSourceTable(null, null, tableName, null, fields, pkey);
			// A copy, so adding the primary key leaves fkeys as it is given to setForeignKeys.
			ArrayList<SourceKey> keys = new ArrayList<SourceKey>(fkeys);
			if (pkey != null) {
				keys.add(pkey);
			}
			for (SourceKey k : keys) {
				ArrayList<SourceField> kf = k.getFields();
				for (int i = 0; i < kf.size(); i++) {
					// Rebinds each key column to the table's field with the same id hash key; a
					// column with no match keeps its old field.
					SourceField f = fields.get(StringFunc.idHashKey(new String[]{kf.get(i).getColumnName()}));
					if (f != null) {
						kf.set(i, f);
					}
				}
				k.setTable(t);
			}
			t.setForeignKeys(fkeys);
			t.setParentDatabase(db);
			// Threads share this map, so puts are locked on it; entries appear in the order the
			// threads finish.
			synchronized (tables) {
				tables.put(StringFunc.idHashKey(new String[]{tableName}), t);
			}
		} catch (Exception e) {
			if (UnityDriver.DEBUG)
				System.out.println("Unable to read the WSDL of " + tableName + ": " + e);
		}
	}

	/**
	 * The SQL type of an XML schema type such as xsd:integer.
	 */
	private static int type(String xsdType) {
		// Strips any prefix, so xsd:dateTime gives TIMESTAMP; without a colon indexOf is -1 and
		// the whole name is matched, case sensitively, with unlisted names giving VARCHAR.
		switch (xsdType.substring(xsdType.indexOf(':') + 1)) {
		case "boolean":
			return Types.BOOLEAN;
		case "integer":
		case "int":
			return Types.INTEGER;
		case "long":
			return Types.BIGINT;
		case "decimal":
			return Types.DECIMAL;
		case "float":
		case "double":
			return Types.DOUBLE;
		case "dateTime":
			return Types.TIMESTAMP;
		case "date":
			return Types.DATE;
		case "time":
			return Types.TIME;
		default:
			return Types.VARCHAR;
		}
	}
}
