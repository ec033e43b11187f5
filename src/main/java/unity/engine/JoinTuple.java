package unity.engine;

import java.sql.SQLException;

/**
 * JoinTuple models a tuple for a join query.
 */
public class JoinTuple extends Tuple{

	protected Tuple leftTuple;
	protected Tuple rightTuple;
	protected int numLeft;
	
	/**
	 * numLeft is captured when the left tuple is set. The left tuple must be set again whenever
	 * its field count changes, or getObject will split the indexes wrongly.
	 */
	public void setLeftTuple(Tuple left){
		leftTuple=left;
		numLeft=leftTuple.getNumFields();
	}
	
	public void setRightTuple(Tuple right){
		rightTuple=right;
	}
	
	/**
	 * Any non-Integer value, or an index out of range, is reported as a SQLException that wraps
	 * the cause.
	 */
	@Override
	public int getInt(int loc) throws SQLException {
		try {
			return ((Integer)getObject(loc)).intValue();
		} catch( Exception E) 
		{
			throw new SQLException(E);
		}
	}
	
	@Override
	public String getString(int i) throws SQLException
	{
		// A null field value gives null, as in Tuple.
		Object obj = getObject(i);
		return obj == null ? null : obj.toString();
	}
	
	/*
	 * Indexes below numLeft come from the left tuple, the rest from the right tuple.
	 */
	@Override
	public Object getObject(int i) throws SQLException {
		if (i < numLeft) {
			return leftTuple.getObject(i);
		} else {
			return rightTuple.getObject(i - numLeft);
		}
	}	
}
