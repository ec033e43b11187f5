package mongodb.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * JDBC driver for MongoDB. URL: jdbc:mongo://host[:port][,host[:port]...]/database[?key=value&...].
 * The port defaults to 27017; the URL parameters are added to the connection properties.
 */
public class MongoDriver implements Driver {
    private static final String JDBC_URL = "jdbc:mongo://";

    static {
        try {
            DriverManager.registerDriver(new MongoDriver());
        } catch (SQLException e) {
            throw new RuntimeException("Failed to register the MongoDB driver: " + e);
        }
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(JDBC_URL);
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        Properties p = new Properties();
        if (info != null)
            p.putAll(info);
        String rest = url.substring(JDBC_URL.length());
        int q = rest.indexOf('?');
        if (q >= 0) {
            for (String kv : rest.substring(q + 1).split("[&;]")) {
                int e = kv.indexOf('=');
                if (e > 0)
                    p.setProperty(kv.substring(0, e), kv.substring(e + 1));
            }
            rest = rest.substring(0, q);
        }
        int s = rest.indexOf('/');
        String dbname = s < 0 ? "" : rest.substring(s + 1);
        if (dbname.isEmpty() && !p.containsKey("dbname"))
            throw new SQLException("No database name in the URL: " + url);
        ArrayList<String> servers = new ArrayList<String>();
        ArrayList<Integer> ports = new ArrayList<Integer>();
        for (String hp : (s < 0 ? rest : rest.substring(0, s)).split(",")) {
            int c = hp.lastIndexOf(':');
            try {
                ports.add(c < 0 ? 27017 : Integer.parseInt(hp.substring(c + 1)));
            } catch (NumberFormatException e) {
                throw new SQLException("Invalid port in the URL: " + url);
            }
            servers.add(c < 0 ? hp : hp.substring(0, c));
        }
        return new MongoConnection(url, servers, ports, dbname, p);
    }

    public int getMajorVersion() { return 1; }
    public int getMinorVersion() { return 0; }
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) { return new DriverPropertyInfo[0]; }
    public boolean jdbcCompliant() { return false; }
    public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }
}
