package ralnozo.jdbc;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import ralnozo.conn.ServerConnection;

import unity.generic.jdbc.ConnectionImpl;

/**
 * Connection to the Ralnozo web API. Made by RalnozoDriver.
 */
public class RalnozoConnection extends ConnectionImpl {

	/**
	 * @param url the JDBC URL
	 * @param host host[:port][/path] of the API
	 * @param info connection properties
	 */
	public RalnozoConnection(String url, String host, Properties info) throws SQLException {
		this.url = url;
		clientInfo = info;
		connection = new ServerConnection(host, this);
		// Connecting inside the constructor means a failed connect throws SQLException and no
		// connection object is returned.
		connection.connect(info);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		checkOpen();
		// Holdability is not passed on to the statement.
		return new RalnozoStatement(this, connection, resultSetType, resultSetConcurrency);
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		// A new metadata object is built on every call.
		return new RalnozoDatabaseMetaData(this, connection);
	}
}
