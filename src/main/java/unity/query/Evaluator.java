/*
 * Runs a global query or a global update against the source databases. For a query, execute starts
 * the local queries (each on its own thread when there are several, or directly on the calling
 * thread when there is one) and wraps the global query in a UnityResultSet. For an update,
 * executeUpdate picks a path: CREATE VIEW registers a view in a "unity" database of the global
 * schema, an update with no global subquery runs its SQL text on its one source database, and
 * INSERT, DELETE or UPDATE with global subqueries first optimizes and runs those subqueries
 * through a fresh Evaluator, then sends the SQL built from their results to the target database.
 * Each constructor sets either globalQuery or globalUpdate, and the query methods read only the
 * first while the update methods read only the second.
 */
package unity.query;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.AnnotatedSourceField;
import unity.annotation.GlobalSchema;
import unity.annotation.SourceField;
import unity.annotation.SourceView;
import unity.engine.Attribute;
import unity.jdbc.UnityConnection;
import unity.jdbc.UnityDriver;
import unity.jdbc.UnityPreparedStatement;
import unity.jdbc.UnityResultSet;
import unity.jdbc.UnityStatement;
import unity.util.StringFunc;

/**
 * Evaluates the execution of a GlobalQuery or GlobalUpdate.
 */
public class Evaluator
{
    /**
    * The GlobalQuery that is being processed by this object.
    */
    protected GlobalQuery globalQuery;
    
    /**
    * The GlobalUpdate that is being processed by this object.
    */
    private GlobalUpdate globalUpdate;
    
    /**
    * Constructs a new Evaluator for the given GlobalQuery.
    * @param gq The GlobalQuery to be evaluated.
    */
    public Evaluator(GlobalQuery gq)
    {
        globalQuery = gq;
    }
    
    /**
     * Builds an evaluator for an update; execute and cancel read globalQuery, so they need an
     * instance made by the query constructor.
     */
    public Evaluator(GlobalUpdate gu)
    {
        globalUpdate = gu;
    }
    
    /**
     * Returns the query if one was given, and otherwise the update, which may be null if both are
     * null.
     */
    public GlobalCommand getCommand()
    {
        if (globalQuery != null)
            return globalQuery;
        else
            return globalUpdate;
    }
    
    /**
    * Executes each local query in the GlobalQuery object that this evaluator
    * was created with.  A ResultSet is returned which contains the results
    * of the GlobalQuery.
    @param stmt The parent UnityStatement
    @param con The con object.  This is used by the result set to access meta-information
    * about the global schema.
    @param resultSetType The type of result set to return.
    @param resultSetConcurrency The concurrency type of result set.
    @param start The row in the result set to start at.
    @param count The max number of rows the result set should contain.
    */
    public UnityResultSet execute(UnityStatement stmt, UnityConnection con, int resultSetType, int resultSetConcurrency, int start, int count) 
        throws SQLException
    {
        // execute local queries in parallel here
        ArrayList<LocalQuery> localQueries = globalQuery.getLocalQueries();
        // With several local queries each is started on its own thread and this method returns
        // without waiting for them; with exactly one, the requested type and concurrency are set
        // and it runs on the calling thread; with none, nothing is executed before the result set
        // is built.
        int numQueries = localQueries.size();
        
        if (numQueries > 1) {           
            executeLocalQueries(localQueries, globalQuery);
        }
        else if (numQueries == 1) {
            LocalQuery lqry = localQueries.get(0);
            lqry.setResultSetType(resultSetType);
            lqry.setResultSetConcurrency(resultSetConcurrency);
            
            lqry.execute(con);
        }    
        return new UnityResultSet(stmt, globalQuery, resultSetType);
    }
    
    /**
     * Wraps the local query and its global query in a QueryThread runnable, starts it on a new
     * thread and returns that thread so the caller can keep track of it.
     */
    public static Thread executeLocalQuery(LocalQuery lq, GlobalQuery gq)
    {
        QueryThread qt = new QueryThread(lq, gq);
        Thread t = new Thread(qt);
        t.start();
        return t;
    }

    /**
    * Starts each local query in its own thread and records the thread
    * in the local query.
    */
    public static void executeLocalQueries(ArrayList<LocalQuery> localQueries, GlobalQuery gq)
    {
        // Threads are created in list order, and each is stored on its own local query through
        // setExecutionThread, so the thread can later be reached from the query itself.
        Thread threads[] = new Thread[localQueries.size()];
        int i=0;
        for (LocalQuery q : localQueries) {
            threads[i] = executeLocalQuery(q, gq);
            q.setExecutionThread(threads[i++]);
        }
    }
    
