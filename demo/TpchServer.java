import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * Starts SourceBuilder's demonstration database: the HSQLDB server "tpch" on localhost (port 9001),
 * in memory, loaded with tpch.sql from this folder. Run by tpch-server.sh.
 */
public class TpchServer {
	public static void main(String[] args) throws Exception {
		org.hsqldb.server.Server server = new org.hsqldb.server.Server();
		server.setLogWriter(null);
		server.setDatabaseName(0, "tpch");
		// The mem: path keeps the database in memory only, so it is gone when this process ends.
		server.setDatabasePath(0, "mem:tpch");
		server.start();
		try (Connection con = DriverManager.getConnection("jdbc:hsqldb:hsql://localhost/tpch", "SA", "");
				Statement st = con.createStatement()) {
			// Statements end at a semicolon followed by optional whitespace and a newline. A
			// semicolon inside a line does not split. An argument replaces the default script
			// path.
			for (String sql : Files.readString(Path.of(args.length > 0 ? args[0] : "demo/tpch.sql")).split(";\\s*\n"))
				st.execute(sql);
		}
		System.out.println("The demo database tpch is ready: jdbc:hsqldb:hsql://localhost/tpch (Ctrl-C stops it).");
	}
}
