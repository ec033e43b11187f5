package splunk.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

import unity.generic.jdbc.DriverImpl;
import unity.jdbc.UnityDriver;

/**
 * JDBC driver for Splunk: jdbc:splunk://host:port[?name=value&...]. The host and port become the
 * "url" and "port" properties unless given (the port defaults to Splunk's management port 8089).
 */
public class SplunkDriver extends DriverImpl
{
	static
	{
		try {
			DriverManager.registerDriver(new SplunkDriver());
		} catch (SQLException e) {
			throw new RuntimeException("Failed to register the Splunk driver: " + e);
		}
	}

	public SplunkDriver()
	{
		super("jdbc:splunk://");
	}

	public Connection connect(String url, Properties info) throws SQLException
	{
		if (!acceptsURL(url))
			return null;
		Properties prop = new Properties();
		String host = parseURL(url, info, prop);
		// The last colon splits host from port: "myhost:8000" gives url "myhost" and port "8000",
		// and "myhost" alone gives port 8089.
		int pos = host.lastIndexOf(':');
		// Values from the URL are used only when info and the URL parameters do not already set
		// url or port.
		if (prop.getProperty("url") == null)
			prop.setProperty("url", pos < 0 ? host : host.substring(0, pos));
		if (prop.getProperty("port") == null)
			prop.setProperty("port", pos < 0 ? "8089" : host.substring(pos + 1));
		// The connection gets host as written in the URL, not the JDBC URL.
		return new SplunkConnection(host, prop);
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
		// Versions are those of UnityDriver.
		return UnityDriver._MAJORVERSION;
	}

	public int getMinorVersion()
	{
		return UnityDriver._MINORVERSION;
	}
}
