/*
 * Serves the MongoDB connector. connect opens the client and calls buildSchema, which samples each
 * collection and publishes a GlobalSchema holding a single database. executeQuery parses SQL
 * against that schema and tries find; when find cannot translate the query, it runs through a
 * Unity connection made on first need and given this schema and the MongoConnection. find walks
 * the plan tree down to its table, builds the query document through cond and literal, keeps
 * untranslated conditions as engine predicates, and turns each document into a row through value.
 * connect must run before executeQuery, which uses the schema and db it sets.
 */
package mongodb.conn;

import static unity.query.LQTreeConstants.*;

import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.MongoException;
import com.mongodb.ServerAddress;

import mongodb.jdbc.MongoArray;
import mongodb.jdbc.MongoConnection;
import mongodb.jdbc.MongoStatement;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.AnnotatedSourceField;
import unity.annotation.AnnotatedSourceTable;
import unity.annotation.GlobalSchema;
import unity.annotation.SourceDatabase;
import unity.annotation.SourceField;
import unity.engine.Attribute;
import unity.engine.IServerConnection;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.generic.jdbc.StatementImpl;
import unity.jdbc.LocalResultSet;
import unity.jdbc.UnityConnection;
import unity.jdbc.UnityDriver;
import unity.parser.GlobalParser;
import unity.predicates.SelectionPredicate;
import unity.query.GQFieldRef;
import unity.query.GQTableRef;
import unity.query.GlobalCommand;
import unity.query.LQCondNode;
import unity.query.LQExprNode;
import unity.query.LQLimitNode;
import unity.query.LQNode;
import unity.query.LQOrderByNode;
import unity.query.LQProjNode;
import unity.query.LQSelNode;
import unity.util.StringFunc;

/**
 * Connection of the MongoDB connector to its servers. The schema has one table per collection,
 * with the fields found in a sample of its documents. A SELECT on one collection (fields, WHERE
 * with comparisons, AND, OR, IN, LIKE, IS NULL, ORDER BY on fields, LIMIT/OFFSET) runs as one
 * find(), whose documents the engine's predicates filter by any other WHERE part; any other
 * query runs in the Unity engine, which sends its SELECTs on single collections back through
 * this connection. Results are held in memory, so next/get read no rows here.
 */
public class ServerConnection implements IServerConnection {
    /**
     * Stored in the built schema as its driver and as its Java driver class name.
     */
    private static final String DRIVER = "mongodb.jdbc.MongoDriver";
    /** Number of documents of each collection read to find its fields */
    private static final int SAMPLE = 1000;

    /**
     * Parallel to ports: entry i of each makes one seed address.
     */
    private ArrayList<String> servers;
    private ArrayList<Integer> ports;
    private String dbname;
    private String url;
    /**
     * Registered with the Unity connection under dbname on each fallback query.
     */
    private MongoConnection conn;
    /**
     * Set by connect and read by getUserName.
     */
    private Properties properties;
    /**
     * Set by connect; close releases it.
     */
    private MongoClient client;
    private DB db;
    /**
     * Replaced together with schema at the end of buildSchema, and only when every collection was
     * read.
     */
    private AnnotatedSourceDatabase database;
    private GlobalSchema schema;
    /**
     * Created by the first query that find cannot translate, reused afterwards, and closed by
     * close.
     */
    private UnityConnection uconn;

    public ServerConnection(ArrayList<String> servers, ArrayList<Integer> ports, String dbname, String url, MongoConnection conn) {
        this.servers = servers;
        this.ports = ports;
        this.dbname = dbname;
        this.url = url;
        this.conn = conn;
    }

