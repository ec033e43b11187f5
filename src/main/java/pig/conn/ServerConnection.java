package pig.conn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

import pig.jdbc.PigConnection;
import pig.jdbc.PigResultSet;
import pig.jdbc.PigStatement;
import pig.query.PigBuilder;
import pig.query.PigQuery;

import unity.annotation.GlobalSchema;
import unity.annotation.SourceDatabase;
import unity.annotation.SourceField;
import unity.engine.IServerConnection;
import unity.engine.Relation;
import unity.engine.TableData;
import unity.engine.Tuple;
import unity.jdbc.LocalResultSet;
import unity.jdbc.UnityConnection;
import unity.jdbc.UnityStatement;
import unity.parser.GlobalParser;
import unity.query.GlobalCommand;
import unity.query.GlobalQuery;
import unity.query.LQTree;
import unity.util.Convert;

/**
 * Pig server connector
 */
public class ServerConnection implements IServerConnection {
    
    /**
     * Flag for result set completition
     */
    private boolean resultSetComplete;

    /**
     * User name for connection
     */
    private String userName;

    /**
     * Configuration properties
     */
    private Properties properties;
    
    /**
     * Pig query
     */
    private PigQuery pigQuery;
    
    /**
     * Output relation
     */
    private Relation relation;

    /**
     * Unity connection
     */
    private UnityConnection uconn = null;

    /**
     * Source database metadata
     */
    private SourceDatabase database;

    /**
     * Global schema to use for queries
     */
    private GlobalSchema schema;

    /**
     * Validation mode for metadata
     */
    private String validation;

    /**
     * Location of schema file
     */
    private String schemaLocation;

    /**
     * HDFS file system
     */
    private FileSystem fileSystem;

    /**************
     *  Implements the data reading
     *  ************/
    private boolean dataComplete;
    /**
     * Read cursor over the query's output files. It is shared by the whole connection, so a new
     * executeQuery discards any unread rows of the previous one.
     */
    private FSDataInputStream is;
    private BufferedReader br;
    private FileStatus[] files;
    private int fileLoc;

    /**
     * Initializes underlying connection
     * @param info configuration properties
     */
    public void connect(Properties info) throws SQLException {
        // Any failure, including a schema build or load error, is rethrown as SQLException.
        try {
            this.properties = info;
            schema = new GlobalSchema();
            // If this is true, rebuild the schema
            Object rebuild = properties.get("rebuildschema");
            // Location of the schema file
            this.schemaLocation = (String)properties.get("schema");

            // Rebuild schema now if set
            if(rebuild!=null && rebuild.toString().equalsIgnoreCase("true")) {
                buildSchema();
                saveSchema(schemaLocation);
            }

            Object val = properties.get("validation");
            this.validation = (String)val;

            // Only "strict" and "flex" are recognized, case-insensitively. With no validation
            // value or any other value, no schema file is loaded.
            if(val!=null) {
                // Strict loads the schema and rebuilds it if it could not be loaded
                if(val.toString().equalsIgnoreCase("strict")) {
                    boolean loaded = loadSchema(schemaLocation);
                    if(!loaded) {
                        this.buildSchema();
                        saveSchema(schemaLocation);
                    }
                }
                // Flex only loads the schema if present
                else if(val.toString().equalsIgnoreCase("flex")) { 
                    loadSchema(schemaLocation);
                }
            }
        } catch(Exception e) {
            throw new SQLException(e);
        }
    }
    
    /**
     * Saving the schema is not supported; does nothing.
     */
    public void saveSchema(String location) throws SQLException {
    }

    /**
     * Returns false when the file yields no database, which makes strict mode build the schema
     * instead.
     */
    public boolean loadSchema(String location) {
        database = schema.loadDatabaseIntoSchema(location);
        return database!=null;
    }

    public ResultSet getMoreResults(int resultSetType, Statement stmt)
            throws SQLException {
        // This queries, so for no resultset, return null
        return null;
    }
    
