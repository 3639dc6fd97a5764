/*
 * Answers DatabaseMetaData for one EngineConnection: the URL and user name are read from the
 * connection's current Session on each call, the connection is handed back as given, and the
 * driver version is a fixed 4.0. Apart from those, isWrapperFor and getConnection, every query
 * throws the SQLException built by StatementImpl.unsupported(), so a tool that probes capabilities
 * gets an exception instead of a default answer. The session-backed getters go through one guard
 * that turns a missing session into a closed-connection error.
 */
package bd4.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * Metadata of an EngineConnection: its URL, user and connection.
 */
public final class MetaData implements DatabaseMetaData {

    /**
     * Only the connection is kept, never its session, so each call sees the session the connection
     * holds at that moment and a closed connection is noticed at once.
     */
    private final EngineConnection connection;

    /**
     * Nothing is checked or opened here; metadata built on a connection that is already closed
     * fails only when a session-backed getter is called.
     */
    public MetaData(EngineConnection connection) {
        this.connection = connection;
    }

    /** The location the connection was opened on, e.g. "jdbc:bd4://host:4000/12/VENTAS". */
    @Override
    public String getURL() throws SQLException {
        // The URL comes from the session's getRootPath, not from stored text, so it throws through
        // session() once the connection has no session.
        return session().getRootPath();
    }

    @Override
    public String getUserName() throws SQLException {
        // Taken from the current session through session(), so it fails with the same
        // closed-connection error as getURL.
        return session().getUserName();
    }

    @Override
    public Connection getConnection() {
        // Needs no session, so it still answers after the connection is closed; it returns the
        // same object passed to the constructor.
        return this.connection;
    }

    @Override
    public boolean isWrapperFor(Class c) {
        // False for every class, even DatabaseMetaData or MetaData itself, in line with unwrap
        // below throwing for any interface.
        return false;
    }

    /**
     * Shared guard for the session-backed getters: a null session from the connection is taken to
     * mean closed and becomes an SQLException, so callers never receive null.
     */
    private Session session() throws SQLException {
        Session session = this.connection.getSession();
        if (session == null) {
            throw new SQLException("La conexión está cerrada.");
        }
        return session;
    }