    /**
     * Connects (with the "user" and "password" properties, if a user is given) and builds the
     * schema.
     */
    public void connect(Properties info) throws SQLException {
        // Kept even when the connection then fails.
        properties = info;
        ArrayList<ServerAddress> seeds = new ArrayList<ServerAddress>();
        for (int i = 0; i < servers.size(); i++)
            seeds.add(new ServerAddress(servers.get(i), ports.get(i)));
        String user = info.getProperty("user");
        try {
            // Without a user there is no credential. Otherwise dbname serves as the authentication
            // database, and a missing password becomes an empty one.
            client = (user == null || user.isEmpty()) ? new MongoClient(seeds)
                    : new MongoClient(seeds, MongoCredential.createCredential(user, dbname, info.getProperty("password", "").toCharArray()),
                            MongoClientOptions.builder().build());
            db = client.getDB(dbname);
            buildSchema();
        } catch (MongoException e) {
            // Releases a client that was created before the failure.
            close();
            throw new SQLException("Unable to connect to MongoDB at " + url + ": " + e.getMessage(), e);
        }
    }

    /**
     * Builds the schema from the collections of the database. A field takes the type of its first
     * non-null value: arrays are ARRAY, embedded documents LONGVARCHAR (JSON), ObjectIds VARCHAR.
     */
    public void buildSchema() throws SQLException {
        try {
            // The version comes from the server's buildInfo command; '"' is the identifier
            // delimiter recorded in the schema.
            AnnotatedSourceDatabase d = new AnnotatedSourceDatabase(dbname, dbname, "MongoDB",
                    db.command("buildInfo").getString("version"), url, DRIVER, '"');
            d.setJavaDriverClassName(DRIVER);
            for (String name : db.getCollectionNames()) {
                if (name.startsWith("system."))
                    continue;
                HashMap<String, SourceField> fields = new HashMap<String, SourceField>();
                // Only the first SAMPLE documents are read, so a field that first appears in a
                // later document is not in the schema.
                DBCursor c = db.getCollection(name).find().limit(SAMPLE);
                try {
                    for (DBObject o : c) {
                        for (String k : o.keySet()) {
                            // Names with the same key share one field, which keeps the column name
                            // seen first.
                            String key = StringFunc.idHashKey(new String[] { k });
                            SourceField f = fields.get(key);
                            if (f == null) {
                                f = new AnnotatedSourceField();
                                f.setColumnName(k);
                                f.setTableName(name);
                                // Positions follow first appearance across the sample: a new field
                                // seen after two others gets position 3.
                                f.setOrdinalPosition(fields.size() + 1);
                                f.setNullable(DatabaseMetaData.columnNullable);
                                f.setIsNullable("YES");
                                fields.put(key, f);
                            }
                            Object v = o.get(k);
                            // Only the first non-null value sets the type, so a field holding 5
                            // and then "x" stays typed by 5.
                            if (f.getDataTypeName() == null && v != null) {
                                f.setDataType(type(v));
                                // The OBJECTID name is what literal checks to turn a compared
                                // string into an ObjectId.
                                f.setDataTypeName(v instanceof ObjectId ? "OBJECTID" : Attribute.getTypeName(f.getDataType()));
                            }
                        }
                    }
                } finally {
                    c.close();
                }
                // A field whose sampled values were all null becomes VARCHAR, and every field then
                // gets its size from its type.
                for (SourceField f : fields.values()) {
                    if (f.getDataTypeName() == null) {
                        f.setDataType(Types.VARCHAR);
                        f.setDataTypeName(Attribute.getTypeName(Types.VARCHAR));
                    }
                    SourceField.setSizeByType(f, 1000);
                }
                AnnotatedSourceTable table = new AnnotatedSourceTable(null, null, name, null, fields, null);
                table.setParentDatabase(d);
                d.addTable(table);
            }
            // The fresh GlobalSchema holds only this database.
            GlobalSchema gs = new GlobalSchema();
            gs.addDatabase(d);
            database = d;
            schema = gs;
        } catch (MongoException e) {
            throw new SQLException("Unable to read the collections of " + dbname + ": " + e.getMessage(), e);
        }
    }