    public int executeUpdate( UnityConnection conn, UnityStatement stmt )
        throws SQLException
    {
        // CREATE VIEW is checked first, before any subquery test, so a view definition always
        // takes the view path.
        if (globalUpdate.getType() == LQTreeConstants.CREATE_VIEW) {
            return executeCreateViewMultiDB(conn, stmt);
        }    
        else if (!globalUpdate.hasGlobalSubQuery()) {
            // Without global subqueries the whole update goes to a single source database, which
            // must have been resolved.
            if (globalUpdate.getDatabase() == null) {
                throw new SQLException(UnityDriver.i18n.getString("Evaluator.NoUpdate"));
            }
    
            // handle prepared statements with blobs a little differently because of blobs...
            if (stmt instanceof UnityPreparedStatement  && ((UnityPreparedStatement) stmt).isHasBlob())
                return executePreparedStatement(conn, stmt);
        
            // Plain path: the update's SQL text is run unchanged through a new Statement on the
            // connection for that database.
            Connection con = conn.getConnection(globalUpdate.getDatabase().getDatabaseName());
            Statement st = con.createStatement();

            String sql = globalUpdate.getSqlStmt();
            
            if (UnityDriver.DEBUG)
                System.out.println(sql);

            // 0 requests no generated keys; 1, 2 and 3 choose the executeUpdate overload, and keys
            // are stored on the statement for any non-zero value. Without keys the source
            // statement is closed at once; the keys' result set needs it open.
            int autokeys = stmt.getAutoGeneratedKeysType();
            int rowsAffected = 0;
            
            if (autokeys == 0) {
                try {
                    rowsAffected = st.executeUpdate(sql);
                }
                finally {
                    st.close();
                }
            }
            else {
                if (autokeys == 1) {
                    rowsAffected = st.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
                }
                else if (autokeys == 2) {
                    rowsAffected = st.executeUpdate(sql, stmt.getColumnIndexes());
                }
                else if (autokeys == 3) {
                    rowsAffected = st.executeUpdate(sql, stmt.getColumnNames());
                }                          
                
                stmt.setGeneratedKeys(st.getGeneratedKeys());    
            }
            
            return rowsAffected;
        }
        else //globalUpdate.hasGlobalSubQueries()
        {
            // With global subqueries only INSERT, DELETE and UPDATE are handled; any other command
            // type raises the NoSupport error.
            if (globalUpdate.getType() == LQTreeConstants.INSERT) {
                return executeInsertMultiDB(conn, stmt);
            }    
            else if (globalUpdate.getType() == LQTreeConstants.DELETE) {
                return executeDeleteMultiDB(conn, stmt);
            }    
            else if (globalUpdate.getType() == LQTreeConstants.UPDATE) {
                return executeUpdateMultiDB(conn, stmt);
            }            
            else {
                throw new SQLException(UnityDriver.i18n.getString("Evaluator.NoSupport"));
            }
        }
        
    }
    
