package snow.jdbc;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import snow.conn.ServerConnection;

import unity.generic.jdbc.ConnectionImpl;

/**
 * Connection to a ServiceNow instance over its SOAP web services. Made by SNowDriver.
 */
public class SNowConnection extends ConnectionImpl {

	/**
	 * @param url the JDBC URL
	 * @param host host of the instance (no port: HTTPS on 443)
	 * @param info connection properties
	 */
	public SNowConnection(String url, String host, Properties info) throws SQLException {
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
		return new SNowStatement(this, connection, resultSetType, resultSetConcurrency);
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		// A new metadata object is built on every call.
		return new SNowDatabaseMetaData(this, connection);
	}
}