    /**
     * Runs a query. A query not translated to a find() runs in the Unity engine, unless Unity
     * itself sent it.
     */
    public ResultSet executeQuery(String sql, MongoStatement stmt) throws SQLException {
        try {
            // Any failure to parse or translate, whether SQL or runtime, goes to the catch.
            return find(new GlobalParser(false, true).parse(StringFunc.verifyTerminator(sql), schema).getLogicalQueryTree().getRoot());
        } catch (SQLException | RuntimeException e) {
            // A query that Unity sent here is not handed back to Unity: its failure is thrown,
            // with a runtime error wrapped in an SQLException.
            if (stmt.getStatus() == StatementImpl.UNITY_PROMOTED_QUERY)
                throw e instanceof SQLException ? (SQLException) e : new SQLException(e.toString(), e);
            UnityDriver.debug("Query runs in Unity: " + e);
        }
        // The schema and conn are set again before each fallback query runs.
        if (uconn == null)
            uconn = (UnityConnection) DriverManager.getConnection("jdbc:unity://virtual", new Properties());
        uconn.setGlobalSchema(schema);
        uconn.setConnection(dbname, conn);
        return uconn.createStatement().executeQuery(sql);
    }

    private static SQLException notTranslated(LQNode n) {
        return new SQLException("Not translated for MongoDB: " + n);
    }

