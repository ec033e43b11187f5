package unity.generic.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import unity.engine.IServerConnection;

/**
 * Server connection of a web connector, to which QueryStatement sends its queries.
 */
public interface IQueryServerConnection extends IServerConnection {

    ResultSet executeQuery(String sql, int resultSetType, StatementImpl stmt) throws SQLException;

    /**
     * Runs "EXPLAIN query".
     */
    ResultSet executeExplain(String sql, StatementImpl stmt) throws SQLException;
}
