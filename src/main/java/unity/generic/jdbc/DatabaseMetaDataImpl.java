/*
 * Answers JDBC metadata queries for a connector from the schema held by the server connection's
 * database. getTables and getColumns take the tables that findTables selects, filter them with the
 * search patterns of matches, and turn each table or field into a row of an in-memory result set
 * built by result. Catalogs, schemas and table types come from the CATALOG field and fixed rows,
 * while product and driver details are read from the database and the driver when they are
 * present. Every other catalog query returns empty(), getRowIdLifetime throws, and the capability
 * questions answer false, 0 or an empty string.
 */
package unity.generic.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.regex.Pattern;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.SourceDatabase;
import unity.annotation.SourceField;
import unity.annotation.SourceTable;
import unity.engine.IServerConnection;
import unity.jdbc.LocalResultSet;

/**
 * Database metadata of a connector: tables and columns come from the schema of the server
 * connection's database (sc.getDatabase()). Other catalog queries give empty result sets, and the
 * capability questions answer false (or 0).
 */
public class DatabaseMetaDataImpl implements DatabaseMetaData {

    /**
     * Returned as-is by getConnection and read for getURL; getURL answers null when it is null.
     */
    protected ConnectionImpl conn;
    /**
     * Source of the schema, the product name and version and the user name; every method that
     * reads it checks for null first and falls back to an empty list, "" or null.
     */
    protected IServerConnection sc;
    /**
     * Only read for the driver name and version answers, each guarded against null so a missing
     * driver gives "" or 0.
     */
    protected Driver driver;
    /**
     * The catalog name reported for the tables.
     */
    protected String CATALOG;

    /**
     * None of the arguments is checked here, so a null connection, server connection or driver is
     * accepted and the readers above supply their fallbacks instead.
     */
    public DatabaseMetaDataImpl(ConnectionImpl conn, IServerConnection sc, Driver driver) {
        this.conn = conn;
        this.sc = sc;
        this.driver = driver;
    }

    /**
     * Builds the exception without throwing it, so callers write throw notSupported() and the
     * compiler sees the method end.
     */
    protected static SQLException notSupported() {
        return new SQLFeatureNotSupportedException("Not supported.");
    }

    /**
     * Used for every catalog query this class has no data for, so those calls return a result set
     * with no rows instead of failing.
     */
    protected static ResultSet empty() {
        return LocalResultSet.generateEmptyResultSet();
    }

    /**
     * Builds an in-memory result set with the given column names and types.
     */
    protected static ResultSet result(String[] names, int[] types, ArrayList<ArrayList<Object>> rows) {
        // One SourceField per column, in the same order as names, so names[i] and types[i] must
        // have the same length and line up.
        ArrayList<SourceField> meta = new ArrayList<SourceField>(names.length);
        for (int i = 0; i < names.length; i++) {
            // Only three type names are produced: INTEGER and SMALLINT keep their names and any
            // other code, including non-character ones, is labelled VARCHAR.
            String typeName = types[i] == Types.INTEGER ? "INTEGER" : (types[i] == Types.SMALLINT ? "SMALLINT" : "VARCHAR");
            // Columns are given size 128 when VARCHAR and 10 otherwise, are marked nullable, and
            // take ordinal position i + 1, so the first column is position 1 as JDBC counts.
            meta.add(new SourceField(null, null, null, names[i], types[i], typeName, types[i] == Types.VARCHAR ? 128 : 10, 0, 0,
                                     DatabaseMetaData.columnNullable, "", null, 0, i + 1, "YES"));
        }
        // The rows are handed over as built; each inner list must hold one value per name in the
        // same order for the getters to line up.
        return new LocalResultSet(rows, names, meta);
    }

