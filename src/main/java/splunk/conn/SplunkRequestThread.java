/*
 * Discovers the column layout of one Splunk-backed table on a background thread and registers that
 * table with a source database. run() samples events with a fixed search and reads the reply into
 * a Relation through the shared ServerConnection, using either the CSV path or the export path. It
 * then turns each returned attribute into a SourceField and appends earliest and latest columns
 * marked output=false, plus a search column for DynamicSearch. The table is added to the database
 * only when the sample returned real columns, and any exception just prints a warning.
 */
package splunk.conn;

import java.sql.Types;
import java.util.HashMap;

import splunk.query.SplunkQuery;

import unity.annotation.AnnotatedSourceField;
import unity.annotation.AnnotatedSourceTable;
import unity.annotation.SourceDatabase;
import unity.annotation.SourceField;
import unity.annotation.SourceTable;
import unity.engine.Attribute;
import unity.engine.Relation;
import unity.jdbc.UnityDriver;
import unity.util.StringFunc;

public class SplunkRequestThread extends Thread {
    /**
     * Column map given to the table shell before the sample query runs; run builds a separate
     * local map for the final schema.
     */
    private HashMap<String, SourceField> fields;
    private String tableName;
    private SourceDatabase database;
    private ServerConnection conn;
    /**
     * True selects getRecordsCSV and false selects getRecordsExport.
     */
    private boolean usecsv;

    public SplunkRequestThread(SourceDatabase database, String tableName, ServerConnection conn, boolean usecsv) {
        this.tableName = tableName;
        this.database = database;
        this.conn = conn;
        this.usecsv = usecsv;
    }

    public void run() {
        try {
            //create a temporary table schema
            if (UnityDriver.DEBUG)
                System.out.println("Extracting: " + tableName);
            // The shell exists before the query runs so it can be handed straight to the database
            // once its columns are known; every name except the table name is left null.
            SourceTable table = new AnnotatedSourceTable(null, null, tableName, null, fields, null);

            //set attributes on the table, including getting the table columns
            table.setSourceFields(this.fields);
            // The connection call below fills this with the sampled attributes, their types and
            // the rows.
            Relation relation = new Relation();

            //get attributes and results
            HashMap<String, String> parameters = new HashMap<String, String>();
            // This is a fixed sample: head 1000 and count 1000 cap the rows read, so the
            // discovered columns come only from those events.
            parameters.put("search", "search * | head 1000");
            parameters.put("count", "1000");
            // The query object carries the same parameters map to the connection call.
            SplunkQuery q = new SplunkQuery(tableName);
            q.setParameters(parameters);
            if (usecsv)
                conn.getRecordsCSV("", tableName, parameters, relation, null, q);
            else
                conn.getRecordsExport("", tableName, parameters, relation, null, q);
            //only create the table if it exists (returns results)
            if (!relation.getAttribute(0).getName().equals("No_Search_Results_Returned")) {

                // This runs only when the first attribute is not named No_Search_Results_Returned,
                // which marks an empty sample. i is declared outside the loop because the extra
                // columns below keep numbering from where the loop stops.
                int i;
                // Shadows the field of the same name, and this local map becomes the table's final
                // column set.
                HashMap<String, SourceField> fields = new HashMap<String, SourceField>();

                //get the attributes output into table fields on the schema
                for (i = 0; i < relation.getNumAttributes(); i++) {
                    Attribute attribute = relation.getAttribute(i);
                    SourceField field = new AnnotatedSourceField();

                    // Each name is delimited through StringFunc before it is used as both the
                    // column name and the map key.
                    String fieldName = StringFunc.delimitName(attribute.getName());

                    field.setColumnName(fieldName);
                    field.setDataType(relation.getAttributeType(i));
                    field.setDataTypeName(Attribute.getTypeName(field.getDataType()));
                    field.setTableName(tableName);
                    // Ordinal positions are 1-based: with three sampled attributes they are 1, 2
                    // and 3, and i ends at 3.
                    field.setOrdinalPosition(i + 1);
                    SourceField.setSizeByType(field, 10000000);

                    // Keys come from idHashKey, so any later lookup has to hash the name the same
                    // way.
                    fields.put(StringFunc.idHashKey(new String[]{fieldName}),field);
                }

                //append the dynamic search field for variable queries
                if (tableName.equalsIgnoreCase("DynamicSearch")) {
                    SourceField field = new AnnotatedSourceField();
                    String fieldName = "search";

                    field.setColumnName(fieldName);
                    field.setDataType(Types.VARCHAR);
                    field.setDataTypeName(Attribute.getTypeName(field.getDataType()));
                    field.setTableName(tableName);
                    i++;
                    field.setOrdinalPosition(i);
                    field.setProperty("output", "false");
                    SourceField.setSizeByType(field, 10000000);

                    fields.put(StringFunc.idHashKey(new String[]{fieldName}),field);
                }

                // earliest and latest are added as output=false VARCHAR columns unless the map
                // already holds that exact key. Continuing the example, a DynamicSearch table gets
                // earliest at 5 and latest at 6, and other tables get them at 4 and 5.
                if (!fields.containsKey("earliest")) {
                    SourceField field = new AnnotatedSourceField();
                    String fieldName = "earliest";

                    field.setColumnName(fieldName);
                    field.setDataType(Types.VARCHAR);
                    field.setDataTypeName(Attribute.getTypeName(field.getDataType()));
                    field.setTableName(tableName);
                    field.setProperty("output", "false");
                    i++;
                    field.setOrdinalPosition(i);                    
                    SourceField.setSizeByType(field, 10000000);

                    fields.put(StringFunc.idHashKey(new String[]{fieldName}),field);
                }

                if (!fields.containsKey("latest")) {
                    SourceField field = new AnnotatedSourceField();
                    String fieldName = "latest";

                    field.setColumnName(fieldName);
                    field.setDataType(Types.VARCHAR);
                    field.setDataTypeName(Attribute.getTypeName(field.getDataType()));
                    field.setTableName(tableName);
                    field.setProperty("output", "false");
                    i++;
                    field.setOrdinalPosition(i);
                    SourceField.setSizeByType(field, 10000000);

                    fields.put(StringFunc.idHashKey(new String[]{fieldName}),field);
                }

                // Replaces the shell's column map with the one built from the sample.
                table.setSourceFields(fields);




                //finish establishing the table
                table.setParentDatabase(database);
                // The parent is set first and then the table is registered, so this thread writes
                // directly into the database object passed to the constructor.
                database.addTable(table);
            }

            if (UnityDriver.DEBUG)
                System.out.println("Done extract: " + tableName);

        } catch (Exception e) {
            // Any exception from the connection call or from reading the relation lands here, and
            // in that case the table is never added to the database.
            System.out.println("WARNING. Unable to retrieve schema information for " + tableName + " Exception: " + e);
        }

    }

}
