/*
 * Loads each .csv file of the folder into memory at construction and adds a sys_dictionary table
 * built from their name:type headers. Each request then runs on a pool thread: handle checks the
 * Basic header, takes the table from the path, and passes WSDL queries to wsdl and all others to
 * getRecords. getRecords filters the rows with matches, sorts them, cuts the row window and writes
 * SOAP XML. After construction the tables are only read, so handler threads share them without
 * copying.
 */
package snow.stub;

import au.com.bytecode.opencsv.CSVReader;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;

import tls.LocalTls;

/**
 * A stand-in for a ServiceNow instance, for tests and tries: a SOAP server over HTTPS on
 * 127.0.0.1:443 with Basic authentication, answering from local tables <dir>/<table>.csv whose
 * header cells are name:type (GUID, string, integer, decimal, boolean, glide_date_time, or
 * reference:<table>). It serves POST /<table>.do?SOAP getRecords (__encoded_query with
 * = != < <= > >= LIKE STARTSWITH joined by ^ and ^OR, field=value children, __order_by,
 * __order_by_desc, __first_row/__last_row window, __limit, __exclude_columns),
 * GET /<table>.do?WSDL, and the table sys_dictionary (element, name, internal_type, reference)
 * made from the tables. The certificate is made at start (keytool) for localhost and 127.0.0.1;
 * its trust store (password changeit) is getTrustStore().
 * Start: java snow.stub.SNowServer [dir [user password]] (defaults stubs/snow/stub/data admin admin),
 * then run the client with -Djavax.net.ssl.trustStore=<printed file> -Djavax.net.ssl.trustStorePassword=changeit.
 */
public class SNowServer {

	private HttpsServer server;
	private ExecutorService pool = Executors.newFixedThreadPool(64);
	private File keys;
	private String auth;
	private LinkedHashMap<String, List<String[]>> tables = new LinkedHashMap<String, List<String[]>>();

	public SNowServer(String dir, String user, String password) throws Exception {
		auth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		ArrayList<String[]> dict = new ArrayList<String[]>();
		dict.add(new String[]{"element:string", "name:string", "internal_type:string", "reference:string"});
		for (File f : new File(dir).listFiles((d, n) -> n.endsWith(".csv"))) {
			String name = f.getName().replace(".csv", "");
			try (CSVReader r = new CSVReader(new FileReader(f))) {
				List<String[]> rows = r.readAll();
				tables.put(name, rows);
				for (String h : rows.get(0)) {
					String[] p = h.split(":");
					dict.add(new String[]{p[0], name, p[1], p.length > 2 ? p[2] : ""});
				}
			}
		}
		tables.put("sys_dictionary", dict);
		keys = Files.createTempDirectory("snowstub").toFile();
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
		server.setHttpsConfigurator(new HttpsConfigurator(LocalTls.serverContext(keys)));
		server.createContext("/", this::handle);
		server.setExecutor(pool);
	}

