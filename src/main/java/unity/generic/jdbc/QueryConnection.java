package unity.generic.jdbc;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.function.Function;

/**
 * Connection of a web connector: its statements are QueryStatements on the server connection
 * that server makes for it, connected with info.
 */
public abstract class QueryConnection extends ConnectionImpl {

    protected QueryConnection(String url, Properties info, Function<ConnectionImpl, IQueryServerConnection> server) throws SQLException {
        this.url = url;
        clientInfo = info;
        connection = server.apply(this);
        connection.connect(info);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        checkOpen();
        return new QueryStatement(this, connection, resultSetType, resultSetConcurrency);
    }
}