    /**
     * Runs the view's defining query once, only to read its result metadata, and then records a
     * SourceView whose columns take their names from the view's field list and their types from
     * that metadata.
     */
    private int executeCreateViewMultiDB(UnityConnection conn, UnityStatement stmt)
        throws SQLException
    {
        // The view's query is optimized and run; its result metadata supplies the view column types.
        GlobalQuery gq = globalUpdate.getSubQuery();
        
        ResultSet rs;
        try {
            gq = new Optimizer(gq, false, stmt).optimize();
            gq.setConnection(conn);
            rs = new Evaluator(gq).execute(stmt, conn, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, 0, Integer.MAX_VALUE);
        }
        catch (Exception e) {
            // Any failure while optimizing or running the view query is rewrapped as an
            // SQLException carrying the CreateViewError message followed by the cause's text.
            throw new SQLException(UnityDriver.i18n.getString("Evaluator.CreateViewError") + e);
        }
        
        GlobalSchema gs = conn.getGlobalSchema();
        
        // Views are kept in a database named "unity" inside the global schema; it is created and
        // added the first time a view is defined, and later views reuse it.
        AnnotatedSourceDatabase unitydb = gs.getDB("unity");
        
        if (unitydb == null) {
            unitydb = new AnnotatedSourceDatabase("unity", "unity", "PelveLin", UnityDriver.getVersion(),
                ""/*URL*/, ""/*user*/, '"'/*quote char*/);
            
            gs.addDatabase(unitydb);
        }
        
        LQCreateViewNode cvn = (LQCreateViewNode) globalUpdate.getPlan().getLogicalQueryTree().getRoot();
        
        String viewName = cvn.getViewName();
        
        // A view name that already exists is rejected before anything is registered, so the schema
        // is left unchanged.
        if (unitydb.getTable(viewName) != null)
            throw new SQLException(UnityDriver.i18n.getString("Evaluator.ViewsExists") + viewName);
        
        // The field map is passed to the view while still empty.
        HashMap<String, SourceField> fields = new HashMap<String, SourceField>();
        
        // locate the AS keyword as a whole word, not inside the view name
        Matcher asMatch = Pattern.compile("\\bas\\b").matcher(globalUpdate.getStatement().toLowerCase());
        // If the statement is "create view v as select a from t", "as" starts at index 14, so the
        // substring from index 16 is " select a from t". The search runs on lowercased text, but
        // the query text is cut from the original statement, so its case is kept.
        int idx = asMatch.find() ? asMatch.start() : -1;
        String querystr = globalUpdate.getStatement().substring(idx+2);
        
        // Result column i is named by viewFields entry i-1, so the view's field list is read in
        // the same order as the result columns.
        ArrayList<GQFieldRef> viewFields = cvn.getViewFields();
        
        SourceView view = new SourceView(null, "unity", viewName, "", 
            fields, querystr);
        
        ResultSetMetaData rsmd = rs.getMetaData();
        
        for (int i = 1; i <= rsmd.getColumnCount(); i++) {
            // Maps JDBC nullability to text: columnNoNulls (0) gives "NO", columnNullable (1)
            // gives "YES", and columnNullableUnknown (2) is greater than columnNullable and gives
            // an empty string.
            int nullValue = rsmd.isNullable(i);
            String nullableString = "NO";
            if (nullValue == ResultSetMetaData.columnNullable) {
                nullableString = "YES";
            }
            else if (nullValue > ResultSetMetaData.columnNullable) {
                nullableString = "";
            }
            
            String name = viewFields.get(i-1).getName();
            
            // Each field copies its type code, type name, display size, scale, precision and
            // nullability from the result metadata, and takes i as its ordinal position, which is
            // 1-based like JDBC columns.
            AnnotatedSourceField sf = new AnnotatedSourceField(null, "unity", viewName, 
                name, rsmd.getColumnType(i),
                rsmd.getColumnTypeName(i),
                rsmd.getColumnDisplaySize(i),
                rsmd.getScale(i),
                rsmd.getPrecision(i),
                rsmd.isNullable(i),
                ""/*default value*/,
                null/*key*/, 0/*added count*/, i/*ordinal pos*/,
                nullableString);
                
            // The field is linked both ways: added to the view and given the view as its parent
            // table.
            view.addField(sf);
            sf.setParentTable(view);
        }
        // Only the metadata is needed, so the result set is closed without reading any rows.
        rs.close();
        
        // The view is attached to the unity database and its table identifiers are added to the
        // global schema.
        view.setParentDatabase(unitydb);
        unitydb.addTable(view);
        gs.addTableIdentifiers(view);
        
        // Defining a view reports zero affected rows.
        return 0;
    }
    
