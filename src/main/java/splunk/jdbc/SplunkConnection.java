package splunk.jdbc;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import splunk.conn.ServerConnection;

import unity.generic.jdbc.ConnectionImpl;
import unity.generic.jdbc.DatabaseMetaDataImpl;

/**
 * Connection to a Splunk server: its tables are the saved searches, the indexes (idx_name) and
 * DynamicSearch. Queries are turned into searches; what cannot be is run by Unity.
 */
public class SplunkConnection extends ConnectionImpl
{
	/**
	 * @param url host:port of the server
	 * @param info properties (user, password, url, port, schema, rebuildschema, maxcsvrows)
	 */
	public SplunkConnection(String url, Properties info) throws SQLException
	{
		// For this connector url is the host[:port] part from the driver, not the full JDBC URL.
		this.url = url;
		clientInfo = info;
		connection = new ServerConnection(url, this);
		connection.connect(clientInfo);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		checkOpen();
		// The cast needs the connection built in the constructor to be the Splunk
		// ServerConnection.
		return new SplunkStatement(this, (ServerConnection) connection, resultSetType, resultSetConcurrency);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		checkOpen();
		// Prepared statements get the SQL text at creation, on the same server connection.
		return new SplunkPreparedStatement(this, (ServerConnection) connection, sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException
	{
		// The generic metadata class is used here, and no catalog name is set.
		return new DatabaseMetaDataImpl(this, connection, new SplunkDriver());
	}
}
