/*
 * Reads rows of a remote table in fixed-size batches, each fetched by its own retrieval thread
 * over one row range up to the limit. init starts numThreads requests and waits for the first;
 * next hands out rows from the current batch and, when it runs out, tops up the pending requests
 * and joins the next thread in request order. createThread advances the shared firstrow under a
 * lock, moreThreads stops new requests once the limit is passed or a fetch finds nothing or fails,
 * and done ends the scan.
 */
package unity.operators;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import snow.conn.ServerConnection;
import snow.conn.ServiceNowRetrieveDataThread;
import snow.conn.ServiceNowRetrieveDataThread.Status;
import snow.query.SNowQuery;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Scan operator that retrieves rows from a ServiceNow table in batches, using several retrieval
 * threads running ahead of the consumer.
 */
public class ServiceNowScan extends Operator
{
   private static final long serialVersionUID = 1L;

    /**
     * Batch currently being returned and the index of the next row in it.
     */
    protected ArrayList<Tuple> rows;
    protected int pos;
    protected Relation relation;
    
    protected String url;
    protected String tableName;
    protected HashMap<String, String> parameters;
    protected Properties properties;
    
    /**
     * Request parameters without the limit and last-row entries; each batch copies them and sets
     * its own range.
     */
    private HashMap<String, String> basicParams;
    private int batchSize;
    private int limit;
    private int firstrow;
    private int savedLimit;
    private int lastrow;
    
    /**
     * Read and written from more than one thread, hence volatile; done ends the scan and
     * moreThreads stops new batch requests.
     */
    private volatile boolean done;
    private volatile boolean moreThreads;
    private int numThreads;
    private ExecutorService executor;
    
    /**
     * One entry per requested batch, in request order; a slot is set to null once its results are
     * taken.
     */
    private List<ServiceNowRetrieveDataThread> threads;
    /**
     * Index of the batch whose rows are currently being returned.
     */
    private int threadPos;

    public ServiceNowScan(String url, String tableName, HashMap<String, String> parameters, Relation relation, Properties prop)
    {
    	this.url = url;
    	this.tableName = tableName;
    	this.parameters = parameters;
    	this.relation = relation;
        this.properties = prop;
        setOutputRelation(relation);
        
        basicParams = new HashMap<String, String>();
    	basicParams.putAll(parameters);
        basicParams.remove("__limit");
        basicParams.remove("__last_row");
        
        batchSize = SNowQuery.getBatchSize(properties);
        limit = SNowQuery.getLimit(parameters);
        firstrow = SNowQuery.getOffset(parameters);
        savedLimit = limit;
        lastrow = batchSize;
        done = false;
        moreThreads = true;
        numThreads = ServerConnection.getThreads(prop);
        executor = Executors.newFixedThreadPool(numThreads);
        threads = Collections.synchronizedList(new ArrayList<ServiceNowRetrieveDataThread>());
        threadPos = 0;
    }
    
    private synchronized ServiceNowRetrieveDataThread createThread() throws SQLException{
    	// Returns null once requests are stopped while the scan is still running, so extra calls
    	// create nothing.
    	if(!moreThreads && !done){
    		return null;
    	}
    	HashMap<String, String> params = new HashMap<String, String>();
    	params.putAll(basicParams);
        params.put("__first_row", ""+firstrow);
        // With batch size 100, offset 0 and limit 250, successive calls request 0 to 100, 100 to
        // 200 and 200 to 250; firstrow then reaches 300 and moreThreads is cleared.
        params.put("__last_row", ""+Math.min(lastrow+firstrow, savedLimit));
        firstrow += batchSize;
        if(firstrow >= savedLimit){
        	moreThreads = false;
        }
        ServiceNowRetrieveDataThread t = new ServiceNowRetrieveDataThread(url, tableName, params, 
        		relation, properties, url + " Parameters: " + params);
        // Added before start so its list index matches its request order.
        threads.add(t);
        t.start();
        return t;
    }
    
    private ArrayList<Tuple> getThreadResults(int num) throws SQLException{
    	// An index past the last requested batch means there is nothing to wait for.
    	if(num >= threads.size()){
    		return null;
    	}
    	ServiceNowRetrieveDataThread t = threads.get(num);
    	try{
			// Blocks until that batch finishes, so rows come out in request order even if later
			// batches finish first.
			t.join();
		}catch(InterruptedException e){
			Thread.currentThread().interrupt();
			throw new SQLException(e);
		}
    	// The slot is cleared and the results detached from the thread so the batch can be freed
    	// once consumed.
    	threads.set(num, null);
		
    	
		if(t.getStatus() == Status.COMPLETE || t.getStatus() == Status.RESULTS_READY){
			ArrayList<Tuple> res = t.getResults();
			if(res != null){
				t.setResults(null);
				return res;
			}
			//probably already saved results somehow
			done = true;
		}else if(t.getStatus() == Status.NO_RESULTS){
			// NO_RESULTS ends the scan; ERROR is raised to the caller with the thread's error.
			done = true;
		}else if(t.getStatus() == Status.ERROR){
			throw new SQLException(t.getError());
		}
		
		return null;
    }
    
    @Override
    public void init() throws SQLException
    {
    	// Starts numThreads batch requests ahead of the consumer, then waits for the first.
    	for(int i = 0; i < numThreads; i++){
    		createThread();
    	}
    	rows = getThreadResults(0);
    	pos = 0;
    }

    public boolean next(Tuple t) throws SQLException
    {
     	if(done){
    		return false;
    	}
    	if(pos >= rows.size()){
    		//happens when you reach the end of the current array
    		for(int i = threadPos; i < threads.size(); i++){
    			// A pending batch that found no rows or failed means later ranges are not
    			// requested.
    			if(threads.get(i) != null && (threads.get(i).getStatus() == Status.NO_RESULTS ||
    					threads.get(i).getStatus() == Status.ERROR)){
    				moreThreads = false;
    			}
    		}
    		
    		//Start new threads
    		for(int i = 0; i <= numThreads - (threads.size()-threadPos); i++){
    			createThread();
    		}
    		threadPos++;
    		rows = getThreadResults(threadPos);
    		pos = 0;
    		if(done || rows == null){
    			done = true;
    			return false;
    		}
    	}
    	
        // Copies the buffered row's values into the caller's tuple.
        t.setValues(rows.get(pos).getValues());
        pos++;
        incrementRowsOut();
        return true;
    }

    public void close() throws SQLException
    {
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder(250);
        sb.append("SERVICENOW SCAN: ");
        return sb.toString();
    }

    @Override
    public String getName() {
        return "SERVICENOW SCAN";
    }

    @Override
    public String getDescription() {
        return "SERVICENOW SCAN";
    }
    
    /**
     * Background loop that requests batches while fewer than numThreads are outstanding and hands
     * them to the executor until done is set, then shuts the executor down and spins until it
     * terminates.
     */
    private class RetrieveThread extends Thread{
    	@Override
    	public void run(){
    		int submittedThreads = 0;
    		int maxSubmittedThreads = numThreads;
    		while(!done){
    			if(moreThreads && threads.size()-threadPos < maxSubmittedThreads){
    				ServiceNowRetrieveDataThread t = null;
    				try {
						t = createThread();
					} catch (SQLException e) {
						e.printStackTrace();
					}
    				executor.execute(t);
    				submittedThreads++;
    			}
    			Thread.yield();
    		}
    		System.out.println("Before done");
    		executor.shutdown();
    		while(!executor.isTerminated()){
    		
    		}
    		System.out.println("Done");
    	}
    }
}
