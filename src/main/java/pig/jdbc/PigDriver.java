package pig.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Logger;

/**
 * The JDBC driver of the Pig connector. URLs have the form
 * jdbc:pig://server[:port]/dbname[?key=value&key=value]; the parameters after '?' (schema,
 * validation, rebuildschema, ...) are added to the connection properties.
 */
public class PigDriver implements Driver
{
	public static final String JDBC_URL = "jdbc:pig://";

	static
	{
		try {
			DriverManager.registerDriver(new PigDriver());
		} catch (SQLException e) {
			throw new RuntimeException("Failed to register the Pig driver: " + e);
		}
	}

	@Override
	public boolean acceptsURL(String url)
	{
		return url != null && url.toLowerCase().startsWith(JDBC_URL);
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException
	{
		if (!acceptsURL(url))
			return null;
		Properties prop = new Properties();
		if (info != null)
			prop.putAll(info);
		String rest = url.substring(JDBC_URL.length());
		int pos = rest.indexOf('?');
		if (pos >= 0) {
			StringTokenizer tok = new StringTokenizer(rest.substring(pos + 1), "=&;");
			while (tok.hasMoreTokens()) {
				String key = tok.nextToken();
				if (tok.hasMoreTokens())
					prop.setProperty(key, tok.nextToken());
			}
			rest = rest.substring(0, pos);
		}
		pos = rest.indexOf('/');
		String server = (pos < 0) ? rest : rest.substring(0, pos);
		String dbname = (pos < 0) ? "" : rest.substring(pos + 1);
		int port = 0;
		pos = server.indexOf(':');
		if (pos >= 0) {
			try {
				port = Integer.parseInt(server.substring(pos + 1));
			} catch (NumberFormatException e) {
				throw new SQLException("Invalid port in URL: " + url);
			}
			server = server.substring(0, pos);
		}
		return new PigConnection(url, server, port, dbname, prop);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
	{
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion()
	{
		return 1;
	}

	@Override
	public int getMinorVersion()
	{
		return 0;
	}

	@Override
	public boolean jdbcCompliant()
	{
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException("Not supported.");
	}
}
