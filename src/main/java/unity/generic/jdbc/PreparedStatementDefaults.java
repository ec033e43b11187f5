package unity.generic.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;

/**
 * The PreparedStatement members the connectors do not support: updates, batches, parameter
 * metadata and stream, binary, LOB and other object parameters. Each throws
 * SQLFeatureNotSupportedException.
 */
public interface PreparedStatementDefaults extends PreparedStatement {

    private static SQLException notSupported() {
        return new SQLFeatureNotSupportedException("Not supported.");
    }

    default int executeUpdate() throws SQLException { throw notSupported(); }
    default void addBatch() throws SQLException { throw notSupported(); }
    default ParameterMetaData getParameterMetaData() throws SQLException { throw notSupported(); }

    default void setBytes(int i, byte[] x) throws SQLException { throw notSupported(); }
    default void setAsciiStream(int i, InputStream x, int length) throws SQLException { throw notSupported(); }
    default void setAsciiStream(int i, InputStream x, long length) throws SQLException { throw notSupported(); }
    default void setAsciiStream(int i, InputStream x) throws SQLException { throw notSupported(); }
    @Deprecated
    default void setUnicodeStream(int i, InputStream x, int length) throws SQLException { throw notSupported(); }
    default void setBinaryStream(int i, InputStream x, int length) throws SQLException { throw notSupported(); }
    default void setBinaryStream(int i, InputStream x, long length) throws SQLException { throw notSupported(); }
    default void setBinaryStream(int i, InputStream x) throws SQLException { throw notSupported(); }
    default void setCharacterStream(int i, Reader x, int length) throws SQLException { throw notSupported(); }
    default void setCharacterStream(int i, Reader x, long length) throws SQLException { throw notSupported(); }
    default void setCharacterStream(int i, Reader x) throws SQLException { throw notSupported(); }
    default void setNCharacterStream(int i, Reader x, long length) throws SQLException { throw notSupported(); }
    default void setNCharacterStream(int i, Reader x) throws SQLException { throw notSupported(); }
    default void setRef(int i, Ref x) throws SQLException { throw notSupported(); }
    default void setBlob(int i, Blob x) throws SQLException { throw notSupported(); }
    default void setBlob(int i, InputStream x, long length) throws SQLException { throw notSupported(); }
    default void setBlob(int i, InputStream x) throws SQLException { throw notSupported(); }
    default void setClob(int i, Clob x) throws SQLException { throw notSupported(); }
    default void setClob(int i, Reader x, long length) throws SQLException { throw notSupported(); }
    default void setClob(int i, Reader x) throws SQLException { throw notSupported(); }
    default void setNClob(int i, NClob x) throws SQLException { throw notSupported(); }
    default void setNClob(int i, Reader x, long length) throws SQLException { throw notSupported(); }
    default void setNClob(int i, Reader x) throws SQLException { throw notSupported(); }
    default void setArray(int i, Array x) throws SQLException { throw notSupported(); }
    default void setURL(int i, URL x) throws SQLException { throw notSupported(); }
    default void setRowId(int i, RowId x) throws SQLException { throw notSupported(); }
    default void setSQLXML(int i, SQLXML x) throws SQLException { throw notSupported(); }
}
