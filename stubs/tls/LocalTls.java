package tls;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * For the stand-in servers of stubs/ (ServiceNow, Ralnozo), which speak HTTPS on 127.0.0.1: a
 * certificate for localhost and 127.0.0.1 made at start (keytool) in a folder of the run, its trust
 * store (password changeit) beside it, and the client side that trusts it.
 */
public class LocalTls {

	private static final char[] PASS = "changeit".toCharArray();

	/**
	 * Makes the key in the folder keys, writes its trust store there and gives the server's TLS context.
	 */
	public static SSLContext serverContext(File keys) throws Exception {
		String ks = new File(keys, "keystore.p12").getPath();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "stub", "-keyalg", "RSA",
				"-validity", "2", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", ks,
				"-storetype", "PKCS12", "-storepass", "changeit").inheritIO().start();
		if (p.waitFor() != 0)
			throw new IOException("keytool failed");
		KeyStore key = KeyStore.getInstance("PKCS12"), trust = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(ks);
		try {
			key.load(in, PASS);
		} finally {
			in.close();
		}
		trust.load(null, PASS);
		trust.setCertificateEntry("stub", key.getCertificate("stub"));
		OutputStream out = new FileOutputStream(trustStore(keys));
		try {
			trust.store(out, PASS);
		} finally {
			out.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(key, PASS);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	public static File trustStore(File keys) {
		return new File(keys, "truststore.p12");
	}

	/**
	 * Makes HTTPS connections of this JVM trust the certificate made in the folder keys.
	 */
	public static void trustInThisJvm(File keys) throws Exception {
		KeyStore trust = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(trustStore(keys));
		try {
			trust.load(in, PASS);
		} finally {
			in.close();
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
	}

	/** Deletes the folder keys and its files. */
	public static void delete(File keys) {
		for (File f : keys.listFiles())
			f.delete();
		keys.delete();
	}
}
