package unity.util;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

/**
 * The Authenticator that the web connectors install as the JVM's default. It
 * holds one user name and password for each server (host and port) that was
 * registered, and gives them only to that server, never to a proxy or to
 * another host.
 */
public class SecureAuthenticator extends Authenticator {

	private static SecureAuthenticator instance = null;

	/** key: "protocol://host:port" in lower case */
	private final HashMap<String, PasswordAuthentication> credentials = new HashMap<String, PasswordAuthentication>();

	private SecureAuthenticator() {
	}

	/**
	 * Returns the one SecureAuthenticator.
	 */
	public static synchronized SecureAuthenticator getInstance() {
		if (instance == null) {
			instance = new SecureAuthenticator();
		}
		return instance;
	}

	/**
	 * Registers the user name and password for the server of a URL (its
	 * protocol, host and port). A later registration for the same server
	 * replaces it.
	 * 
	 * @param url	a URL of the server
	 * @param auth	user name and password
	 */
	public synchronized void register(URL url, PasswordAuthentication auth) {
		credentials.put(key(url.getProtocol(), url.getHost(), port(url)), auth);
	}

	/**
	 * Gives the registered user name and password when the requesting server
	 * is one that was registered.
	 */
	@Override
	protected synchronized PasswordAuthentication getPasswordAuthentication() {
		if (getRequestorType() != RequestorType.SERVER) {
			return null;
		}
		URL url = getRequestingURL();
		String protocol = (url != null) ? url.getProtocol() : getRequestingProtocol();
		String host = getRequestingHost();
		if (host == null && url != null) {
			host = url.getHost();
		}
		int port = getRequestingPort();
		if (port <= 0 && url != null) {
			port = port(url);
		}
		if (protocol == null || host == null) {
			return null;
		}
		return credentials.get(key(protocol, host, port));
	}

	private static int port(URL url) {
		int port = url.getPort();
		return (port < 0) ? url.getDefaultPort() : port;
	}

	private static String key(String protocol, String host, int port) {
		return (protocol + "://" + host + ":" + port).toLowerCase(Locale.ROOT);
	}
}
