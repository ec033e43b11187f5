package ralnozo.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import unity.generic.jdbc.DriverImpl;

/**
 * JDBC driver for the Ralnozo web API: jdbc:ralnozo://host[:port][/path][?key=value&...].
 * Properties: password (the API key), tables (comma list of DB/CODE), schema, rebuildschema.
 */
public class RalnozoDriver extends DriverImpl {

	static {
		try {
			// Loading the class registers it with DriverManager. A failure aborts class loading.
			DriverManager.registerDriver(new RalnozoDriver());
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public RalnozoDriver() {
		super("jdbc:ralnozo://");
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
		return new RalnozoConnection(url, host, p);
	}
}