    /**
        Handles prepared statements that want to perform inserts, updates, or deletes.
        The stream parameter values are set manually on a new prepared statement.
    */
    private int executePreparedStatement(UnityConnection conn, UnityStatement stmt)
        throws SQLException
    {
        Connection con = conn.getConnection(globalUpdate.getDatabase().getDatabaseName());        
        String sql = globalUpdate.getSqlStmt();
        // Each quoted '!!BLOB!!' marker in the generated SQL becomes a ? placeholder, so the
        // stream values can be bound instead of written inline.
        sql = sql.replaceAll("'!!BLOB!!'", "?");
        UnityPreparedStatement ustmt = (UnityPreparedStatement) stmt;        
        PreparedStatement pstmt = con.prepareStatement(sql);
        UnityPreparedStatement.Parameter p;
        ArrayList<UnityPreparedStatement.Parameter> params = ustmt.getParameters();
        // count numbers only the stream-typed parameters, so the nth stream parameter binds to the
        // nth placeholder. For parameters typed INTEGER, BLOB, VARCHAR and CLOB, the BLOB binds to
        // position 1 and the CLOB to position 2, while the other two are not bound here.
        int count = 0;
        
        for (int i=0; i < params.size(); i++) {
            p = params.get(i);
            
            int ptype = p.getType();
            
            if (Attribute.isStreamType(ptype)) {
                count++;
                // A length of 0 chooses the setter overload without a length; any other value is
                // passed on as the stream length.
                long len = p.getLength();
                
                if (ptype == Types.VARBINARY)
                    if (len == 0)
                        pstmt.setBinaryStream(count, (InputStream) p.getObjValue());
                    else
                        pstmt.setBinaryStream(count, (InputStream) p.getObjValue(), len);
                else if (ptype == Types.BLOB)
                    if (len == 0)
                        pstmt.setBlob(count, (InputStream) p.getObjValue());
                    else
                        pstmt.setBlob(count, (InputStream) p.getObjValue(), len);
                else if (ptype == Types.CLOB)
                    if (len == 0)
                        pstmt.setClob(count, (Reader) p.getObjValue());
                    else
                        pstmt.setClob(count, (Reader) p.getObjValue(), len);
                else if (ptype == Types.LONGVARCHAR)
                    if (len == 0)
                        pstmt.setCharacterStream(count, (Reader) p.getObjValue());
                    else
                        pstmt.setCharacterStream(count, (Reader) p.getObjValue(), len);
            }
        }
        
        // The statement is closed in finally, so it is released even when the update throws.
        int rowsAffected;
        try {
            rowsAffected = pstmt.executeUpdate();
        }
        finally {
            pstmt.close();
        }

        return rowsAffected;
    }
    
    /**
     * Runs the INSERT's source subquery across databases, then inserts its rows one by one into
     * the target table through a single prepared statement.
     */
    private int executeInsertMultiDB(UnityConnection conn, UnityStatement stmt)
        throws SQLException
    {
        GlobalQuery gq = globalUpdate.getSubQuery();
        Optimizer opt = new Optimizer(gq, false, stmt);
        
        gq = opt.optimize();
        
        Evaluator eval = new Evaluator(gq);
        
        gq.setConnection(conn);
        
        // The subquery is run forward-only and read-only with no row limit, and its whole result
        // is read exactly once.
        UnityResultSet resultSet = eval.execute(stmt, conn,
            ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
            0/*start row pos*/, Integer.MAX_VALUE /*max rows to return*/);
            
        ResultSetMetaData meta = resultSet.getMetaData();
        
        // The subquery's column count sets the number of placeholders and the number of values
        // bound for each row.
        int numCols = meta.getColumnCount();
        
        Connection con = null;
        PreparedStatement pstmt = null;
        int rowsAffected = 0;
        
        try {
            con = conn.getConnection(globalUpdate.getDatabase().getDatabaseName());
            // Autocommit is off so every inserted row commits together or rolls back together;
            // finally turns it back on and closes the statement and the subquery's results.
            con.setAutoCommit(false);
        
            // Builds the base insert SQL followed by one placeholder per column: with 3 columns
            // the tail is " VALUES (?, ?, ?)". The first placeholder is always written, so even a
            // zero-column result yields one.
            String sql = globalUpdate.generateBaseSQL() + " VALUES (?";
        
            StringBuffer buf = new StringBuffer(200);
            buf.append(sql);
        
            for (int j=2; j <= numCols; j++)
                buf.append(", ?");
            buf.append(")");
        
            pstmt = con.prepareStatement(buf.toString());
        
            //Execute the insert statement.
            while (resultSet.next()) {
                // Values are bound by position, so the subquery's column order must match the
                // column order of the base insert SQL.
                for (int j=1; j <= numCols; j++) {
                    pstmt.setObject(j, resultSet.getObject(j));
                }
            
                // Each row is a separate executeUpdate, and the total is the sum of the counts the
                // driver returns.
                rowsAffected += pstmt.executeUpdate();
            }
            
            con.commit();
        } 
        catch (SQLException ex) {
            if (con != null) {
                con.rollback();
            }
            
            throw new SQLException(ex.toString());
        }
        finally {
            if (con != null)
                con.setAutoCommit(true);
            if (pstmt != null)
                pstmt.close();
            resultSet.close();
        }
        
        return rowsAffected;        
    }
    
