package splunk.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import unity.jdbc.UnityDriver;

/**
 * JDBC driver for Splunk: jdbc:splunk://host:port[?name=value&...]. The host and port become the
 * "url" and "port" properties unless given (the port defaults to Splunk's management port 8089).
 */
public class SplunkDriver implements Driver
{
	private static final String PREFIX = "jdbc:splunk://";

	static
	{
		try {
			DriverManager.registerDriver(new SplunkDriver());
		} catch (SQLException e) {
			throw new RuntimeException("Failed to register the Splunk driver: " + e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException
	{
		if (!acceptsURL(url))
			return null;
		Properties prop = new Properties();
		if (info != null)
			prop.putAll(info);
		String host = url.substring(PREFIX.length());
		int pos = host.indexOf('?');
		if (pos >= 0) {
			for (String param : host.substring(pos + 1).split("&")) {
				int eq = param.indexOf('=');
				if (eq > 0)
					prop.setProperty(param.substring(0, eq), param.substring(eq + 1));
			}
			host = host.substring(0, pos);
		}
		pos = host.lastIndexOf(':');
		if (prop.getProperty("url") == null)
			prop.setProperty("url", pos < 0 ? host : host.substring(0, pos));
		if (prop.getProperty("port") == null)
			prop.setProperty("port", pos < 0 ? "8089" : host.substring(pos + 1));
		return new SplunkConnection(host, prop);
	}

	public boolean acceptsURL(String url)
	{
		return url != null && url.startsWith(PREFIX);
	}

	/**
	 * The properties the connection reads, with the values given in info.
	 */
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
	{
		String[] names = { "user", "password", "url", "port", "schema", "rebuildschema", "maxcsvrows" };
		DriverPropertyInfo[] props = new DriverPropertyInfo[names.length];
		for (int i = 0; i < names.length; i++)
			props[i] = new DriverPropertyInfo(names[i], info == null ? null : info.getProperty(names[i]));
		return props;
	}

	public int getMajorVersion()
	{
		return UnityDriver._MAJORVERSION;
	}

	public int getMinorVersion()
	{
		return UnityDriver._MINORVERSION;
	}

	public boolean jdbcCompliant()
	{
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException("No logging.");
	}
}
