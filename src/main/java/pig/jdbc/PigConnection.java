package pig.jdbc;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.ResourceBundle;

import pig.conn.ServerConnection;

import unity.generic.jdbc.ConnectionImpl;
import unity.jdbc.UnityDriver;

/**
 * Implements the JDBC Connection interface that connects an application to a
 * data source over the network.  The connection is made through the driver so
 * a application never instantiates this class.
 */
public class PigConnection extends ConnectionImpl
{
	/**
	 * The resource bundle is loaded once per class, using the locale field inherited from
	 * ConnectionImpl, so the error messages thrown below come from it.
	 */
	static
	{
		resources = ResourceBundle.getBundle("resources/pig/PigConnection", locale);
	}
	
	/**
	 * Public constructor to create a connection to a database.
	 * 
	 * @param url
	 * @param serverName
	 * @param port
	 * @param dbname
	 * @param info
	 * @throws SQLException
	 */
	public PigConnection(String url, String serverName, int port, String dbname, Properties info) throws SQLException
	{
		this.url = url;
		clientInfo = info;
		if (clientInfo == null)
			clientInfo = new Properties();
		//check if server says database name is different, if so use that
		if (clientInfo.containsKey("dbname"))
			dbname = clientInfo.getProperty("dbname");
		if (UnityDriver.DEBUG) System.out.println("Database to connect to:.  URL:  " + 
						serverName + " Port: " + port + " Database name: " + dbname);
		// The url, serverName and port arguments are not passed on; the server connection receives
		// only the client properties.
		connection = new ServerConnection();
		connection.connect(clientInfo);
	}


	/**
	 * Overridden to create a non-global statement as the default
	 * statement to be used.
	 * 
	 * @param resultSetType The result set type, i.e., 
	 * ResultSet.TYPE_FORWARD_ONLY, ResultSet.TYPE_SCROLL_INSENSITIVE, 
	 * or ResultSet.TYPE_SCROLL_SENSITIVE.
	 * @param resultSetConcurrency the result set concurrency.  Only CONCUR_READ_ONLY
	 * is supported.
	 * @return the new statement
	 * @throws SQLException
	 */
	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{	
		// Only the scroll-sensitive type and the updatable concurrency are rejected; any other
		// type or concurrency value is passed to the statement unchanged.
		if (resultSetType == ResultSet.TYPE_SCROLL_SENSITIVE)
			throw new SQLException(resources.getString("nosupportScrollSensitive"));
		if (resultSetConcurrency == ResultSet.CONCUR_UPDATABLE)
			throw new SQLException(resources.getString("nosupportConcurUpdatable"));
		//no other result set types or concurrency supported!   
		return new PigStatement(this, connection, resultSetType, resultSetConcurrency);
	}
	
	@Override
	public DatabaseMetaData getMetaData() throws SQLException
	{
		return new PigDatabaseMetaData(this, connection);
	}
	
	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		// Prepared statements are not created here; callers of either overload receive null rather
		// than an exception.
		return null;
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException
	{
		return null;
	}

}
