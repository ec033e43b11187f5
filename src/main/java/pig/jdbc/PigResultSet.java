package pig.jdbc;

import unity.engine.Relation;
import unity.engine.TableData;
import unity.generic.jdbc.TableResultSet;

/**
 * The result set of a Pig query: its rows are read from the query's output files through the
 * server connection.
 */
public class PigResultSet extends TableResultSet
{
	/**
	 * Rows come from data, column descriptions from relation; stmt is the statement that produced
	 * it.
	 */
	public PigResultSet(TableData data, Relation relation, int resultSetType, PigStatement stmt)
	{
		super(data, relation, resultSetType, stmt);
	}
}
