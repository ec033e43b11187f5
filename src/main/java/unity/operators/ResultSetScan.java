package unity.operators;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.jdbc.UnityDriver;
import unity.query.LQNode;
import unity.query.LQTreeConstants;
import unity.query.LocalQuery;
import unity.util.StringFunc;

/**
 * This operator encapsulates a java.sql.ResultSet for processing by Unity's internal engine.
 */
public class ResultSetScan extends Operator
{
    private static final long serialVersionUID = 1L;
    protected ResultSet rs;
    protected ResultSetMetaData metadata;
    protected int numCols;
    protected Object[] obj;
    protected String sqlQueryString;
    protected boolean delayedExecution = false;
    protected LocalQuery query;

    public ResultSetScan(LocalQuery lq, LQNode queryNode)
    {
        rs = null;
        query = lq;
        sqlQueryString = query.getSQLQueryString();
        this.queryNode = queryNode;
    }

    public ResultSetScan(ResultSet r)
    {
        rs = r;
        outputRelation = buildOutputRelation();
    }

    /**
     * Any SQLException is swallowed, leaving outputRelation unchanged, which can be null. Unlike
     * init, this copies the scale.
     */
    public Relation buildOutputRelation(){
        try {
            // Create metadata obj
            metadata = rs.getMetaData();
            numCols = metadata.getColumnCount();
            obj = new Object[numCols];

            Attribute[] attrs = new Attribute[numCols];
            for (int i = 1; i <= numCols; i++) {
                attrs[i - 1] = new Attribute(metadata.getColumnName(i),
                        metadata.getColumnType(i),
                        metadata.getColumnDisplaySize(i));
                attrs[i-1].setScale(metadata.getScale(i));
            }
            outputRelation = new Relation(attrs);
        }catch(SQLException e)
        {
        }
        return outputRelation;
    }

    public Relation updateOutputRelation(Relation r){
        try {
            // Create metadata obj
            metadata = rs.getMetaData();
            numCols = metadata.getColumnCount();
            // On a column-count mismatch r is returned unchanged and outputRelation is not
            // replaced.
            if(r.getNumAttributes() != numCols){
                return r;
            }

            for (int i = 1; i <= numCols; i++) {
                Attribute a = r.getAttribute(i-1);
                a.setScale(metadata.getScale(i));
                a.setLength(metadata.getColumnDisplaySize(i));
                a.setType(metadata.getColumnType(i));
            }
            outputRelation = r;
        }catch(SQLException e)
        {
        }
        return r;
    }

    /**
     * Sets the privately held ResultSet reference to the parameter.
     */
    public void setResultSet(ResultSet r)
    {
        rs = r;
    }

    /**
     * Diagnostic function that returns the database system on which this query has been delegated to.
     */
   @Override public String getSource()
    {
        return query == null ? null : query.getDatabaseName();
    }

    /**
     * Gets the SQL query string.
     */
    public String getSQLString()
    {
        return sqlQueryString;
    }

    /**
     * Sets the SQL query string.
     */
    public void setSQLString(String s){
        sqlQueryString = s;
    }

    /**
     * Sets the delayed execution flag to the param. Default is false.
     */
    public void setDelayedExecution(boolean b){
        delayedExecution = b;
    }

    /**
     * Returns the value of the delayed execution flag. Default is false.
     */
    public boolean getDelayedExecution(){
        return delayedExecution;
    }

    /**
     * Initializes the embedded ResultSet for retrieval, waiting until the local query has produced it.
     * <p>If no output relation is set, a default one is built from the ResultSet metadata.
     */
    public void init() throws SQLException
    {
        // Wait for the local query to complete.
        while(rs == null){
            if(query.getExecutionThread()!=null){
                try{
                    query.getExecutionThread().join();
                }catch(InterruptedException e){
                    Thread.currentThread().interrupt();
                    throw new SQLException(e);
                }
            }else{
                //wait a bit and try again (check if thread is done, then get its resultset)
                Thread.yield();
            }

            // Check if there was an error allocating a resultset
            if(query != null && query.hasErrorMessage()){
                throw new SQLException(query.getErrorMessage());
            }
        }

        //if there's no output relation, then build a default one based on the metadata of the result set.
        if (outputRelation == null)
        {
           System.out.println("Building output relation");
           try
           {
              // Create metadata obj
              metadata = rs.getMetaData();
              numCols = metadata.getColumnCount();
              obj = new Object[numCols];

              Attribute[] attrs = new Attribute[numCols];
              for (int i = 1; i <= numCols; i++)
              {
                attrs[i-1] = new Attribute(metadata.getColumnName(i),
                                           metadata.getColumnType(i),
                                           metadata.getColumnDisplaySize(i));
              }
              outputRelation = new Relation(attrs);
           }
           catch (SQLException e)
           {
              throw new SQLException(e.toString());
           }
        }
        else
        {
           try
           {
              // Create metadata obj
              metadata = rs.getMetaData();
              numCols = metadata.getColumnCount();
           }
           catch (Exception e)
           {
              throw new SQLException(UnityDriver.i18n.getString("ResultSetScan.ErrorInit") + e);
           }
        }
    }