	public static void main(String[] args) throws Exception {
		SNowServer s = new SNowServer(args.length > 0 ? args[0] : "stubs/snow/stub/data", args.length > 2 ? args[1] : "admin",
				args.length > 2 ? args[2] : "admin");
		s.start();
		System.out.println("ServiceNow stand-in on https://127.0.0.1:443, trust store " + s.getTrustStore());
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

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getQuery();
		String table = path.endsWith(".do") ? path.substring(1, path.length() - 3) : "";
		List<String[]> rows = tables.get(table);
		int code = 200;
		String body = null;
		if (!auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"ServiceNow\"");
			code = 401;
		} else if (rows == null || query == null) {
			code = 404;
		} else {
			try {
				body = query.startsWith("WSDL") ? wsdl(table, rows.get(0)) : getRecords(table, rows, ex.getRequestBody());
			} catch (Exception e) {
				e.printStackTrace();
				code = 500;
			}
		}
		if (body == null) {
			ex.sendResponseHeaders(code, -1);
		} else {
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
		}
		ex.close();
	}

	private static String wsdl(String table, String[] header) {
		String ns = "http://www.service-now.com/" + table;
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"" + ns + "\"><wsdl:types><xsd:schema targetNamespace=\"" + ns
				+ "\"><xsd:element name=\"getRecordsResponse\"><xsd:complexType><xsd:sequence>"
				+ "<xsd:element maxOccurs=\"unbounded\" minOccurs=\"0\" name=\"getRecordsResult\"><xsd:complexType><xsd:sequence>");
		for (String h : header) {
			String[] p = h.split(":");
			String type = switch (p[1]) {
				case "integer", "decimal", "boolean" -> p[1];
				case "glide_date_time" -> "dateTime";
				default -> "string";
			};
			b.append("<xsd:element maxOccurs=\"1\" minOccurs=\"0\" name=\"" + p[0] + "\" type=\"xsd:" + type + "\"/>");
		}
		return b.append("</xsd:sequence></xsd:complexType></xsd:element></xsd:sequence></xsd:complexType></xsd:element>"
				+ "</xsd:schema></wsdl:types></wsdl:definitions>").toString();
	}

	private String getRecords(String table, List<String[]> rows, InputStream in) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Node op = dbf.newDocumentBuilder().parse(in).getElementsByTagNameNS("*", "getRecords").item(0);
		HashMap<String, String> p = new HashMap<String, String>();
		for (Node c = op.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.ELEMENT_NODE)
				p.put(c.getLocalName(), c.getTextContent());
		}
		String[] names = new String[rows.get(0).length], types = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = rows.get(0)[i].split(":")[0];
			types[i] = rows.get(0)[i].split(":")[1];
		}
		ArrayList<String[]> sel = new ArrayList<String[]>();
		for (String[] r : rows.subList(1, rows.size())) {
			if (matches(r, p, names, types))
				sel.add(r);
		}
		String by = p.getOrDefault("__order_by", p.get("__order_by_desc"));
		if (by != null) {
			int c = List.of(names).indexOf(by);
			Comparator<String[]> cmp = (a, b) -> compare(val(a, c), val(b, c), types[c]);
			sel.sort(p.containsKey("__order_by") ? cmp : cmp.reversed());
		}
		int first = Math.min(sel.size(), Integer.parseInt(p.getOrDefault("__first_row", "0")));
		int last = Math.max(first, Math.min(sel.size(), Integer.parseInt(p.getOrDefault("__last_row", "" + sel.size()))));
		last = Math.min(last, first + Integer.parseInt(p.getOrDefault("__limit", "" + sel.size())));
		List<String> excluded = List.of(p.getOrDefault("__exclude_columns", "").split(","));
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV="
				+ "\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body><getRecordsResponse xmlns=\"http://www.service-now.com/" + table + "\">");
		for (String[] r : sel.subList(first, last)) {
			b.append("<getRecordsResult>");
			for (int i = 0; i < names.length; i++) {
				if (!val(r, i).isEmpty() && !excluded.contains(names[i]))
					b.append("<" + names[i] + ">" + val(r, i).replace("&", "&amp;").replace("<", "&lt;") + "</" + names[i] + ">");
			}
			b.append("</getRecordsResult>");
		}
		return b.append("</getRecordsResponse></SOAP-ENV:Body></SOAP-ENV:Envelope>").toString();
	}

	private static final Pattern TERM = Pattern.compile("(\\w+?)(!=|<=|>=|=|<|>|LIKE|STARTSWITH)(.*)");

	/**
	 * True if the row has the values of the field=value parameters and meets the encoded query:
	 * terms joined by ^ (AND), where ^OR joins a term to the one before it (OR binds first).
	 */
	private static boolean matches(String[] r, HashMap<String, String> p, String[] names, String[] types) {
		for (int i = 0; i < names.length; i++) {
			if (p.containsKey(names[i]) && !p.get(names[i]).equals(val(r, i)))
				return false;
		}
		boolean all = true;
		Boolean group = null;
		String q = p.getOrDefault("__encoded_query", "");
		for (String t : q.isEmpty() ? new String[0] : q.split("\\^")) {
			boolean or = t.startsWith("OR");
			Matcher m = TERM.matcher(or ? t.substring(2) : t);
			if (!m.matches() || List.of(names).indexOf(m.group(1)) < 0)
				throw new IllegalArgumentException("Invalid encoded query: " + t);
			int c = List.of(names).indexOf(m.group(1));
			String v = val(r, c), x = m.group(3), op = m.group(2);
			int cmp = v.isEmpty() ? 0 : compare(v, x, types[c]);
			boolean ok = !v.isEmpty() && switch (op) {
				case "=" -> cmp == 0;
				case "!=" -> cmp != 0;
				case "<" -> cmp < 0;
				case "<=" -> cmp <= 0;
				case ">" -> cmp > 0;
				case ">=" -> cmp >= 0;
				case "LIKE" -> v.contains(x);
				default -> v.startsWith(x);
			};
			if (or && group != null) {
				group = group || ok;
			} else {
				all = all && (group == null || group);
				group = ok;
			}
		}
		return all && (group == null || group);
	}

	private static String val(String[] r, int i) {
		return i < r.length ? r[i] : "";
	}

	/**
	 * Compares numerically for integer and decimal columns, as text otherwise; empty sorts first.
	 */
	private static int compare(String a, String b, String type) {
		if (a.isEmpty() || b.isEmpty())
			return Boolean.compare(!a.isEmpty(), !b.isEmpty());
		if (type.equals("integer") || type.equals("decimal")) {
			try {
				return new BigDecimal(a).compareTo(new BigDecimal(b));
			} catch (NumberFormatException e) {
			}
		}
		return a.compareTo(b);
	}
}
