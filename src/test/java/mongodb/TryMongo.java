/*
 * Starts an in-memory MongoDB server on the loopback interface, seeds a shop database with five
 * customer and five order documents, and then sends SQL to it through the JDBC connector resolved
 * by DriverManager. `start` binds the server and writes the data through a separate MongoClient
 * that it closes at once, leaving only the server running. `main` runs a fixed list of queries,
 * one prepared query, some metadata calls and one unknown collection, printing each result with
 * `print`. The server is shut down in a finally block, so it stops even when a query throws.
 */
package mongodb;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * The try of the MongoDB connector: starts an in-memory MongoDB server (mongo-java-server) on
 * 127.0.0.1 with the collections customer and orders of database shop, then queries it through
 * DriverManager with the URL jdbc:mongo://127.0.0.1:port/shop. Argument: the port (default any
 * free port).
 */
public class TryMongo {

	/**
	 * Starts the server with the two collections filled.
	 */
	public static MongoServer start(int port) {
		MongoServer server = new MongoServer(new MemoryBackend());
		// With port 0 the operating system chooses a free port, which is why the client below and
		// `main` read the port back from `getLocalAddress` instead of using `port`.
		server.bind("127.0.0.1", port);
		// The client is needed only for seeding and is closed when the block ends; the server
		// stays bound and is returned to the caller, who must shut it down.
		try (MongoClient client = new MongoClient(new ServerAddress(server.getLocalAddress()))) {
			DB db = client.getDB("shop");
			// Parallel arrays indexed by i, so customer i gets cid i + 1 together with the name
			// and city at the same index.
			String[] names = { "Ann", "Bob", "Carla", "Dan", "Eve" }, cities = { "Oslo", "Paris", "Oslo", "Rome", "Paris" };
			Integer[] ages = { 31, 45, null, 28, 52 };
			for (int i = 0; i < 5; i++) {
				// The tags list has i % 3 entries taken from {"vip", "new"}: customers 1 to 5 get
				// 0, 1, 2, 0 and 1 tags, so only cid 3 holds both.
				BasicDBObject c = new BasicDBObject("cid", i + 1).append("name", names[i]).append("city", cities[i])
						.append("tags", Arrays.asList(Arrays.copyOf(new String[] { "vip", "new" }, i % 3)));
				// A null age leaves the field out of the document instead of storing null, so cid
				// 3 has no age key at all.
				if (ages[i] != null)
					c.append("age", ages[i]);
				db.getCollection("customer").insert(c);
			}
			// Orders get oid 10 + i and the cid at the same index; even i gives "shipped" (oids
			// 10, 12, 14) and odd i gives "open".
			double[] amounts = { 25.5, 100, 40, 12.25, 60 };
			int[] cids = { 1, 1, 2, 4, 5 };
			// The day of `placed` is i + 1, and the bound of 5 keeps it a single digit, as the
			// concatenated timestamp text requires.
			for (int i = 0; i < 5; i++)
				db.getCollection("orders").insert(new BasicDBObject("oid", 10 + i).append("cid", cids[i]).append("amount", amounts[i])
						.append("status", i % 2 == 0 ? "shipped" : "open").append("placed", java.sql.Timestamp.valueOf("2024-01-0" + (i + 1) + " 10:30:00")));
		}
		return server;
	}

	/**
	 * Prints a header of column names joined by " | ", then each row the same way, then a blank
	 * line; the result set is read to its end but not closed.
	 */
	static void print(ResultSet rs) throws SQLException {
		int n = rs.getMetaData().getColumnCount();
		StringBuilder buf = new StringBuilder();
		for (int i = 1; i <= n; i++)
			buf.append(i > 1 ? " | " : "").append(rs.getMetaData().getColumnName(i));
		System.out.println(buf);
		while (rs.next()) {
			buf.setLength(0);
			for (int i = 1; i <= n; i++)
				buf.append(i > 1 ? " | " : "").append(rs.getObject(i));
			System.out.println(buf);
		}
		System.out.println();
	}

	public static void main(String[] args) throws Exception {
		// The first argument, when present, must parse as an int or `parseInt` throws; without
		// arguments, 0 asks for any free port.
		MongoServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		// The URL takes the port actually bound, not the requested one, and names shop as its
		// database.
		String url = "jdbc:mongo://127.0.0.1:" + server.getLocalAddress().getPort() + "/shop";
		System.out.println("In-memory MongoDB server at " + url + "\n");
		try (Connection con = DriverManager.getConnection(url); Statement st = con.createStatement()) {
			// In the second query AND binds tighter than OR, so the Rome customer is kept whatever
			// their age.
			String[] queries = { "SELECT * FROM customer",
					"SELECT name, age AS years FROM customer WHERE age > 30 AND city = 'Oslo' OR city = 'Rome' ORDER BY name",
					"SELECT name, city FROM customer WHERE city IN ('Paris', 'Rome') ORDER BY cid DESC LIMIT 2 OFFSET 1",
					"SELECT name FROM customer WHERE name LIKE '%a%' OR age IS NULL",
					"SELECT oid, placed FROM orders WHERE placed >= '2024-01-04' AND status <> 'open'",
					"SELECT city, COUNT(*) AS n, SUM(age) AS total FROM customer GROUP BY city",
					"SELECT c.name, o.amount FROM customer c, orders o WHERE c.cid = o.cid AND o.status = 'shipped' ORDER BY o.amount" };
			for (String q : queries) {
				System.out.println(q);
				print(st.executeQuery(q));
			}
			// Paris with age above 40 selects the customers aged 45 and 52.
			PreparedStatement ps = con.prepareStatement("SELECT name, age FROM customer WHERE city = ? AND age > ?");
			ps.setString(1, "Paris");
			ps.setInt(2, 40);
			System.out.println("Prepared, with Paris and 40");
			print(ps.executeQuery());
			DatabaseMetaData md = con.getMetaData();
			System.out.println(md.getDatabaseProductName() + " " + md.getDatabaseProductVersion() + ", driver " + md.getDriverName());
			// Pattern "%" lists every table; `getColumns` with "%" lists every column of customer.
			print(md.getTables(null, null, "%", null));
			print(md.getColumns(null, null, "customer", "%"));
			// The query on an unknown collection is expected to throw; catching it lets the try
			// block end normally, so the finally block still runs.
			try {
				st.executeQuery("SELECT * FROM nosuch");
			} catch (SQLException e) {
				System.out.println("SELECT * FROM nosuch: " + e.getMessage());
			}
		} finally {
			server.shutdownNow();
		}
	}
}