    private int count = 0;
    /**
     * Returns the next Tuple from the embedded <code>ResultSet</code>.
     * @throws SQLException 
     */
    public boolean next(Tuple result) throws SQLException
    {
        try
        {
            if (rs == null)
               throw new SQLException("ERROR: No ResultSet created.");
            if (query != null && query.isCancelled())
               throw new SQLException("Statement cancelled");

            try
            {	//Mariadb closes the result set automatically after all rows have been gotten
            	// The mariadb driver reports the set as closed after its last row, so for that
            	// driver rs.next() is still called and returns false normally.
            	if (rs.isClosed() && !rs.getClass().toString().contains("mariadb")) return false;
            }
            catch (Exception e)
            {
               if (UnityDriver.DEBUG) System.out.println("ResultSetScan - Error checking if ResultSet is closed: " + e);
            }
            catch (Error e2){
                //do nothing
            }

            if (!rs.next())
            {
                if (count == 0 && UnityDriver.DEBUG) System.out.println("Zero results for ResultSet: " + this);
                return false;
            }
            count++;

            if (metadata == null)
               throw new SQLException("ERROR: No metadata created.");

            // Metadata is reread for every row, and a new array is made for every row because
            // setValues may keep the array.
            numCols = metadata.getColumnCount();
            obj = new Object[numCols];
            for (int i = 1; i <= numCols; i++)
            {
               // VARBINARY columns are read as strings.
               if (metadata.getColumnType(i) == Types.VARBINARY) obj[i-1] = rs.getString(i);
               else obj[i-1] = rs.getObject(i);

            }

           result.setValues(obj);
           result.setRelation(outputRelation);
           incrementRowsOut();
           return true;
        }
        catch (SQLException e)
        {
            throw new SQLException(e.toString());
        }
    }

    /**
     * Closes the underlying ResultSet.
     */
    public void close() throws SQLException
    {
        try
        {
            if (rs != null)
            {
               // Closing the statement also closes its result set; rs is closed directly only when
               // there is no statement.
               if (rs.getStatement() != null)
                  rs.getStatement().close();
               else
                  rs.close();
               rs = null;
            }
            if(UnityDriver.DEBUG) System.out.println("Operation: " + toString() + " Rows output: " + rowsOut + " IO bytes: " + IOBytes);
        }
        catch (SQLException e)
        {
            throw new SQLException(e.toString());
        }
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder(250);
        sb.append(getName());
        sb.append(": Database=");
        if (query == null)
        	sb.append("unknown");
        else
        	sb.append(query.getDatabaseName());
        if (sqlQueryString != null) sb.append(" ; Query: " + StringFunc.oneLineSQL(sqlQueryString));
        return sb.toString();
    }

    public LocalQuery getQuery()
    {
       return query;
    }
    
    @Override
    public String getName() {
        return "RESULTSET SCAN";
    }

    @Override
    public String getDescription() {
        return query == null ? "" : StringFunc.oneLineSQL(query.getSQLQueryString());
    }

    @Override
    public double getCost() {        
        // Cost of the ResultSetScan is the cost of the queryplan divided by 10 (assuming
        // the scan of the RS is 10x cheaper than doing the work on the local engine)
        // + a fixed cost of connecting to the remote system
        // + the cost of sending the bytes over the network
        double sourceQueryCost = queryNode.getCost();
        // Example: a source plan cost of 5000 with 1000 rows of 20 bytes gives 500 + 3000 + 20000
        // * 0.4 = 11500.
        sourceQueryCost = sourceQueryCost/LQTreeConstants.SERVER_EXECUTION_FACTOR;
        double iobytes = getIO();
        return sourceQueryCost + LQTreeConstants.FIXED_REMOTE_COST + iobytes * LQTreeConstants.ROW_REMOTE_RETRIEVE_COST_PER_BYTE;
    }

    @Override
    public double getIO() {
        long tuples = this.queryNode.getRows();
        int tupleSize = this.queryNode.tupleSize();
        return tuples * tupleSize; //moving bytes around, everything else is same cost
    }

    public ResultSet getResultSet()
    {
       return rs;
    }
}
