package unity.generic.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import unity.engine.IServerConnection;

/**
 * Statement of the web connectors: queries and EXPLAIN go to the server connection.
 */
public class QueryStatement extends StatementImpl {

    public QueryStatement(ConnectionImpl conn, IServerConnection sc, int resultSetType, int resultSetConcurrency) {
        super(conn, sc, resultSetType, resultSetConcurrency);
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        checkOpen();
        IQueryServerConnection sc = (IQueryServerConnection) serverConnection;
        String s = sql.trim();
        results = s.regionMatches(true, 0, "EXPLAIN ", 0, 8) ? sc.executeExplain(s, this) : sc.executeQuery(s, resultSetType, this);
        return results;
    }
}
