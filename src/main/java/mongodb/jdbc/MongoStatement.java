/*
 * Sends a SQL query to the connection's server connection, cast to mongodb.conn.ServerConnection,
 * and keeps the returned result set in results.
 */
package mongodb.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import mongodb.conn.ServerConnection;

import unity.engine.IServerConnection;
import unity.generic.jdbc.StatementImpl;

/**
 * Statement of the MongoDB connector. Queries only: the connection is read-only.
 */
public class MongoStatement extends StatementImpl {

    public MongoStatement(MongoConnection conn, IServerConnection sc, int resultSetType, int resultSetConcurrency) {
        super(conn, sc, resultSetType, resultSetConcurrency);
    }

    public ResultSet executeQuery(String sql) throws SQLException {
        // The open check comes before any call to the server.
        checkOpen();
        results = ((ServerConnection) serverConnection).executeQuery(sql, this);
        return results;
    }
}
