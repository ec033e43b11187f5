package snow.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * JDBC driver for ServiceNow: jdbc:snow://instance-host[?key=value&...].
 * Properties: user, password, tables (comma list), schema, rebuildschema, batchsize, threads.
 */
public class SNowDriver implements Driver {

	public static final String JDBC_URL = "jdbc:snow://";

	static {
		try {
			DriverManager.registerDriver(new SNowDriver());
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public boolean acceptsURL(String url) {
		return url != null && url.toLowerCase().startsWith(JDBC_URL);
	}

	/**
	 * Connects with a copy of info plus the URL's ?key=value parameters.
	 */
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Properties p = new Properties();
		if (info != null) {
			p.putAll(info);
		}
		String host = url.substring(JDBC_URL.length());
		int q = host.indexOf('?');
		if (q >= 0) {
			for (String kv : host.substring(q + 1).split("&")) {
				int e = kv.indexOf('=');
				if (e > 0) {
					p.setProperty(kv.substring(0, e), kv.substring(e + 1));
				}
			}
			host = host.substring(0, q);
		}
		return new SNowConnection(url, host, p);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