    /**
     * From here to the end, each method except the two driver-version getters throws
     * StatementImpl.unsupported() whatever its arguments, including null names or unknown type
     * codes; none touches the session, so they fail the same way on an open or closed connection.
     */
    public boolean allProceduresAreCallable() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean allTablesAreSelectable() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean deletesAreDetected(int type) throws SQLException { throw StatementImpl.unsupported(); }
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean generatedKeyAlwaysReturned() throws SQLException { throw StatementImpl.unsupported(); }
    /**
     * Catalog browsing by pattern (attributes, tables, columns, keys, privileges) is not answered,
     * so a tool that lists tables through metadata gets the unsupported exception rather than an
     * empty result set.
     */
    public java.sql.ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException { throw StatementImpl.unsupported(); }
    public String getCatalogSeparator() throws SQLException { throw StatementImpl.unsupported(); }
    public String getCatalogTerm() throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.ResultSet getCatalogs() throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.ResultSet getClientInfoProperties() throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException { throw StatementImpl.unsupported(); }
    /**
     * The database product name and its versions are not reported; the only version with a value
     * is the driver's below.
     */
    public int getDatabaseMajorVersion() throws SQLException { throw StatementImpl.unsupported(); }
    public int getDatabaseMinorVersion() throws SQLException { throw StatementImpl.unsupported(); }
    public String getDatabaseProductName() throws SQLException { throw StatementImpl.unsupported(); }
    public String getDatabaseProductVersion() throws SQLException { throw StatementImpl.unsupported(); }
    public int getDefaultTransactionIsolation() throws SQLException { throw StatementImpl.unsupported(); }
    /**
     * One of two queries that return a value without a session: major version 4, and with the
     * minor version 0 on the next line a caller reading both sees 4.0.
     */
    public int getDriverMajorVersion() { return 4; }
    public int getDriverMinorVersion() { return 0; }
    /**
     * The driver name and version string throw even though the numeric driver version is answered,
     * so a caller building a "name version" label from metadata has to catch the exception.
     */
    public String getDriverName() throws SQLException { throw StatementImpl.unsupported(); }
    public String getDriverVersion() throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException { throw StatementImpl.unsupported(); }
    public String getExtraNameCharacters() throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException { throw StatementImpl.unsupported(); }
    public String getIdentifierQuoteString() throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException { throw StatementImpl.unsupported(); }
    /**
     * Both JDBC version queries throw, so the JDBC level can't be read from this object.
     */
    public int getJDBCMajorVersion() throws SQLException { throw StatementImpl.unsupported(); }
    public int getJDBCMinorVersion() throws SQLException { throw StatementImpl.unsupported(); }
    /**
     * None of the size limits is published; a caller asking for a maximum name, statement, row or
     * connection count gets the exception instead of 0, the JDBC answer for no known limit.
     */
    public int getMaxBinaryLiteralLength() throws SQLException { throw StatementImpl.unsupported(); }
    public int getMaxCatalogNameLength() throws SQLException { throw StatementImpl.unsupported(); }
    public int getMaxCharLiteralLength() throws SQLException { throw StatementImpl.unsupported(); }
    public int getMaxColumnNameLength() throws SQLException { throw StatementImpl.unsupported(); }
    public int getMaxColumnsInGroupBy() throws SQLException { throw StatementImpl.unsupported(); }
    public int getMaxColumnsInIndex() throws SQLException { throw StatementImpl.unsupported(); }
    public int getMaxColumnsInOrderBy() throws SQLException { throw StatementImpl.unsupported(); }
    public int getMaxColumnsInSelect() throws SQLException { throw StatementImpl.unsupported(); }
    public int getMaxColumnsInTable() throws SQLException { throw StatementImpl.unsupported(); }
    public int getMaxConnections() throws SQLException { throw StatementImpl.unsupported(); }
    public int getMaxCursorNameLength() throws SQLException { throw StatementImpl.unsupported(); }
    public int getMaxIndexLength() throws SQLException { throw StatementImpl.unsupported(); }
    public int getMaxProcedureNameLength() throws SQLException { throw StatementImpl.unsupported(); }
    public int getMaxRowSize() throws SQLException { throw StatementImpl.unsupported(); }
    public int getMaxSchemaNameLength() throws SQLException { throw StatementImpl.unsupported(); }
    public int getMaxStatementLength() throws SQLException { throw StatementImpl.unsupported(); }
    public int getMaxStatements() throws SQLException { throw StatementImpl.unsupported(); }
    public int getMaxTableNameLength() throws SQLException { throw StatementImpl.unsupported(); }
    public int getMaxTablesInSelect() throws SQLException { throw StatementImpl.unsupported(); }
    public int getMaxUserNameLength() throws SQLException { throw StatementImpl.unsupported(); }
    public String getNumericFunctions() throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException { throw StatementImpl.unsupported(); }
    public String getProcedureTerm() throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException { throw StatementImpl.unsupported(); }
    /**
     * Holdability, row id lifetime, keyword and function lists and the SQL state type are all left
     * unanswered as well.
     */
    public int getResultSetHoldability() throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.RowIdLifetime getRowIdLifetime() throws SQLException { throw StatementImpl.unsupported(); }
    public String getSQLKeywords() throws SQLException { throw StatementImpl.unsupported(); }
    public int getSQLStateType() throws SQLException { throw StatementImpl.unsupported(); }
    public String getSchemaTerm() throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.ResultSet getSchemas() throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException { throw StatementImpl.unsupported(); }
    public String getSearchStringEscape() throws SQLException { throw StatementImpl.unsupported(); }
    public String getStringFunctions() throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException { throw StatementImpl.unsupported(); }
    public String getSystemFunctions() throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.ResultSet getTableTypes() throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException { throw StatementImpl.unsupported(); }
    public String getTimeDateFunctions() throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.ResultSet getTypeInfo() throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException { throw StatementImpl.unsupported(); }
    public java.sql.ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException { throw StatementImpl.unsupported(); }
    /**
     * The visibility and detection queries throw for every result set type passed, so a caller
     * can't learn from here how inserts, updates or deletes show up in open result sets.
     */
    public boolean insertsAreDetected(int type) throws SQLException { throw StatementImpl.unsupported(); }
    public boolean isCatalogAtStart() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean isReadOnly() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean locatorsUpdateCopy() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean nullPlusNonNullIsNull() throws SQLException { throw StatementImpl.unsupported(); }
    /**
     * How nulls sort is not reported in any of its four forms.
     */
    public boolean nullsAreSortedAtEnd() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean nullsAreSortedAtStart() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean nullsAreSortedHigh() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean nullsAreSortedLow() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean othersDeletesAreVisible(int type) throws SQLException { throw StatementImpl.unsupported(); }
    public boolean othersInsertsAreVisible(int type) throws SQLException { throw StatementImpl.unsupported(); }
    public boolean othersUpdatesAreVisible(int type) throws SQLException { throw StatementImpl.unsupported(); }
    public boolean ownDeletesAreVisible(int type) throws SQLException { throw StatementImpl.unsupported(); }
    public boolean ownInsertsAreVisible(int type) throws SQLException { throw StatementImpl.unsupported(); }
    public boolean ownUpdatesAreVisible(int type) throws SQLException { throw StatementImpl.unsupported(); }
    /**
     * None of the six identifier-case queries answers, so a tool can't learn from here whether
     * names are stored upper, lower or mixed case.
     */
    public boolean storesLowerCaseIdentifiers() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean storesMixedCaseIdentifiers() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean storesUpperCaseIdentifiers() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { throw StatementImpl.unsupported(); }
    /**
     * Every supports query throws rather than answering false, so code that checks a feature
     * before using it must catch SQLException instead of branching on the result.
     */
    public boolean supportsANSI92EntryLevelSQL() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsANSI92FullSQL() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsANSI92IntermediateSQL() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsAlterTableWithAddColumn() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsAlterTableWithDropColumn() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsBatchUpdates() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsCatalogsInDataManipulation() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsCatalogsInProcedureCalls() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsCatalogsInTableDefinitions() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsColumnAliasing() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsConvert() throws SQLException { throw StatementImpl.unsupported(); }
    /**
     * Both supportsConvert forms throw, for any pair of type codes.
     */
    public boolean supportsConvert(int fromType, int toType) throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsCoreSQLGrammar() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsCorrelatedSubqueries() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsDifferentTableCorrelationNames() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsExpressionsInOrderBy() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsExtendedSQLGrammar() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsFullOuterJoins() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsGetGeneratedKeys() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsGroupBy() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsGroupByBeyondSelect() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsGroupByUnrelated() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsIntegrityEnhancementFacility() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsLikeEscapeClause() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsLimitedOuterJoins() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsMinimumSQLGrammar() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsMixedCaseIdentifiers() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsMultipleOpenResults() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsMultipleResultSets() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsMultipleTransactions() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsNamedParameters() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsNonNullableColumns() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsOrderByUnrelated() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsOuterJoins() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsPositionedDelete() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsPositionedUpdate() throws SQLException { throw StatementImpl.unsupported(); }
    /**
     * Result set type, concurrency and holdability support are not reported for any combination of
     * codes.
     */
    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsResultSetHoldability(int holdability) throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsResultSetType(int type) throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsSavepoints() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsSchemasInDataManipulation() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsSchemasInIndexDefinitions() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsSchemasInProcedureCalls() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsSchemasInTableDefinitions() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsSelectForUpdate() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsStatementPooling() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsStoredProcedures() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsSubqueriesInComparisons() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsSubqueriesInExists() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsSubqueriesInIns() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsSubqueriesInQuantifieds() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsTableCorrelationNames() throws SQLException { throw StatementImpl.unsupported(); }
    /**
     * Transaction support and isolation levels are not reported, whatever level is passed.
     */
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsTransactions() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsUnion() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean supportsUnionAll() throws SQLException { throw StatementImpl.unsupported(); }
    /**
     * Throws for every interface, including DatabaseMetaData, matching isWrapperFor's false.
     */
    public Object unwrap(Class iface) throws SQLException { throw StatementImpl.unsupported(); }
    public boolean updatesAreDetected(int type) throws SQLException { throw StatementImpl.unsupported(); }
    /**
     * The storage-layout queries throw too; nothing here reports how the database keeps its files.
     */
    public boolean usesLocalFilePerTable() throws SQLException { throw StatementImpl.unsupported(); }
    public boolean usesLocalFiles() throws SQLException { throw StatementImpl.unsupported(); }
}