    /**
     * Tells whether name matches a JDBC search pattern ('%' any text, '_' one character), ignoring
     * case. A null pattern matches everything.
     */
    protected static boolean matches(String pattern, String name) {
        // A null pattern means no filter, so getTables(null, null, null, null) lists every table.
        if (pattern == null)
            return true;
        // A null name can only match a null pattern, never a text pattern, not even "%".
        if (name == null)
            return false;
        // The pattern is turned into a regular expression one character at a time, for example
        // "emp_%" becomes the quoted letters e, m, p followed by "." and ".*".
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') re.append(".*");
            else if (c == '_') re.append('.');
            else re.append(Pattern.quote(String.valueOf(c)));
        }
        // matches() requires the whole name to fit, so "emp%" matches "EMPLOYEE" (case is ignored)
        // but "emp" alone does not; DOTALL lets '%' and '_' also cover line breaks.
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(name).matches();
    }

    /**
     * The tables of the server connection's database whose names match the pattern.
     */
    protected ArrayList<SourceTable> findTables(String schemaPattern, String tableNamePattern) {
        // Starts empty so that every early exit below still yields a usable, empty list.
        ArrayList<SourceTable> result = new ArrayList<SourceTable>();
        // Both a missing server connection and a database of another kind end with no tables; only
        // an AnnotatedSourceDatabase can be listed.
        SourceDatabase db = (sc == null) ? null : sc.getDatabase();
        if (!(db instanceof AnnotatedSourceDatabase))
            return result;
        // Tables come out in the order getSourceTablesByName gives them, and that order carries
        // through to the rows of getTables and getColumns.
        for (SourceTable t : ((AnnotatedSourceDatabase) db).getSourceTablesByName()) {
            // The table name must match; the schema is checked only when a schema pattern is
            // given, and a table with no schema is compared as "", so pattern "" picks tables
            // without a schema while "%" picks all.
            if (matches(tableNamePattern, t.getTableName())
                && (schemaPattern == null || matches(schemaPattern, t.getSchemaName() == null ? "" : t.getSchemaName())))
                result.add(t);
        }
        return result;
    }

    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        // The ten column labels required for a getTables result, in their required order; only the
        // first five are filled with data.
        String[] names = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS", "TYPE_CAT", "TYPE_SCHEM",
                           "TYPE_NAME", "SELF_REFERENCING_COL_NAME", "REF_GENERATION" };
        int[] colTypes = new int[names.length];
        // All ten columns are declared VARCHAR, so result labels them VARCHAR with size 128.
        java.util.Arrays.fill(colTypes, Types.VARCHAR);
        ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
        // A null types array asks for every type; otherwise a row is produced only if some entry
        // equals "TABLE" ignoring case, so {"VIEW"} yields an empty result with the same columns.
        boolean wantTables = (types == null);
        // The loop runs through every entry and ORs the tests, so "TABLE" anywhere in the array is
        // enough.
        for (int i = 0; types != null && i < types.length; i++)
            wantTables |= "TABLE".equalsIgnoreCase(types[i]);
        if (wantTables) {
            for (SourceTable t : findTables(schemaPattern, tableNamePattern)) {
                ArrayList<Object> row = new ArrayList<Object>(names.length);
                // CATALOG is reported for every table; when it is null the TABLE_CAT column is
                // null.
                row.add(CATALOG);
                row.add(t.getSchemaName());
                row.add(t.getTableName());
                row.add("TABLE");
                // The table's comment fills the REMARKS column.
                row.add(t.getComment());
                // Columns from position 5 to the end (TYPE_CAT through REF_GENERATION) are set to
                // null so each row has exactly names.length values.
                for (int i = 5; i < names.length; i++)
                    row.add(null);
                rows.add(row);
            }
        }
        // The result is built even when no table matched, so callers always get the full column
        // layout.
        return result(names, colTypes, rows);
    }

    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        // The eighteen column labels of a getColumns result, in their required order; colTypes
        // below must stay aligned with them entry by entry.
        String[] names = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE",
                           "BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF",
                           "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE" };
        int I = Types.INTEGER, V = Types.VARCHAR;
        // Position by position this matches names: the four name columns are VARCHAR, DATA_TYPE is
        // INTEGER, TYPE_NAME VARCHAR, then sizes and flags INTEGER, REMARKS and COLUMN_DEF
        // VARCHAR, the rest INTEGER, and IS_NULLABLE VARCHAR.
        int[] colTypes = { V, V, V, V, I, V, I, I, I, I, I, V, V, I, I, I, I, V };
        ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
        // Uses the same table and schema filter as getTables, then filters columns inside each
        // selected table.
        for (SourceTable t : findTables(schemaPattern, tableNamePattern)) {
            // Fields are taken in position order, so the rows of one table come out in column
            // order.
            for (SourceField f : t.getSourceFieldsByPosition()) {
                // A null column pattern keeps every field; a field with a null name is skipped
                // whenever a pattern is given.
                if (!matches(columnNamePattern, f.getColumnName()))
                    continue;
                ArrayList<Object> row = new ArrayList<Object>(names.length);
                row.add(CATALOG);
                row.add(t.getSchemaName());
                row.add(t.getTableName());
                row.add(f.getColumnName());
                row.add(f.getDataType());
                row.add(f.getDataTypeName());
                // The values are added in exactly the order of names; inserting or dropping one
                // here shifts every later column.
                row.add(f.getColumnSize());
                // BUFFER_LENGTH has no source value and is always null.
                row.add(null);
                row.add(f.getDecimalDigits());
                row.add(f.getNumberPrecisionRadix());
                row.add(f.getNullable());
                row.add(f.getRemarks());
                row.add(f.getDefaultValue());
                // SQL_DATA_TYPE and SQL_DATETIME_SUB (this and the next line) are always null.
                row.add(null);
                row.add(null);
                row.add(f.getCharacterOctetLength());
                row.add(f.getOrdinalPosition());
                row.add(f.getIsNullable());
                rows.add(row);
            }
        }
        // As in getTables, an empty match still returns the full eighteen-column layout.
        return result(names, colTypes, rows);
    }

    public ResultSet getCatalogs() throws SQLException {
        ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
        // A null CATALOG gives a result with the TABLE_CAT column and no rows; otherwise one row
        // holds it.
        if (CATALOG != null) {
            ArrayList<Object> row = new ArrayList<Object>(1);
            row.add(CATALOG);
            rows.add(row);
        }
        return result(new String[] { "TABLE_CAT" }, new int[] { Types.VARCHAR }, rows);
    }

    /**
     * Always returns no rows, with the two columns of a schema listing.
     */
    public ResultSet getSchemas() throws SQLException {
        return result(new String[] { "TABLE_SCHEM", "TABLE_CATALOG" }, new int[] { Types.VARCHAR, Types.VARCHAR },
                      new ArrayList<ArrayList<Object>>());
    }

    /**
     * A single row "TABLE", the only type that getTables ever reports.
     */
    public ResultSet getTableTypes() throws SQLException {
        ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
        ArrayList<Object> row = new ArrayList<Object>(1);
        row.add("TABLE");
        rows.add(row);
        return result(new String[] { "TABLE_TYPE" }, new int[] { Types.VARCHAR }, rows);
    }

    /**
     * Falls back to "" when there is no server connection or it has no database.
     */
    public String getDatabaseProductName() throws SQLException {
        SourceDatabase db = (sc == null) ? null : sc.getDatabase();
        return db == null ? "" : db.getDatabaseProductName();
    }

    /**
     * Same fallback as the product name: "" without a database.
     */
    public String getDatabaseProductVersion() throws SQLException {
        SourceDatabase db = (sc == null) ? null : sc.getDatabase();
        return db == null ? "" : db.getDatabaseProductVersion();
    }

    /**
     * Reports the fully qualified class name of the driver object.
     */
    public String getDriverName() throws SQLException {
        return driver == null ? "" : driver.getClass().getName();
    }

    public String getDriverVersion() throws SQLException {
        // Joins the two numbers with a dot, so a driver answering 1 and 0 gives "1.0".
        return driver == null ? "" : driver.getMajorVersion() + "." + driver.getMinorVersion();
    }

    /**
     * 0 stands for a missing driver in both of these version answers.
     */
    public int getDriverMajorVersion() { return driver == null ? 0 : driver.getMajorVersion(); }
    public int getDriverMinorVersion() { return driver == null ? 0 : driver.getMinorVersion(); }
    public Connection getConnection() throws SQLException { return conn; }
    /**
     * Reads the url field of the connection directly.
     */
    public String getURL() throws SQLException { return conn == null ? null : conn.url; }
    public String getUserName() throws SQLException { return sc == null ? null : sc.getUserName(); }
    /**
     * Always true, in line with the read-only result sets and the update support reported as false
     * below.
     */
    public boolean isReadOnly() throws SQLException { return true; }
    /**
     * Identifiers are quoted with a double quote character.
     */
    public String getIdentifierQuoteString() throws SQLException { return "\""; }
    public String getCatalogSeparator() throws SQLException { return "."; }
    public String getCatalogTerm() throws SQLException { return "catalog"; }
    public String getSchemaTerm() throws SQLException { return "schema"; }
    /**
     * The escape is a single backslash.
     */
    public String getSearchStringEscape() throws SQLException { return "\\"; }
    /**
     * Reports JDBC 4.0.
     */
    public int getJDBCMajorVersion() throws SQLException { return 4; }
    public int getJDBCMinorVersion() throws SQLException { return 0; }
    public int getResultSetHoldability() throws SQLException { return ResultSet.CLOSE_CURSORS_AT_COMMIT; }
    /**
     * Only forward-only result sets are reported as supported, whatever cursor movement the result
     * sets themselves allow.
     */
    public boolean supportsResultSetType(int type) throws SQLException { return type == ResultSet.TYPE_FORWARD_ONLY; }
    /**
     * True only for interfaces or classes this object itself implements; there is no wrapped inner
     * object.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Refuses any type the object is not, instead of searching some delegate.
        if (!iface.isInstance(this))
            throw new SQLException("Not a wrapper for " + iface.getName());
        return iface.cast(this);
    }

    /* The rest: not supported, false, 0 or empty. */

    public boolean allProceduresAreCallable() throws SQLException { return false; }
    /**
     * Answers false because the class cannot promise that every table can be selected.
     */
    public boolean allTablesAreSelectable() throws SQLException { return false; }
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException { return false; }
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException { return false; }
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException { return false; }
    public boolean deletesAreDetected(int a0) throws SQLException { return false; }
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { return false; }
    public boolean generatedKeyAlwaysReturned() throws SQLException { return false; }
    /**
     * Key, privilege, procedure, function, type and index queries from here on return empty()
     * rather than throwing, so clients that probe them get a result set with no rows.
     */
    public ResultSet getAttributes(String a0, String a1, String a2, String a3) throws SQLException { return empty(); }
    public ResultSet getBestRowIdentifier(String a0, String a1, String a2, int a3, boolean a4) throws SQLException { return empty(); }
    public ResultSet getClientInfoProperties() throws SQLException { return empty(); }
    public ResultSet getColumnPrivileges(String a0, String a1, String a2, String a3) throws SQLException { return empty(); }
    public ResultSet getCrossReference(String a0, String a1, String a2, String a3, String a4, String a5) throws SQLException { return empty(); }
    /**
     * These stay 0 even when getDatabaseProductVersion reports a version string from the database.
     */
    public int getDatabaseMajorVersion() throws SQLException { return 0; }
    public int getDatabaseMinorVersion() throws SQLException { return 0; }
    /**
     * 0 is the value of Connection.TRANSACTION_NONE.
     */
    public int getDefaultTransactionIsolation() throws SQLException { return 0; }
    public ResultSet getExportedKeys(String a0, String a1, String a2) throws SQLException { return empty(); }
    public String getExtraNameCharacters() throws SQLException { return ""; }
    public ResultSet getFunctionColumns(String a0, String a1, String a2, String a3) throws SQLException { return empty(); }
    public ResultSet getFunctions(String a0, String a1, String a2) throws SQLException { return empty(); }
    public ResultSet getImportedKeys(String a0, String a1, String a2) throws SQLException { return empty(); }
    public ResultSet getIndexInfo(String a0, String a1, String a2, boolean a3, boolean a4) throws SQLException { return empty(); }
    /**
     * For the getMax answers, 0 means the limit is unknown or there is none, so clients do not cap
     * name or statement lengths from these.
     */
    public int getMaxBinaryLiteralLength() throws SQLException { return 0; }
    public int getMaxCatalogNameLength() throws SQLException { return 0; }
    public int getMaxCharLiteralLength() throws SQLException { return 0; }
    public int getMaxColumnNameLength() throws SQLException { return 0; }
    public int getMaxColumnsInGroupBy() throws SQLException { return 0; }
    public int getMaxColumnsInIndex() throws SQLException { return 0; }
    public int getMaxColumnsInOrderBy() throws SQLException { return 0; }
    public int getMaxColumnsInSelect() throws SQLException { return 0; }
    public int getMaxColumnsInTable() throws SQLException { return 0; }
    public int getMaxConnections() throws SQLException { return 0; }
    public int getMaxCursorNameLength() throws SQLException { return 0; }
    public int getMaxIndexLength() throws SQLException { return 0; }
    public int getMaxProcedureNameLength() throws SQLException { return 0; }
    public int getMaxRowSize() throws SQLException { return 0; }
    public int getMaxSchemaNameLength() throws SQLException { return 0; }
    public int getMaxStatementLength() throws SQLException { return 0; }
    public int getMaxStatements() throws SQLException { return 0; }
    public int getMaxTableNameLength() throws SQLException { return 0; }
    public int getMaxTablesInSelect() throws SQLException { return 0; }
    public int getMaxUserNameLength() throws SQLException { return 0; }
    /**
     * Empty function lists mean clients learn of no scalar functions from this metadata.
     */
    public String getNumericFunctions() throws SQLException { return ""; }
    public ResultSet getPrimaryKeys(String a0, String a1, String a2) throws SQLException { return empty(); }
    public ResultSet getProcedureColumns(String a0, String a1, String a2, String a3) throws SQLException { return empty(); }
    public String getProcedureTerm() throws SQLException { return ""; }
    public ResultSet getProcedures(String a0, String a1, String a2) throws SQLException { return empty(); }
    public ResultSet getPseudoColumns(String a0, String a1, String a2, String a3) throws SQLException { return empty(); }
    /**
     * The only method here that throws instead of answering, so callers need to handle
     * SQLFeatureNotSupportedException.
     */
    public RowIdLifetime getRowIdLifetime() throws SQLException { throw notSupported(); }
    public String getSQLKeywords() throws SQLException { return ""; }
    public int getSQLStateType() throws SQLException { return 0; }
    /**
     * The two-argument schema query returns empty() without applying its patterns, unlike the
     * no-argument form that builds the schema columns itself.
     */
    public ResultSet getSchemas(String a0, String a1) throws SQLException { return empty(); }
    public String getStringFunctions() throws SQLException { return ""; }
    public ResultSet getSuperTables(String a0, String a1, String a2) throws SQLException { return empty(); }
    public ResultSet getSuperTypes(String a0, String a1, String a2) throws SQLException { return empty(); }
    public String getSystemFunctions() throws SQLException { return ""; }
    public ResultSet getTablePrivileges(String a0, String a1, String a2) throws SQLException { return empty(); }
    public String getTimeDateFunctions() throws SQLException { return ""; }
    /**
     * No type information rows are offered, so type lookups must rely on the DATA_TYPE and
     * TYPE_NAME values of getColumns.
     */
    public ResultSet getTypeInfo() throws SQLException { return empty(); }
    public ResultSet getUDTs(String a0, String a1, String a2, int[] a3) throws SQLException { return empty(); }
    public ResultSet getVersionColumns(String a0, String a1, String a2) throws SQLException { return empty(); }
    public boolean insertsAreDetected(int a0) throws SQLException { return false; }
    public boolean isCatalogAtStart() throws SQLException { return false; }
    public boolean locatorsUpdateCopy() throws SQLException { return false; }
    public boolean nullPlusNonNullIsNull() throws SQLException { return false; }
    /**
     * All four null-ordering answers are false, so nothing is claimed about where nulls sort.
     */
    public boolean nullsAreSortedAtEnd() throws SQLException { return false; }
    public boolean nullsAreSortedAtStart() throws SQLException { return false; }
    public boolean nullsAreSortedHigh() throws SQLException { return false; }
    public boolean nullsAreSortedLow() throws SQLException { return false; }
    public boolean othersDeletesAreVisible(int a0) throws SQLException { return false; }
    public boolean othersInsertsAreVisible(int a0) throws SQLException { return false; }
    public boolean othersUpdatesAreVisible(int a0) throws SQLException { return false; }
    public boolean ownDeletesAreVisible(int a0) throws SQLException { return false; }
    public boolean ownInsertsAreVisible(int a0) throws SQLException { return false; }
    public boolean ownUpdatesAreVisible(int a0) throws SQLException { return false; }
    /**
     * None of the identifier case rules is claimed, so clients cannot infer from here how names
     * are stored.
     */
    public boolean storesLowerCaseIdentifiers() throws SQLException { return false; }
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { return false; }
    public boolean storesMixedCaseIdentifiers() throws SQLException { return false; }
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { return false; }
    public boolean storesUpperCaseIdentifiers() throws SQLException { return false; }
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { return false; }
    /**
     * From here on every capability question answers false, including SQL grammar levels, joins,
     * subqueries, unions, grouping and transactions.
     */
    public boolean supportsANSI92EntryLevelSQL() throws SQLException { return false; }
    public boolean supportsANSI92FullSQL() throws SQLException { return false; }
    public boolean supportsANSI92IntermediateSQL() throws SQLException { return false; }
    public boolean supportsAlterTableWithAddColumn() throws SQLException { return false; }
    public boolean supportsAlterTableWithDropColumn() throws SQLException { return false; }
    public boolean supportsBatchUpdates() throws SQLException { return false; }
    public boolean supportsCatalogsInDataManipulation() throws SQLException { return false; }
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException { return false; }
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { return false; }
    public boolean supportsCatalogsInProcedureCalls() throws SQLException { return false; }
    public boolean supportsCatalogsInTableDefinitions() throws SQLException { return false; }
    public boolean supportsColumnAliasing() throws SQLException { return false; }
    public boolean supportsConvert() throws SQLException { return false; }
    public boolean supportsConvert(int a0, int a1) throws SQLException { return false; }
    public boolean supportsCoreSQLGrammar() throws SQLException { return false; }
    public boolean supportsCorrelatedSubqueries() throws SQLException { return false; }
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { return false; }
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException { return false; }
    public boolean supportsDifferentTableCorrelationNames() throws SQLException { return false; }
    public boolean supportsExpressionsInOrderBy() throws SQLException { return false; }
    public boolean supportsExtendedSQLGrammar() throws SQLException { return false; }
    public boolean supportsFullOuterJoins() throws SQLException { return false; }
    public boolean supportsGetGeneratedKeys() throws SQLException { return false; }
    public boolean supportsGroupBy() throws SQLException { return false; }
    public boolean supportsGroupByBeyondSelect() throws SQLException { return false; }
    public boolean supportsGroupByUnrelated() throws SQLException { return false; }
    public boolean supportsIntegrityEnhancementFacility() throws SQLException { return false; }
    public boolean supportsLikeEscapeClause() throws SQLException { return false; }
    public boolean supportsLimitedOuterJoins() throws SQLException { return false; }
    public boolean supportsMinimumSQLGrammar() throws SQLException { return false; }
    public boolean supportsMixedCaseIdentifiers() throws SQLException { return false; }
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { return false; }
    public boolean supportsMultipleOpenResults() throws SQLException { return false; }
    public boolean supportsMultipleResultSets() throws SQLException { return false; }
    public boolean supportsMultipleTransactions() throws SQLException { return false; }
    public boolean supportsNamedParameters() throws SQLException { return false; }
    public boolean supportsNonNullableColumns() throws SQLException { return false; }
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException { return false; }
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException { return false; }
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException { return false; }
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException { return false; }
    public boolean supportsOrderByUnrelated() throws SQLException { return false; }
    public boolean supportsOuterJoins() throws SQLException { return false; }
    public boolean supportsPositionedDelete() throws SQLException { return false; }
    public boolean supportsPositionedUpdate() throws SQLException { return false; }
    /**
     * Concurrency and holdability combinations are all reported as unsupported, whatever arguments
     * are given.
     */
    public boolean supportsResultSetConcurrency(int a0, int a1) throws SQLException { return false; }
    public boolean supportsResultSetHoldability(int a0) throws SQLException { return false; }
    public boolean supportsSavepoints() throws SQLException { return false; }
    public boolean supportsSchemasInDataManipulation() throws SQLException { return false; }
    public boolean supportsSchemasInIndexDefinitions() throws SQLException { return false; }
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { return false; }
    public boolean supportsSchemasInProcedureCalls() throws SQLException { return false; }
    public boolean supportsSchemasInTableDefinitions() throws SQLException { return false; }
    public boolean supportsSelectForUpdate() throws SQLException { return false; }
    public boolean supportsStatementPooling() throws SQLException { return false; }
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { return false; }
    public boolean supportsStoredProcedures() throws SQLException { return false; }
    public boolean supportsSubqueriesInComparisons() throws SQLException { return false; }
    public boolean supportsSubqueriesInExists() throws SQLException { return false; }
    public boolean supportsSubqueriesInIns() throws SQLException { return false; }
    public boolean supportsSubqueriesInQuantifieds() throws SQLException { return false; }
    public boolean supportsTableCorrelationNames() throws SQLException { return false; }
    public boolean supportsTransactionIsolationLevel(int a0) throws SQLException { return false; }
    /**
     * Reported as false, together with the isolation level and savepoint answers above.
     */
    public boolean supportsTransactions() throws SQLException { return false; }
    public boolean supportsUnion() throws SQLException { return false; }
    public boolean supportsUnionAll() throws SQLException { return false; }
    public boolean updatesAreDetected(int a0) throws SQLException { return false; }
    public boolean usesLocalFilePerTable() throws SQLException { return false; }
    /**
     * Also false: tables are not reported as backed by local files.
     */
    public boolean usesLocalFiles() throws SQLException { return false; }
}
