package ralnozo.stub;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tls.LocalTls;

/**
 * A stand-in for the Ralnozo web API, for tests and tries: an HTTPS server on 127.0.0.1
 * answering from local CSV files <dir>/<DB>/<CODE>.csv (first column Date, yyyy-MM-dd).
 * GET [/prefix]/datasets/DB/CODE.csv and [/prefix]/multisets.csv?columns=DB.CODE.i,... with
 * trim_start, trim_end (inclusive), sort_order (asc, or desc: the default), rows and auth_token
 * (checked only when the server has a key; a wrong key gives 400). Unknown codes give 404.
 * The certificate is made at start (keytool) for localhost and 127.0.0.1; its trust store (password
 * changeit) is getTrustStore().
 * Start: java ralnozo.stub.RalnozoServer [port [dir [key]]] (defaults 8765, stubs/ralnozo/stub/data),
 * then run the client with -Djavax.net.ssl.trustStore=<printed file> -Djavax.net.ssl.trustStorePassword=changeit.
 */
public class RalnozoServer {

	private HttpsServer server;
	private ExecutorService pool = Executors.newFixedThreadPool(10);
	private File dir;
	private String key;
	private File keys;

	public RalnozoServer(int port, String dir, String key) throws Exception {
		this.dir = new File(dir);
		this.key = key;
		keys = Files.createTempDirectory("ralnozostub").toFile();
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(LocalTls.serverContext(keys)));
		server.createContext("/", this::handle);
		server.setExecutor(pool);
	}

	public static void main(String[] args) throws Exception {
		RalnozoServer s = new RalnozoServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
				args.length > 1 ? args[1] : "stubs/ralnozo/stub/data", args.length > 2 ? args[2] : null);
		s.start();
		System.out.println("Ralnozo stand-in on https://127.0.0.1:" + s.getPort() + ", trust store " + s.getTrustStore());
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
		pool.shutdown();
		LocalTls.delete(keys);
	}

	public File getTrustStore() {
		return LocalTls.trustStore(keys);
	}

	/**
	 * Makes HTTPS connections of this JVM trust the stand-in's certificate.
	 */
	public void trustInThisJvm() throws Exception {
		LocalTls.trustInThisJvm(keys);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange ex) throws IOException {
		HashMap<String, String> q = new HashMap<String, String>();
		String query = ex.getRequestURI().getQuery();
		for (String kv : query == null ? new String[0] : query.split("&")) {
			int e = kv.indexOf('=');
			q.put(e < 0 ? kv : kv.substring(0, e), e < 0 ? "" : kv.substring(e + 1));
		}
		String path = ex.getRequestURI().getPath();
		int d = path.indexOf("/datasets/");
		List<String[]> rows = null;
		int code = 200;
		if (key != null && !key.equals(q.get("auth_token"))) {
			code = 400;
		} else if (path.endsWith("/multisets.csv") && q.get("columns") != null) {
			rows = multiset(q.get("columns").split(","));
		} else if (d >= 0 && path.endsWith(".csv")) {
			rows = read(path.substring(d + 10, path.length() - 4));
		}
		if (rows == null) {
			byte[] msg = (code == 400 ? "Invalid API key" : "Not found").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(code == 400 ? 400 : 404, msg.length);
			ex.getResponseBody().write(msg);
			ex.close();
			return;
		}
		String[] header = rows.remove(0);
		String from = q.get("trim_start"), to = q.get("trim_end");
		rows.removeIf(r -> (from != null && r[0].compareTo(from) < 0) || (to != null && r[0].compareTo(to) > 0));
		Comparator<String[]> byDate = Comparator.comparing(r -> r[0]);
		rows.sort("asc".equals(q.get("sort_order")) ? byDate : byDate.reversed());
		if (q.get("rows") != null) {
			rows = rows.subList(0, Math.min(rows.size(), Integer.parseInt(q.get("rows"))));
		}
		rows.add(0, header);
		StringWriter sw = new StringWriter();
		CSVWriter w = new CSVWriter(sw);
		w.writeAll(rows);
		w.close();
		byte[] body = sw.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/csv; charset=utf-8");
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/**
	 * The rows of dataset DB/CODE, header first, or null if there is none.
	 */
	private List<String[]> read(String code) throws IOException {
		File f = new File(dir, code + ".csv");
		if (code.contains("..") || !f.isFile())
			return null;
		CSVReader r = new CSVReader(new FileReader(f));
		try {
			return new ArrayList<String[]>(r.readAll());
		} finally {
			r.close();
		}
	}

	/**
	 * Columns DB.CODE.i (i the column position, or its name) of several datasets joined on Date.
	 * The header is Date, DB.CODE - Column, ...
	 */
	private List<String[]> multiset(String[] columns) throws IOException {
		TreeMap<String, String[]> byDate = new TreeMap<String, String[]>();
		String[] header = new String[columns.length + 1];
		header[0] = "Date";
		for (int c = 0; c < columns.length; c++) {
			int dot = columns[c].lastIndexOf('.');
			if (dot < 0)
				return null;
			String code = columns[c].substring(0, dot), col = columns[c].substring(dot + 1);
			List<String[]> data = read(code.replaceFirst("\\.", "/"));
			if (data == null)
				return null;
			int i = col.matches("\\d+") ? Integer.parseInt(col) : List.of(data.get(0)).indexOf(col);
			if (i < 1 || i >= data.get(0).length)
				return null;
			header[c + 1] = code + " - " + data.get(0)[i];
			for (String[] r : data.subList(1, data.size())) {
				String[] out = byDate.computeIfAbsent(r[0], k -> new String[columns.length + 1]);
				out[0] = r[0];
				out[c + 1] = i < r.length ? r[i] : "";
			}
		}
		ArrayList<String[]> rows = new ArrayList<String[]>();
		rows.add(header);
		rows.addAll(byDate.values());
		return rows;
	}
}
