package unity.operators;

import com.splunk.Event;
import com.splunk.MultiResultsReaderJson;
import com.splunk.SearchResults;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import splunk.conn.ServerConnection;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.engine.TypeValue;

/**
 * Scans the events of a Splunk export, buffering up to the first 10000 to fix the field list and
 * types before any row is returned.
 */
public class SplunkScan extends Operator
{
	private static final long serialVersionUID = 1L;

	protected ArrayList<Tuple> rows;
	protected int pos;

	protected Relation relation;

	private MultiResultsReaderJson multiResultsReader;
	private boolean noFieldList;
	
	private Iterator<SearchResults> iterator;
	private Iterator<Event> eventIterator;
	private boolean isComplete;
	private boolean sampledAll;
	
	private TypeValue tv = new TypeValue();
	
	/**
	 * constructor - requires the relation with its attributes
	 * 
	 * @param multiResultsReader
	 * @param r
	 */
	public SplunkScan(MultiResultsReaderJson multiResultsReader, Relation r)
	{
		this.multiResultsReader = multiResultsReader;
		this.relation = r;
		
		// With no attributes given, the field list is instead built from the keys seen in the
		// sample.
		this.noFieldList = (relation.getNumAttributes() == 0) || 
				(relation.getAttribute(0) == null);
		
		setOutputRelation(r);
	}

	@Override
	public void init() throws SQLException
	{
		// Started once only: getRecordsExport already calls init, and a new iterator loses the sample.
		if (iterator != null)
			return;
		pos = 0;
		isComplete = false;
		
		rows = new ArrayList<Tuple>(1);
		iterator = multiResultsReader.iterator();
		// No result set at all means the scan is complete and no sample is read.
		if (iterator.hasNext())
		{
			SearchResults searchResults = iterator.next();
			eventIterator = searchResults.iterator();
		} else
		{
			this.isComplete = true;
		}
		
		Attribute[]attr = null;
		int numAttr = 0;
		int i = 0;
		
		// Get some of the results to figure out the attributes
		if (!isComplete)
		{
			int numSample = 10000;
			ArrayList<Event>events = new ArrayList<Event>(numSample);
			
			// Get a sample of the results for establishing the types
			// Also collect a list of all field names if not already specified
			if (this.noFieldList)
			{
				TreeSet<String>flds = new TreeSet<String>();
				
				for (i=0; i<numSample; i++)
				{
					Event event = getNextEvent();
					if (event == null) break;
					events.add(event);
					
					flds.addAll(event.keySet()); 
				}
				// The TreeSet keeps each field once, in sorted name order, across all sampled
				// events.
				Relation.createRelationNoTypes(relation, flds);
			} else
			{
				// Get a sample of the results
				for (i=0; i<numSample; i++)
				{
					Event event = getNextEvent();
					if (event == null) break;
					
					events.add(event);
				} 
			}
			// Stopping short of numSample means the reader ran dry, so next() returns nothing past
			// the buffered rows.
			sampledAll = (i < numSample);
			
			// Get the number of attributes and a sample of the data
			attr = relation.getAttributes();
			numAttr = relation.getNumAttributes();
			
			// No field in any sampled event yields a single placeholder column so the relation is
			// never empty.
			if (numAttr == 0) {
				// meaning no results 
				attr = new Attribute[1];
				attr[0] = new Attribute("No_Search_Results_Returned", Types.VARCHAR, 100);
				relation.setAttributes(attr);
				
			}
			
			rows = new ArrayList<Tuple>(events.size());
			for (i=0; i<events.size(); i++)
			{
				Event event = events.get(i);
				rows.add(ServerConnection.buildTuple(relation, attr, numAttr, event, tv));
			}
		}

		Relation.verifyAttributeTypes(relation, 10000000);
		
		// Get the number of attributes
		numAttr = relation.getNumAttributes();
		
		// Repeated here for the case where no result set existed and sampling was skipped.
		if (numAttr == 0) {
			// meaning no results 
			attr = new Attribute[1];
			attr[0] = new Attribute("No_Search_Results_Returned", Types.VARCHAR, 100);
			relation.setAttributes(attr);
			
		}

	}
	
	private Event getNextEvent()
	{
		
		// Moves on to later result sets until one has an event; returns null and marks completion
		// once the reader is exhausted.
		while (!eventIterator.hasNext())
		{
			eventIterator = null;
			while (iterator.hasNext())
			{
				SearchResults searchResults = iterator.next();
				if (searchResults.isPreview())
				{
				} 
				eventIterator = searchResults.iterator();
				if (eventIterator != null) break;
			}

			if (eventIterator == null) isComplete = true;
			if (isComplete) return null;
			
		}
		return eventIterator.next();
	}

	@Override
	public boolean next(Tuple t) throws SQLException
	{
		// Return the sampled rows first, then read the remaining events
		if (pos < rows.size())
		{
			t.setValues(rows.get(pos).getValues());
			pos++;
			incrementRowsOut();
			return true;
		}
		
		if (isComplete || sampledAll) return false;
		
		Event event = getNextEvent();
		if (event == null) return false;
		
		// Build the tuple
		Attribute []attr = relation.getAttributes();
		Object vals[] = t.getValues();
		// The caller's value array is reused when it has room for every attribute.
		if (vals == null || vals.length < attr.length)
		{
			vals = new Object[attr.length];
			t.setValues(vals);
		}
		
		ServerConnection.buildTuple(t, attr, attr.length, event, tv);
		incrementRowsOut();
		return true;
	}

	@Override
	public void close() throws SQLException
	{
		try
		{
			multiResultsReader.close();
		} catch (IOException ex)
		{
			throw new SQLException(ex);
		}
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder(250);
		sb.append("SPLUNK EXPORT SCAN: ");

		return sb.toString();
	}

	@Override
	public String getName()
	{
		return "SPLUNK EXPORT SCAN";
	}

	@Override
	public String getDescription()
	{
		return "SPLUNK EXPORT SCAN";
	}
	
}