    /**
     * Handles query not able to execute in Apache Pig 
     * 
     * @param sql query statement
     * @param gs The GlobalSchema
     * @return result set
     * @throws SQLException
     */
    private ResultSet processPigWithUnity(String sql, GlobalSchema gs) throws SQLException {
        System.out.println("Processing query in PelveLin not handled by Apache Pig.");
        
        // The Unity connection is created once and reused. The connection's own schema is used
        // only on this first call and only when gs is null.
        if(uconn == null) {
            try {
                // Loading the class registers the Unity driver with DriverManager before
                // getConnection is called.
                Class.forName("unity.jdbc.UnityDriver");
            } catch (ClassNotFoundException e) {
                throw new SQLException(e);
            }
            
            Properties info = new Properties();
            uconn = (UnityConnection) DriverManager.getConnection("jdbc:unity://virtual",info);
            // The engine reaches this source through a connection that does not fall back again,
            // so a part that Pig cannot run gives an error instead of an endless loop.
            Properties p = new Properties();
            p.putAll(properties);
            p.setProperty("fallback", "false");
            uconn.setConnection(database.getDatabaseName(), new PigConnection(null, null, 0, null, p));
    
            if(gs==null) {
                gs = uconn.getGlobalSchema();
            }
        }    
        uconn.setGlobalSchema(gs);
        
        UnityStatement stmt = (UnityStatement) uconn.createStatement();
        GlobalQuery gq = stmt.parseQuery(sql, true);
                        
        return stmt.executeQuery(gq);
    }

    /**
     * Executes a Pig query
     * @param sql query statement
     * @param stmt statement
     * @return result set
     */
    public ResultSet executeQuery(String sql, int resultSetType, PigStatement stmt)
            throws SQLException {
        try {
            
            // The test query SELECT 1 gets a one-row, one-column result holding 1 without parsing.
            if (sql.trim().equalsIgnoreCase("SELECT 1")) {
                ArrayList<ArrayList<Object>> data = new ArrayList<ArrayList<Object>>();

                ArrayList<Object> row = new ArrayList<Object>(1);
                row.add(1);

                data.add(row);

                ArrayList<SourceField> metadata = new ArrayList<SourceField>(1);
                metadata.add(new SourceField(null, null, null, "Field1", java.sql.Types.INTEGER, "INT", 4, 0, 0,
                    0, "", null, 0, 1, "YES"));

                return new LocalResultSet(data, new String[] {"Field1"}, metadata);
            }
            System.out.println("QUERY: " + sql);
            // The terminator is added before parsing, and the same terminated text is passed on to
            // the Unity fallback.
            sql += ';';
            // The GlobalParser object
            GlobalParser kingParser = new GlobalParser(false, true);
            
            // Parse it
            GlobalQuery gq = kingParser.parse(sql, schema);
            System.out.println("Logical query tree: \n");
            LQTree lqtree = gq.getLogicalQueryTree();
            lqtree.print();

            /**
             * Build the query
             */
            PigBuilder pb = new PigBuilder(lqtree.getRoot());
            
            // Reset so that a failed build leaves no earlier query for close or getOutputPath to
            // act on.
            pigQuery = null;
            try {
                pigQuery = pb.buildQuery();
            } catch (Exception e) {
                System.out.println(e);
                if ("false".equals(properties.get("fallback")))
                    throw e;
                // not supported by APACHE PIG 
                // attempt to run it through Unity 
                return processPigWithUnity(sql,schema);
            }
            
            stmt.setQuery(pigQuery);
            
            /**
             * Execute query
             */
            System.out.println(pigQuery.toString());
            System.out.println("Executing query...");
            pigQuery.execute();
            
            // set up output

            fileLoc = 0;
            dataComplete = false;

            try {
                fileSystem = FileSystem.get(new Configuration());
                files = fileSystem.listStatus(new Path(pigQuery.getOutputPath()));
                getNextFile();
            } catch (IOException e) {
                throw new SQLException(e);
            }
            
            // output relation of the query plan
            relation = lqtree.getRoot().getOutputRelation();

            // create a TableData over the output and return a PigResultSet
            TableData rows = new TableData(this, (resultSetType != ResultSet.TYPE_FORWARD_ONLY),0);
            rows.setRelation(relation);

            return new PigResultSet(rows, relation, resultSetType, stmt);
        } catch (Exception e) {
             e.printStackTrace();
            throw (e instanceof SQLException) ? (SQLException) e : new SQLException(e);
        }
    }