    /**
     * Runs a subquery and returns the values of its first column as a parenthesised SQL list, each
     * value formatted by StringFunc.formatSQLValue. Rows holding 5 and 7 give "(" + formatted 5 +
     * ", " + formatted 7 + ")", and an empty result gives "()". Only column 1 is read, and the
     * buffer grows past its initial 20000 characters if needed.
     */
    private String getSubqueryResults(GlobalQuery gq, UnityConnection conn, UnityStatement stmt)
        throws SQLException
    {
        Optimizer opt = new Optimizer(gq, false, stmt);
        
        gq = opt.optimize();
        
        Evaluator eval = new Evaluator(gq);
        
        gq.setConnection(conn);
        
        UnityResultSet resultSet = eval.execute(stmt, conn,
            ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
            0/*start row pos*/, Integer.MAX_VALUE /*max rows to return*/);
        
        StringBuffer buf = new StringBuffer(20000);
        buf.append("(");
        
        Object obj;
            
        // The first row is handled on its own so that ", " goes only between values and never
        // before the first one.
        if (resultSet.next()) {
            obj = resultSet.getObject(1);
            buf.append(StringFunc.formatSQLValue(obj));
        }
            
        while (resultSet.next()) {
            buf.append(", ");
            obj = resultSet.getObject(1);
            buf.append(StringFunc.formatSQLValue(obj));
        }
        resultSet.close();
        
        buf.append(')');
        
        return buf.toString();
    }
    
    /**
     * Resolves each global subquery to a literal value list, hands the lists to the update in
     * subquery order, and runs the one resulting DELETE as plain SQL on the target database.
     * Auto-commit is not changed on this path, and any SQLException is rethrown as a new one
     * carrying the original's text.
     */
    private int executeDeleteMultiDB(UnityConnection conn, UnityStatement stmt)
        throws SQLException
    {
        Connection con = null;
        int rowsAffected = 0;
        
        try {
            //get the global subqueries
            ArrayList<GlobalQuery> gqs = globalUpdate.getSubQueries();
            String results[] = new String[gqs.size()];
            
            //execute them and set the results in the update
            for (int i=0; i < gqs.size(); i++) {
                results[i] = getSubqueryResults(gqs.get(i), conn, stmt);
            }
            
            // Results must be substituted before generateSQL is called, since the final SQL is
            // built from the substituted lists.
            globalUpdate.substituteResults(results);
            
            //get sql for part two of the query
            String sql = globalUpdate.generateSQL();
            
            if (UnityDriver.DEBUG)
            System.out.println("Executing: " + sql);
        
            //get the database and prepare the statement
            con = conn.getConnection(globalUpdate.getDatabase().getDatabaseName());
            Statement st = con.createStatement();
            try {
                rowsAffected += st.executeUpdate(sql);
            }
            finally {
                st.close();
            }
        } 
        catch (SQLException ex) {
            
            throw new SQLException(ex.toString());
        }
        
        return rowsAffected;
    }
    
    private int executeUpdateMultiDB(UnityConnection conn, UnityStatement stmt)
        throws SQLException
    {
        // The root update node decides the path: a single-table update inlines subquery results
        // into one statement, while a multi-table update runs a row-by-row prepared update.
        LQUpdateNode upn = (LQUpdateNode) globalUpdate.getPlan().getLogicalQueryTree().getRoot();
        if (!upn.isMultiTable()) {
            
            return executeUpdateMultiDBSingleTable(conn, stmt);
        }   
        else {
            
            return executeUpdateMultiDBMultiTable(conn, stmt);
        }     
    }
    
    /**
     * Follows the same substitute-then-run steps as the delete path, but rolls back on
     * SQLException and sets auto-commit to true in finally.
     */
    private int executeUpdateMultiDBSingleTable(UnityConnection conn, UnityStatement stmt)
        throws SQLException
    {
        Connection con = null;
        int rowsAffected = 0;
        
        try {
        
            //get the global subqueries
            ArrayList<GlobalQuery> gqs = globalUpdate.getSubQueries();
            String results[] = new String[gqs.size()];
            
            //execute them and set the results in the update
            for (int i=0; i < gqs.size(); i++) {
                results[i] = getSubqueryResults(gqs.get(i), conn, stmt);
            }
            
            globalUpdate.substituteResults(results);
            
            //get sql for part two of the query
            String sql = globalUpdate.generateSQL();
            
            if (UnityDriver.DEBUG)
            System.out.println("Executing: " + sql);
        
            //get the database and prepare the statement
            con = conn.getConnection(globalUpdate.getDatabase().getDatabaseName());
            Statement st = con.createStatement();
            rowsAffected += st.executeUpdate(sql);
        } 
        catch (SQLException ex) {
            if (con != null) {
                con.rollback();
            }
            
            throw new SQLException(ex.toString());
        }
        finally {
            if (con != null)
                con.setAutoCommit(true);
        }
        
        return rowsAffected;        
    }
    
