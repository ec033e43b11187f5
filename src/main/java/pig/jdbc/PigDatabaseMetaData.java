package pig.jdbc;

import java.sql.SQLException;

import unity.engine.IServerConnection;
import unity.generic.jdbc.DatabaseMetaDataImpl;

/**
 * The implementation of DatabaseMetaData
 */
public class PigDatabaseMetaData extends DatabaseMetaDataImpl
{
	/**
	 * Public constructor
	 * @param c the database connection
	 * @param serverConnection the database server connection
	 */
	public PigDatabaseMetaData(PigConnection c, IServerConnection serverConnection)
	{
		super(c, serverConnection, new PigDriver());
		// CATALOG is set after the superclass constructor runs, so the superclass constructor does
		// not see this value.
		CATALOG = "pig";
	}
	
	/**
	 * Gets the database product name.
	 * @return the database product name
	 */
	@Override
	public String getDatabaseProductName() throws SQLException
	{
		return "PigDB";
	}

	/**
	 * The driver name.
	 * 
	 * @return the driver name
	 * @throws SQLException 
	 */
	@Override
	public String getDriverName() throws SQLException
	{
		return "Pig JDBC";
	}
}
