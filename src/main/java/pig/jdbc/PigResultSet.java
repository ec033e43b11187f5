package pig.jdbc;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.TableData;
import unity.engine.Tuple;
import unity.generic.jdbc.ResultSetImpl;

/**
 * The result set of a Pig query: its rows are read from the query's output files through the
 * server connection.
 */
public class PigResultSet extends ResultSetImpl
{
	private TableData data;

	public PigResultSet(TableData data, Relation relation, int resultSetType, PigStatement stmt)
	{
		super(relation, resultSetType, stmt);
		this.data = data;
	}

	@Override
	protected boolean fetch(int row, Tuple t) throws SQLException
	{
		return data.get(row, t);
	}

	@Override
	protected int size() throws SQLException
	{
		return data.size();
	}
}
