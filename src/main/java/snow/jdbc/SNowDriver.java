package snow.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import unity.generic.jdbc.DriverImpl;

/**
 * JDBC driver for ServiceNow: jdbc:snow://instance-host[?key=value&...].
 * Properties: user, password, tables (comma list), schema, rebuildschema, batchsize, threads.
 */
public class SNowDriver extends DriverImpl {

	static {
		try {
			// Loading the class registers it with DriverManager. A failure aborts class loading.
			DriverManager.registerDriver(new SNowDriver());
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public SNowDriver() {
		super("jdbc:snow://");
	}

	/**
	 * Connects with a copy of info plus the URL's ?key=value parameters.
	 */
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			// Returning null for a foreign URL lets DriverManager try its other drivers.
			return null;
		}
		Properties p = new Properties();
		String host = parseURL(url, info, p);
		return new SNowConnection(url, host, p);
	}
}
