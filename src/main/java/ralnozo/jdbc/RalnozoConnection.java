package ralnozo.jdbc;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Properties;

import ralnozo.conn.ServerConnection;

import unity.generic.jdbc.QueryConnection;

/**
 * Connection to the Ralnozo web API. Made by RalnozoDriver.
 */
public class RalnozoConnection extends QueryConnection {

	/**
	 * @param url the JDBC URL
	 * @param host host[:port][/path] of the API
	 * @param info connection properties
	 */
	public RalnozoConnection(String url, String host, Properties info) throws SQLException {
		super(url, info, c -> new ServerConnection(host, c));
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return new RalnozoDatabaseMetaData(this, connection);
	}
}