    /**
     * Runs the query tree as a find(): a chain of projections, LIMIT, ORDER BY and selections, in
     * this order from the top, over one collection. The top projection gives the columns.
     */
    private ResultSet find(LQNode n) throws SQLException {
        LQProjNode proj = null;
        LQOrderByNode order = null;
        LQLimitNode limit = null;
        BasicDBList conds = new BasicDBList();
        ArrayList<LQCondNode> local = new ArrayList<LQCondNode>();
        // rank holds the order projection, LIMIT, ORDER BY, selection from the top. It drops to 2
        // at a LIMIT, 1 at an ORDER BY and 0 at a selection, and a LIMIT is accepted only while
        // rank > 2, an ORDER BY only while rank > 1. So a second LIMIT, or an ORDER BY below a
        // selection, reaches notTranslated. Only the topmost projection is kept, and projections
        // leave rank as it is.
        int rank = 3;
        for (; !(n instanceof LQExprNode); n = n.getChild(0)) {
            if (n instanceof LQProjNode)
                proj = proj == null ? (LQProjNode) n : proj;
            else if (n instanceof LQLimitNode && rank > 2)
                limit = (LQLimitNode) n;
            else if (n instanceof LQOrderByNode && rank > 1)
                order = (LQOrderByNode) n;
            else if (n instanceof LQSelNode && !((LQSelNode) n).bHavingCondition)
                try {
                    // Conditions from several selection nodes are later joined with AND.
                    conds.add(cond(((LQSelNode) n).getCondition()));
                } catch (SQLException e) {
                    // A condition that cond cannot translate is kept whole, to be evaluated on
                    // each fetched document.
                    local.add(((LQSelNode) n).getCondition());
                }
            else
                throw notTranslated(n);
            rank = n instanceof LQLimitNode ? 2 : n instanceof LQOrderByNode ? 1 : n instanceof LQSelNode ? 0 : rank;
            // Every node of the chain must have exactly one child, so joins and other branches
            // stop here.
            if (n.getNumChildren() != 1)
                throw notTranslated(n);
        }
        // The chain must end on a plain table, not a subquery.
        if (n.getType() != TABLE || !(n.getContent() instanceof GQTableRef) || ((GQTableRef) n.getContent()).isSubquery())
            throw notTranslated(n);
        AnnotatedSourceTable table = ((GQTableRef) n.getContent()).getTable();

        ArrayList<SourceField> fields = new ArrayList<SourceField>();
        ArrayList<String> names = new ArrayList<String>();
        HashMap<Integer, Object> consts = new HashMap<Integer, Object>();
        BasicDBObject keys = null;
        // Without projection columns, all fields come back in position order and keys stays null,
        // so find() returns whole documents.
        if (proj == null || proj.getNumColumns() == 0) {
            fields = table.getSourceFieldsByPosition();
            for (SourceField f : fields)
                names.add(f.getColumnName());
        } else {
            keys = new BasicDBObject();
            for (LQExprNode e : proj.getExpressions()) {
                String alias = null;
                // The alias is the node's content or, when it has none, the text of its second
                // child, unquoted.
                if (e.getType() == AS_IDENTIFIER) {
                    alias = StringFunc.removeQuotes(String.valueOf(e.getContent() != null ? e.getContent() : e.getChild(1)));
                    e = (LQExprNode) e.getChild(0);
                }
                SourceField f;
                if (e.getType() == IDENTIFIER) {
                    f = field(e);
                    keys.put(f.getColumnName(), 1);
                } else {
                    // A column that is not a field must be a literal. Its value is stored under
                    // its column index and repeated in every row, and its field is typed from the
                    // value.
                    Object v = literal(e, null);
                    consts.put(fields.size(), v);
                    f = new SourceField(null, null, null, e.toString(), type(v), Attribute.getTypeName(type(v)), 20, 0, 0, 1, "", null, 0, fields.size() + 1, "YES");
                }
                fields.add(f);
                names.add(alias != null ? alias : f.getColumnName());
            }
        }
        // DESC gives -1 and anything else 1; the server does the sorting.
        BasicDBObject sort = new BasicDBObject();
        for (int i = 0; order != null && i < order.getOrderNumChildren(); i++)
            sort.put(field(order.getOrderChild(i)).getColumnName(), "DESC".equalsIgnoreCase(order.getDirection(i)) ? -1 : 1);
        // No condition gives an empty document, which matches all documents. A single condition is
        // used as is, and several are joined under $and in top-down order.
        DBObject query = conds.isEmpty() ? new BasicDBObject() : conds.size() == 1 ? (DBObject) conds.get(0) : new BasicDBObject("$and", conds);

        ArrayList<SelectionPredicate> preds = new ArrayList<SelectionPredicate>();
        ArrayList<SourceField> all = table.getSourceFieldsByPosition();
        Attribute[] attrs = new Attribute[all.size()];
        // Predicates see every field of the table in position order, not just the projected ones,
        // so a kept condition can test a field outside the select list.
        for (int i = 0; i < attrs.length; i++) {
            attrs[i] = new Attribute();
            attrs[i].setName(all.get(i).getColumnName());
            attrs[i].setType(all.get(i).getDataType());
        }
        Relation rel = new Relation(attrs);
        for (LQCondNode l : local)
            preds.add(l.buildSelectionPredicate(rel, null, null, null));
        ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
        int skip = limit == null ? 0 : limit.getStart();
        // With kept conditions the projection is dropped, so every field the predicates read is
        // fetched.
        DBCursor c = db.getCollection(table.getTableName()).find(query, local.isEmpty() ? keys : null).sort(sort);
        try {
            // Skip and limit go to the server only when every condition was sent there; otherwise
            // they are applied after filtering below.
            if (limit != null && local.isEmpty())
                c.skip(skip).limit(limit.getCount());
            for (DBObject o : c) {
                Object[] vals = new Object[attrs.length];
                for (int i = 0; i < vals.length; i++)
                    vals[i] = value(o.get(attrs[i].getName()));
                boolean ok = true;
                for (SelectionPredicate p : preds)
                    ok &= p.evaluate(new Tuple(vals, rel));
                // With kept conditions, LIMIT 2 OFFSET 1 drops the first passing document (skip
                // goes from 1 to 0) and keeps the next two. Documents after those are still read
                // but dropped.
                if (!ok || !local.isEmpty() && (skip-- > 0 || limit != null && rows.size() >= limit.getCount()))
                    continue;
                ArrayList<Object> row = new ArrayList<Object>(fields.size());
                for (int i = 0; i < fields.size(); i++)
                    row.add(consts.containsKey(i) ? consts.get(i) : value(o.get(fields.get(i).getColumnName())));
                rows.add(row);
            }
        } finally {
            c.close();
        }
        // All rows are held in memory by the result set.
        return new LocalResultSet(rows, names.toArray(new String[0]), fields);
    }

