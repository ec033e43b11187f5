package pig.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import org.apache.pig.ExecType;
import org.apache.pig.backend.executionengine.ExecJob;
import org.apache.pig.PigServer;

/**
 * Thin wrapper class around an array list of PigOperation(scripts). Used by
 * query executor to execute a query script
 */

public class PigQuery
{
	/** List of operations to be applied on data */
	private ArrayList<PigOperation> statements;

	/** File path to persist Pig script execution results */
	private String outputPath;

	/**
	 * Constructor
	 * 
	 * @param statements
	 *            List of operations to be applied on data
	 */
	public PigQuery(ArrayList<PigOperation> statements)
	{
		this.statements = statements;
	}

	/**
	 * @return String representation of this Query
	 */
	@Override
	public String toString()
	{
		// The initial capacity of 1000 characters only presizes the builder; longer scripts grow
		// it as needed.
		StringBuilder builder = new StringBuilder(1000);
		if (statements != null)
		{
			for (PigOperation op : statements)
			{
				builder.append(op.toString());
				builder.append('\n');
			}
		}
		return builder.toString();
	}

	/**
	 * Invokes Pig script execution using Mapreduce. Script is dumped to
	 * outputPath
	 * 
	 * @throws SQLException
	 */
	public void execute() throws SQLException
	{
		System.out.println("Executing Pig Query script");
		Properties prop = new Properties();
		prop.put("fs.default.name", "hdfs://hadoop.example");
		prop.put("mapred.job.tracker", "hadoop.example:9001");
		PigServer pigServer = null;
		try
		{
			pigServer = new PigServer(ExecType.MAPREDUCE, prop);

			Date currentDate = new Date();
			// The output path is made unique per run by the current time in milliseconds, so two
			// executions within the same millisecond would share one path.
			outputPath = "/tmp/pig_" + currentDate.getTime();

			// Any file left at the output path is removed before the store writes to it.
			pigServer.deleteFile(outputPath);
			String lastAlias = "";

			StringBuilder buf = new StringBuilder();
			for (int i = 0; i < statements.size(); i++)
			{
				buf.append(statements.get(i));
				buf.append("\n");
				// The alias of the final operation is the one stored, so the operations must be
				// ordered with the result-producing step last. With an empty list the alias stays
				// empty.
				lastAlias = statements.get(i).getAlias();
			}

			pigServer.registerQuery(buf.toString());
			ExecJob job = pigServer.store(lastAlias, outputPath);
			// A failed job does not throw; its status says so.
			if (job.getStatus() == ExecJob.JOB_STATUS.FAILED)
				throw new SQLException("Pig job failed: " + job.getException());
		} catch (Exception e)
		{
			// Every Pig or Hadoop failure, including a failed server start, is rethrown as an
			// SQLException.
			throw new SQLException(e);
		} finally
		{
			if (pigServer != null)
				pigServer.shutdown();
		}
	}

	/**
	 * Deletes file under outputPath.
	 * 
	 * @throws SQLException
	 */
	public void close() throws SQLException
	{
		Properties prop = new Properties();
		prop.put("fs.default.name", "hdfs://hadoop.example");
		prop.put("mapred.job.tracker", "hadoop.example:9001");
		PigServer pigServer = null;
		try
		{
			pigServer = new PigServer(ExecType.MAPREDUCE, prop);
			// The output path is null until execute has assigned it.
			pigServer.deleteFile(outputPath);
		} catch (Exception e)
		{
			throw new SQLException(e);
		} finally
		{
			if (pigServer != null)
				pigServer.shutdown();
		}
	}

	/**
	 * @return Pig Ouput File Path
	 */
	public String getOutputPath()
	{
		return outputPath;
	}
}
