package pig.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import unity.generic.jdbc.DriverImpl;

/**
 * The JDBC driver of the Pig connector. URLs have the form
 * jdbc:pig://server[:port]/dbname[?key=value&key=value]; the parameters after '?' (schema,
 * validation, rebuildschema, ...) are added to the connection properties.
 */
public class PigDriver extends DriverImpl
{
	static
	{
		try {
			DriverManager.registerDriver(new PigDriver());
		} catch (SQLException e) {
			throw new RuntimeException("Failed to register the Pig driver: " + e);
		}
	}

	public PigDriver()
	{
		super("jdbc:pig://");
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException
	{
		if (!acceptsURL(url))
			return null;
		Properties prop = new Properties();
		String rest = parseURL(url, info, prop);
		int pos = rest.indexOf('/');
		// The server part ends at the first '/'; without one the database name is empty.
		String server = (pos < 0) ? rest : rest.substring(0, pos);
		String dbname = (pos < 0) ? "" : rest.substring(pos + 1);
		// Without a ':' the port stays 0.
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
}