    /**
     * The SQL type of a value.
     */
    private static int type(Object v) {
        // Booleans, dates and BigDecimals are mapped here; every other value is typed by
        // Attribute.getType.
        return v instanceof Boolean ? Types.BOOLEAN : v instanceof Date ? Types.TIMESTAMP : v instanceof java.math.BigDecimal ? Types.DECIMAL : Attribute.getType(v);
    }

    /**
     * The JDBC value of a document value: arrays become MongoArrays, dates Timestamps, ObjectIds
     * and embedded documents text.
     */
    private static Object value(Object v) {
        // Elements are converted too, so nested arrays become nested MongoArrays.
        if (v instanceof List) {
            Object[] a = ((List<?>) v).toArray();
            for (int i = 0; i < a.length; i++)
                a[i] = value(a[i]);
            return new MongoArray<Object>(a);
        }
        if (v instanceof Date)
            return new Timestamp(((Date) v).getTime());
        // Map values, which include embedded documents, become their toString text.
        return v instanceof ObjectId || v instanceof Map ? v.toString() : v;
    }

    /**
     * Accepts only an identifier bound to a field of the schema.
     */
    private static SourceField field(LQNode e) throws SQLException {
        if (e.getType() != IDENTIFIER || !(e.getContent() instanceof GQFieldRef) || ((GQFieldRef) e.getContent()).getField() == null)
            throw notTranslated(e);
        return ((GQFieldRef) e.getContent()).getField();
    }

    /**
     * Translates a condition into a query document. A field compared with a literal in SQL is
     * never true for a null or missing field, so the negated forms exclude null.
     */
    private static DBObject cond(LQNode c) throws SQLException {
        int t = c.getType();
        if (t == AND || t == OR) {
            BasicDBList l = new BasicDBList();
            for (LQNode k : c.getChildren())
                l.add(cond(k));
            return new BasicDBObject(t == AND ? "$and" : "$or", l);
        }
        String op = String.valueOf(c.getContent()).toUpperCase();
        boolean not = op.contains("NOT");
        LQNode a = c.getChild(0), b = c.getChild(1);
        // A comparison with the literal on the left, such as 5 < x, is mirrored to x > 5. '<' and
        // '>' swap through a placeholder, so '<=' becomes '>='.
        if (t == COMPARISON_OP && a != null && a.getType() != IDENTIFIER) {
            a = b;
            b = c.getChild(0);
            op = op.replace('<', '#').replace('>', '<').replace('#', '>');
        }
        SourceField f = field(a);
        String name = f.getColumnName();
        if (t == COMPARISON_OP) {
            Object v = literal(b, f);
            // i is 0 for '=', 1 or 2 for not-equal and 3 to 6 for the ranges. Not-equal uses $nin
            // [v, null] so that null or missing fields are excluded, and i - 3 picks the range
            // operator. A NULL literal matches neither test and falls to notTranslated.
            int i = Arrays.asList("=", "<>", "!=", "<", "<=", ">", ">=").indexOf(op);
            if (v != null && i == 0)
                return new BasicDBObject(name, v);
            if (v != null && i > 0)
                return new BasicDBObject(name, i < 3 ? new BasicDBObject("$nin", Arrays.asList(v, null))
                        : new BasicDBObject(new String[] { "$lt", "$lte", "$gt", "$gte" }[i - 3], v));
        } else if (t == IN) {
            // The values are either the children of an EXPRLIST second child or the children after
            // the field.
            LQNode list = c.getNumChildren() == 2 && b.getType() == EXPRLIST ? b : c;
            BasicDBList l = new BasicDBList();
            for (int k = list == c ? 1 : 0; k < list.getNumChildren(); k++)
                l.add(literal(list.getChild(k), f));
            // Adding null to NOT IN leaves out null and missing fields.
            if (not)
                l.add(null);
            return new BasicDBObject(name, new BasicDBObject(not ? "$nin" : "$in", l));
        } else if (t == SQLPATTERN && c.getNumChildren() == 2 && b.getType() == STRING) {
            // % becomes .*, _ becomes ., regex metacharacters are escaped, and ^...$ anchor the
            // whole value, so 'a_c%' gives ^a.c.*$.
            StringBuilder re = new StringBuilder("^");
            for (char ch : StringFunc.removeQuotes(String.valueOf(b.getContent())).toCharArray())
                re.append(ch == '%' ? ".*" : ch == '_' ? "." : ("\\^$.|?*+()[]{}".indexOf(ch) >= 0 ? "\\" : "") + ch);
            Pattern p = Pattern.compile(re.append('$').toString(), Pattern.DOTALL);
            // NOT LIKE also requires a non-null field.
            return new BasicDBObject(name, not ? new BasicDBObject("$not", p).append("$ne", null) : p);
        } else if (t == ISCOMPARE && b.getType() == NULL) {
            // IS NULL queries the field for null; IS NOT NULL uses $ne null.
            return new BasicDBObject(name, not ? new BasicDBObject("$ne", null) : null);
        }
        throw notTranslated(c);
    }