    /**
     * Returns false once the result is flagged complete. Otherwise it reads the next line from the
     * output files.
     */
    public boolean next(long stmtId, Tuple t) throws SQLException {
        if (resultSetComplete)
            return false;

        try {
            return readRow(t);
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    public boolean get(long stmtId, int index, Tuple t)
            throws SQLException {
        return false;
    }

    public int getLast(long stmtId) throws SQLException {
        return 0;
    }

    public void setFetchSize(int fetchSize, int resultSetType) {
        
    }

    public void close() throws SQLException {
        try {
            if (br != null)
                br.close();
            if (pigQuery != null)
                pigQuery.close();
        } catch (Exception e) { throw new SQLException(e); }
    }

    public void closeStatement(long stmtId) throws SQLException {
        // PigServer does not support
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Builds the schema when nothing has been loaded or built yet.
     */
    public SourceDatabase getDatabase() {
        if(database==null)
            buildSchema();
        return this.database;
    }

    public GlobalCommand getCommand(long stmtId) throws SQLException {
        return null;
    }

    public GlobalSchema getSchema() {
        if(database==null)
            buildSchema();
        return this.schema;
    }
    
    public void buildSchema()
    {
        System.out.println("Building schema");
        this.database = buildSourceDatabase();
        schema.addDatabase(database);
        // In flex mode a save is attempted after building, and any save error is ignored.
        if(this.validation != null && validation.equalsIgnoreCase("flex")) {
            try {
                saveSchema(this.schemaLocation);
            } catch(Exception e) {}
        }
    }

    public SourceDatabase buildSourceDatabase() {
        return null;
    }
    
    /**
     * Opens the next plain output file and skips directories and any path containing "_SUCCESS".
     * fileLoc moves past every entry it examines, so skipped entries are never revisited.
     * dataComplete is set when no file is left.
     */
    private void getNextFile() throws IOException {
        if (br != null)
            br.close();
        is = null;

        while (files != null && fileLoc < files.length) {
            FileStatus file = files[fileLoc++];

            if (!file.isDir() && !file.getPath().toString().contains("_SUCCESS")) {
                is = fileSystem.open(file.getPath());
                br = new BufferedReader(new InputStreamReader(is));
                break;
            }
        }

        if (is == null)
            dataComplete = true;
    }

    private boolean readRow(Tuple t) throws Exception {
        String s;

        // At the end of a file, reading moves on to the next file. The loop ends when a line is
        // read or no files remain.
        while (!dataComplete) {
            s = br.readLine();

            if (s == null) {
                getNextFile();
                dataComplete = (is == null);
                continue;
            }

            // '|' and tab both act as separators; an empty or missing field is null.
            String[] vals = s.split("[|\t]", -1);
            Object[] data = new Object[relation.getNumAttributes()];
            
            for (int i = 0; i < relation.getNumAttributes(); i++) {
                // Date, time and timestamp text must match these patterns, for example
                // "2020-01-31", "13:05:00" and "2020-01-31 13:05:00".
                if (i < vals.length && !vals[i].isEmpty())
                    data[i] = Convert.convertStringToObject(vals[i], relation.getAttributeType(i), "yyyy-MM-dd", "HH:mm:ss", "yyyy-MM-dd HH:mm:ss");
            }

            t.setValues(data);
            
            return true;
        }

        return false;
    }
    
    /**
     * Returns an empty string when no query has been built.
     */
    public String getOutputPath()
    {
        if(pigQuery!=null)
            return pigQuery.getOutputPath();
        return "";
    }
}