    /**
     * The optimized subquery must return the target's primary key values in its first pkf columns
     * and the new field values in the remaining columns. Each result row then drives one prepared
     * UPDATE that sets the fields by position and matches the row on its key.
     */
    private int executeUpdateMultiDBMultiTable(UnityConnection conn, UnityStatement stmt)
        throws SQLException
    {
        GlobalQuery gq = globalUpdate.getSubQuery();
        Optimizer opt = new Optimizer(gq, false, stmt);
        
        gq = opt.optimize();
       
        Evaluator eval = new Evaluator(gq);
        
        gq.setConnection(conn);
        gq.setQueryString(gq.getQueryString());
            
        UnityResultSet resultSet = eval.execute(stmt, conn,
            ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
            0/*start row pos*/, Integer.MAX_VALUE /*max rows to return*/);
            
        ResultSetMetaData meta = resultSet.getMetaData();
        
        int numCols = meta.getColumnCount();
        
        LQUpdateNode un = (LQUpdateNode) globalUpdate.getPlan().getLogicalQueryTree().getRoot();
                
        Connection con = null;
        int rowsAffected = 0;
        
        try {
            con = conn.getConnection(globalUpdate.getDatabase().getDatabaseName());
            // Auto-commit is off so that all row updates commit together or roll back together;
            // finally turns it back on.
            con.setAutoCommit(false);
        
            String sql = globalUpdate.generateBaseSQL();
            int pkf = un.getPKFields();
            
            StringBuffer buf = new StringBuffer(200);
            buf.append(sql);
            
            // Builds "base f0= ?, f1= ?" from the non-key columns and then " WHERE k0= ? AND ..."
            // from the key columns. With pkf 1 and 3 result columns, getField(0) and getField(1)
            // take placeholders 1 and 2, and getPKField(0) takes placeholder 3.
            for (int j=pkf+1; j <= numCols; j++) {
                if (j != pkf+1) {
                    buf.append(", ");
                }
                
                buf.append(un.getField(j-1-pkf) + "= ?");
            }
            
            buf.append(" WHERE ");
        
            for (int j=1; j <= pkf; j++) {
                if (j != 1) {
                    buf.append(" AND ");    
                }
                
                buf.append(un.getPKField(j-1) + "= ?");
            }
            
            if (UnityDriver.DEBUG)
                System.out.println("Executing: " + buf.toString());
            
            PreparedStatement st = con.prepareStatement(buf.toString());
        
            //Execute the update statement.
            while (resultSet.next()) {
                // Binding follows the SQL order: first the non-key columns pkf+1 to numCols, then
                // key columns 1 to pkf. With pkf 1 and 3 columns, result columns 2 and 3 go to
                // parameters 1 and 2, and column 1 goes to parameter 3.
                int fld = 1;
                
                for (int j=un.getPKFields()+1; j <= numCols; j++) {
                    Object obj = resultSet.getObject(j);
                    st.setObject(fld++, obj);
                }
                
                for (int j=1; j <= un.getPKFields(); j++) {
                    Object obj = resultSet.getObject(j);
                    st.setObject(fld++, obj);
                }
            
                rowsAffected += st.executeUpdate();
            }
            
            // The commit happens only after every row has been updated; a failure on any row rolls
            // back all the earlier ones.
            con.commit();
        } 
        catch (SQLException ex) {
            if (con != null) {
                con.rollback();
            }
            
            throw new SQLException(ex.toString());
        }
        finally {
            if (con != null)
                con.setAutoCommit(true);
        }
        
        return rowsAffected;        
    }
    
    /**
    * Cancels the execution of the specified GlobalQuery.
    */
    public void cancel()
    {
        // Calls cancel on each local query of the global query and prints progress to standard
        // output; it needs an evaluator built for a query.
        System.out.println("Canceling local queries");
        ArrayList<LocalQuery> localQueries = globalQuery.getLocalQueries();
        for (LocalQuery q : localQueries)
            q.cancel();
        System.out.println("Queries cancelled");
    }
}