    /**
     * The value of a literal, converted to the type of the field it is compared with (if any).
     */
    private static Object literal(LQNode n, SourceField f) throws SQLException {
        int t = n.getType();
        Object v = n.getContent();
        if (t == NULL)
            return null;
        // A date, time or timestamp without content takes the node's reference.
        if (t == DATE || t == TIME || t == TIMESTAMP)
            v = v != null ? v : n.getReference();
        else if (t == STRING)
            v = StringFunc.removeQuotes(String.valueOf(v));
        else if (t != INTEGER && t != REAL && t != BOOLEAN && t != CONSTANTEXPRESSION)
            throw notTranslated(n);
        // A select-list literal has no field and keeps its raw value.
        if (f == null)
            return v;
        String s = String.valueOf(v).trim();
        int dt = f.getDataType();
        if (Attribute.isNumberType(dt)) {
            // Whole values give a Long and others a Double: '10.0' strips to scale 0 and gives 10,
            // while '2.5' gives 2.5. A non-numeric string throws NumberFormatException, which
            // executeQuery catches.
            java.math.BigDecimal d = new java.math.BigDecimal(s);
            return d.stripTrailingZeros().scale() <= 0 ? (Object) d.longValue() : (Object) d.doubleValue();
        }
        if (dt == Types.BOOLEAN)
            return Boolean.valueOf(s);
        // Text of at most 10 characters is read as a yyyy-mm-dd date, and longer text as a JDBC
        // timestamp.
        if (dt == Types.TIMESTAMP)
            return new Date((s.length() <= 10 ? java.sql.Date.valueOf(s) : Timestamp.valueOf(s)).getTime());
        // Only a valid ObjectId string is converted; any other string stays text.
        if ("OBJECTID".equals(f.getDataTypeName()) && ObjectId.isValid(s))
            return new ObjectId(s);
        return s;
    }

    public GlobalSchema getSchema() {
        return schema;
    }

    public DB getDB() {
        return db;
    }

    public SourceDatabase getDatabase() {
        return database;
    }

    public String getUserName() {
        return properties.getProperty("user");
    }

    /**
     * Closes the Unity connection, if one was made, before the client; neither field is cleared.
     */
    public void close() throws SQLException {
        if (uconn != null)
            uconn.close();
        if (client != null)
            client.close();
    }

    /**
     * Every row is already in the LocalResultSet from find, so the engine's row-by-row calls
     * return nothing here.
     */
    public boolean next(long stmtId, Tuple t) { return false; }
    public boolean get(long stmtId, int index, Tuple t) { return false; }
    public int getLast(long stmtId) { return 0; }
    public void setFetchSize(int fetchSize, int resultSetType) { }
    public void closeStatement(long stmtId) { }
    public GlobalCommand getCommand(long stmtId) { return null; }
}
