package unity.engine;

import java.sql.SQLException;
import java.util.Properties;

import unity.annotation.SourceDatabase;
import unity.query.GlobalCommand;

/**
 * The connection of a connector driver to its server. Rows of a statement's result are pulled
 * through next/get with the statement id.
 */
public interface IServerConnection
{
    /**
     * Connects to the server with the given properties.
     */
    void connect(Properties info) throws SQLException;

    /**
     * Puts the next row of the statement's result into t. Returns false when there are no more rows.
     */
    boolean next(long stmtId, Tuple t) throws SQLException;

    /**
     * Puts the row at index of the statement's result into t. Returns false if there is no such row.
     */
    boolean get(long stmtId, int index, Tuple t) throws SQLException;

    /**
     * Returns the index of the last row of the statement's result.
     */
    int getLast(long stmtId) throws SQLException;

    /**
     * Unlike the other methods, this declares no SQLException.
     */
    void setFetchSize(int fetchSize, int resultSetType);

    /**
     * Closes the whole connection; closeStatement releases a single statement's resources.
     */
    void close() throws SQLException;

    /**
     * Releases what the server holds for the statement.
     */
    void closeStatement(long stmtId) throws SQLException;

    String getUserName();

    /**
     * Returns the schema of the server's database.
     */
    SourceDatabase getDatabase();

    /**
     * Returns the command the statement last ran, or null.
     */
    GlobalCommand getCommand(long stmtId) throws SQLException;
}
