package mongodb.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;

import unity.generic.jdbc.DriverImpl;

/**
 * JDBC driver for MongoDB. URL: jdbc:mongo://host[:port][,host[:port]...]/database[?key=value&...].
 * The port defaults to 27017; the URL parameters are added to the connection properties.
 */
public class MongoDriver extends DriverImpl {

    static {
        try {
            DriverManager.registerDriver(new MongoDriver());
        } catch (SQLException e) {
            throw new RuntimeException("Failed to register the MongoDB driver: " + e);
        }
    }

    public MongoDriver() {
        super("jdbc:mongo://");
    }

    /**
     * Returning null for a foreign URL lets DriverManager try its other drivers.
     */
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        Properties p = new Properties();
        String rest = parseURL(url, info, p);
        int s = rest.indexOf('/');
        String dbname = s < 0 ? "" : rest.substring(s + 1);
        // An empty database name is allowed only when the properties carry a dbname key.
        if (dbname.isEmpty() && !p.containsKey("dbname"))
            throw new SQLException("No database name in the URL: " + url);
        ArrayList<String> servers = new ArrayList<String>();
        ArrayList<Integer> ports = new ArrayList<Integer>();
        // Each host keeps the text after its last ':' as its port: "a,b:27018" gives servers [a,
        // b] and ports [27017, 27018].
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
}
