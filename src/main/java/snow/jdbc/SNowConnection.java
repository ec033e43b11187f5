package snow.jdbc;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Properties;

import snow.conn.ServerConnection;

import unity.generic.jdbc.QueryConnection;

/**
 * Connection to a ServiceNow instance over its SOAP web services. Made by SNowDriver.
 */
public class SNowConnection extends QueryConnection {

	/**
	 * @param url the JDBC URL
	 * @param host host of the instance (no port: HTTPS on 443)
	 * @param info connection properties
	 */
	public SNowConnection(String url, String host, Properties info) throws SQLException {
		super(url, info, c -> new ServerConnection(host, c));
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return new SNowDatabaseMetaData(this, connection);
	}
}
