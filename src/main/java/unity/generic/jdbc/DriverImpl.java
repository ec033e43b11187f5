package unity.generic.jdbc;

import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Base of the connector drivers. Their URLs start with a prefix (in any case) and may end in
 * ?key=value parameters, separated by '&' or ';', which are added to the connection properties.
 */
public abstract class DriverImpl implements Driver {

    private final String prefix;

    /**
     * The prefix decides which URLs this driver accepts and how much parseURL strips from their
     * start.
     */
    protected DriverImpl(String prefix) {
        this.prefix = prefix;
    }

    public boolean acceptsURL(String url) {
        // Compares the start of the URL with the prefix, ignoring case. A null URL, or one shorter
        // than the prefix, is refused.
        return url != null && url.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /**
     * Puts info and the URL's parameters into props; returns the URL between the prefix and '?'.
     */
    protected String parseURL(String url, Properties info, Properties props) {
        // info is copied first, so URL parameters with the same key replace its values.
        if (info != null)
            props.putAll(info);
        // Assumes that acceptsURL(url) is true. The prefix is cut by its length, whatever case the
        // URL uses.
        String rest = url.substring(prefix.length());
        int q = rest.indexOf('?');
        if (q < 0)
            return rest;
        // For prefix + "db?user=a&x;k=v=w", the method returns "db", sets user=a and k="v=w", and
        // drops x.
        for (String kv : rest.substring(q + 1).split("[&;]")) {
            int e = kv.indexOf('=');
            // Pieces without '=' or with an empty key are skipped. Only the first '=' splits, so a
            // value may contain '='.
            if (e > 0)
                props.setProperty(kv.substring(0, e), kv.substring(e + 1));
        }
        return rest.substring(0, q);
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
        throw new SQLFeatureNotSupportedException("Not supported.");
    }
}
