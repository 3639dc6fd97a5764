package bd4.jdbc;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lib.util.Errors;
import lib.util.XArray;

/**
 * Base of the server procedures that the program calls by name ({@code CALL NAME(?,...)}).
 * The engine creates the procedure, hands it the caller's connection with
 * {@link #setConnection(Connection)}, runs {@link #execute(XArray)} with the call's arguments and
 * then reads {@link #nextRow()} until null; {@link #close()} releases what the procedure keeps
 * between calls. The rows are of the return type: the one given to {@link #setRowType}, or else
 * the type of the last row made with {@link #createRow(SQLRowType)}.
 * A procedure may run inside another one: {@link #attach(Procedure)} shares its connection.
 * The helpers let no SQLException through where the callers expect none.
 */
public abstract class Procedure implements ResultProcedure, DatabaseUser {
    /** Values kept for the session of each connection, for every procedure it runs. */
    private static final Map<Connection, Map<String, Object>> ATTRIBUTES = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());
    private Connection connection;
    private SQLRowType rowType;
    private boolean rowTypeSet;
    /** Executes run so far, counted by {@link #beforeExecute(XArray)}. */
    private int passes;
    private final java.util.ArrayDeque<String> users = new java.util.ArrayDeque<>();
    private Transaction transaction;

    /**
     * Row type that {@link #getRowType(XArray)} gives for a call that returns no result set (a
     * preparing or executing pass): while it is the return type, {@link #getResult()} is null.
     */
    protected static final SQLRowType prepareRowType = new SQLRowType();

    // ------------------------------------------------------------------ hooks

    /** Entry hook: runs the procedure with the call's arguments. */
    @Override
    public void execute(XArray parameters) throws SQLException {
    }

    /** Result hook: the next row of the result, or null when there are no more. */
    @Override
    public SQLRow nextRow() throws SQLException {
        return null;
    }

    /** Scheduled hook: what the server runs on each scheduled backup when the procedure is a task. */
    public void submit() {
    }

    /** Releases the statements and child procedures kept between calls. */
    @Override
    public void close() {
    }

    /**
     * Row type hook, asked before each execute with the call's arguments: the type of the rows that
     * call returns, or null to keep the return type. Procedures run in passes override it.
     */
    public SQLRowType getRowType(XArray parameters) {
        return null;
    }

    /** Called by the engine before each execute: counts the pass and sets its row type. */
    public void beforeExecute(XArray parameters) {
        passes++;
        SQLRowType type = getRowType(parameters);
        if (type != null) setRowType(type);
    }

    /** Whether the execute under way is the first one of this instance (the preparing pass). */
    public boolean isFirstPass() {
        return passes == 1;
    }

    /** Whether the call under way returns no result set: its row type is {@link #prepareRowType}. */
    public boolean isExecuting() {
        return rowType == prepareRowType;
    }

    /** Called by {@link #showProgress}; a procedure that reports its progress somewhere overrides it. */
    protected void onProgress(String text, boolean done) {
    }

    // ------------------------------------------------------------------ connection

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    /** Whether the procedure has an open connection. */
    public boolean isOpen() throws SQLException {
        return connection != null && !connection.isClosed();
    }

    /** Runs this procedure inside parent, on parent's connection. */
    public void attach(Procedure parent) {
        setConnection(parent.getConnection());
    }

    /** A new instance of the procedure registered under name, run inside this one. */
    public Procedure lookup(String name) throws SQLException {
        Class type = XDriver.getProcedure(name);
        if (type == null)
            throw new SQLException("No existe el procedimiento " + name + ".");
        try {
            Procedure procedure = (Procedure) lib.util.Reflection.newInstance(type, new Object[0]);
            procedure.attach(this);
            return procedure;
        } catch (ReflectiveOperationException e) {
            throw Errors.unchecked(e);
        }
    }

    /** Opens a connection to another database of this machine as the given user. */
    public static Connection openConnection(String database, String user) throws SQLException {
        return DriverManager.getConnection("jdbc:bd4://" + database, user, null);
    }

    /** Opens a connection to another database of this machine as the procedure's user. */
    public Connection openConnection(String database) throws SQLException {
        return openConnection(database, getUserName());
    }

    /** Opens a connection to a database of this machine as a user whose password it checks. */
    public Connection login(String database, String user, String password) throws SQLException {
        return DriverManager.getConnection("jdbc:bd4://" + database, user, password);
    }

    /** Refuses to go on once the procedure's connection has been closed. */
    public void checkState() throws SQLException {
        if (connection == null || connection.isClosed())
            throw new SQLException("La conexi\u00f3n est\u00e1 cerrada.");
    }

    /** A value that a procedure kept for this connection's session, or null. */
    public Object getAttribute(String name) {
        Map<String, Object> values = ATTRIBUTES.get(connection);
        return values == null ? null : values.get(name);
    }

    public void setAttribute(String name, Object value) {
        Map<String, Object> values = ATTRIBUTES.computeIfAbsent(connection, c -> new ConcurrentHashMap<>());
        if (value == null) values.remove(name);
        else values.put(name, value);
    }

    /** Takes the lock of that name, held across the server until {@link #unlock(String)}. */
    public void lock(String name) {
        app.sales.KeyLocks.SHARED.begin(name);
    }

    public void unlock(String name) {
        app.sales.KeyLocks.SHARED.end(name);
    }

    public boolean hasColumn(String table, String column) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("SELECT NAME FROM SYS.COLUMNS WHERE TBNAME=? AND NAME=?")) {
            ps.setObject(1, table);
            ps.setObject(2, column);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /** Whether the procedure's user may update table: DBA, or an UPDATE grant in SYS.TABGRANTS. */
    public boolean isAllowed(String table) throws SQLException {
        String user = getUserName();
        if ("DBA".equals(user)) return true;
        try (PreparedStatement ps = connection.prepareStatement("SELECT LOGIN FROM SYS.TABGRANTS WHERE LOGIN=? AND TBNAME=? AND TYPE='U'")) {
            ps.setObject(1, user);
            ps.setObject(2, table);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /** Refuses the administration procedures to any user but DBA and ADMIN, who see the whole menu. */
    public void checkAccess() throws SQLException {
        String user = getUserName();
        if (!"DBA".equals(user) && !"ADMIN".equals(user))
            throw new SQLException("Acceso denegado");
    }

    /**
     * The rows of SYS.USERS joined with tables ("USUARIOS U") where the condition holds, e.g.
     * ("USUARIOS U", "LOGIN=U.USUARIO AND U.EACCESO") gives the users with access to the years.
     */
    public java.util.List<SQLRow> selectRows(Connection connection, String tables, String where) throws SQLException {
        java.util.List<SQLRow> rows = new java.util.ArrayList<>();
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT * FROM SYS.USERS," + tables + " WHERE " + where)) {
            java.sql.ResultSetMetaData md = rs.getMetaData();
            SQLRowType type = new SQLRowType();
            for (int i = 1, n = md.getColumnCount(); i <= n; i++) type.add(md.getColumnLabel(i), md.getColumnType(i));
            while (rs.next()) {
                SQLRow row = new SQLRow(type);
                row.set(rs);
                rows.add(row);
            }
        }
        return rows;
    }

    /** Creates in the database of connection each user of rows (SYS.USERS rows) with its name and group. */
    public void copyUsers(Connection connection, java.util.List rows) throws SQLException {
        for (Object o : rows) {
            SQLRow row = (SQLRow) o;
            try (PreparedStatement ps = connection.prepareStatement("CREATE USER " + row.get("LOGIN") + " SET NAME=?,USERGROUP=?")) {
                ps.setObject(1, row.get("NAME"));
                ps.setObject(2, row.get("USERGROUP"));
                ps.executeUpdate();
            }
        }
    }

    /** The database the connection is open on: the last part of its URL ("jdbc:bd4://host:4000/VENTAS" gives "VENTAS"). */
    public String getDatabaseName() throws SQLException {
        String url = connection.getMetaData().getURL();
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /** The key of this session for the work kept per session (the TicketBAI queue): its database name. */
    public String sessionId() {
        try {
            return getDatabaseName();
        } catch (SQLException e) {
            throw Errors.unchecked(e);
        }
    }

    /** The user entered last with {@link #enterUser(String)}, or else the connection's user. */
    public String getUserName() throws SQLException {
        return users.isEmpty() ? connection.getMetaData().getUserName() : users.peek();
    }

    /**
     * Works as user until the matching {@link #exitUser(String)}. The engine gives a procedure no
     * way yet to run its statements as another user: only {@link #getUserName()} follows it.
     */
    public void enterUser(String user) {
        users.push(user);
    }

    public void exitUser(String user) {
        users.pop();
    }

    /** A transaction on the procedure's connection, rolled back on close unless committed. */
    public Transaction beginTransaction() throws SQLException {
        return new Transaction(connection);
    }

    /** Begins (true) or ends (false), committing what was done, a transaction on the connection. */
    public void transaction(boolean begin) throws SQLException {
        if (begin) {
            transaction = beginTransaction();
        } else if (transaction != null) {
            try {
                transaction.commit();
            } finally {
                transaction.close();
                transaction = null;
            }
        }
    }

    public void commit() throws SQLException {
        connection.commit();
    }

    public void rollback() throws SQLException {
        connection.rollback();
    }

    public void rollback(Savepoint savepoint) throws SQLException {
        connection.rollback(savepoint);
    }

    public Savepoint setSavepoint() throws SQLException {
        return connection.setSavepoint();
    }

    /** As {@link #hasTable(Connection, String)} on this procedure's connection; callers call it unchecked. */
    public boolean hasTable(String table) {
        try {
            return hasTable(connection, table);
        } catch (SQLException e) {
            throw Errors.unchecked(e);
        }
    }

    /** Whether the database has the table ("NAME" or "CREATOR.NAME"), as SYS.TABLES lists it. */
    public static boolean hasTable(Connection connection, String table) throws SQLException {
        int dot = table.indexOf('.');
        String sql = "SELECT NAME FROM SYS.TABLES WHERE NAME=?" + (dot < 0 ? "" : " AND CREATOR=?");
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setObject(1, table.substring(dot + 1));
            if (dot >= 0) ps.setObject(2, table.substring(0, dot));
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    // ------------------------------------------------------------------ result rows

    @Override
    public SQLRowType getReturnType() {
        return rowType;
    }

    @Override
    public SQLRowType getResult() {
        return rowType == prepareRowType ? null : rowType;
    }

    public void setRowType(SQLRowType rowType) {
        this.rowType = rowType;
        this.rowTypeSet = true;
    }

    /** Makes the columns of table, in order, the return type; or the columns listed as "NAME TYPE,...". */
    public void useEntity(String table) throws SQLException {
        SQLRowType type = new SQLRowType();
        if (table.trim().indexOf(' ') > 0) {
            for (String column : table.split(",")) {
                String[] c = column.trim().split("\\s+");
                type.add(c[0], java.sql.JDBCType.valueOf(c[1].toUpperCase()).getVendorTypeNumber());
            }
            setRowType(type);
            return;
        }
        try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + table)) {
            java.sql.ResultSetMetaData md = rs.getMetaData();
            for (int i = 1, n = md.getColumnCount(); i <= n; i++) type.add(md.getColumnLabel(i), md.getColumnType(i));
        }
        setRowType(type);
    }

    /** A new row of type, which becomes the return type unless one was set with setRowType. */
    public SQLRow createRow(SQLRowType type) {
        if (!rowTypeSet) rowType = type;
        return new SQLRow(type);
    }

    /** A new row of the return type. */
    public SQLRow newRow() {
        return new SQLRow(rowType);
    }

    // ------------------------------------------------------------------ statements

    public PreparedStatement prepare(String sql) {
        try {
            return connection.prepareStatement(sql);
        } catch (SQLException e) {
            throw Errors.unchecked(e);
        }
    }

    public Statement createStatement() throws SQLException {
        return connection.createStatement();
    }

    /**
     * INSERT INTO table (columns) VALUES (?,...). The word "INDEX" among the columns starts a group
     * of key columns that the engine numbers, e.g. ("T", "A", "INDEX", "CODIGO") gives
     * INSERT INTO T (A) VALUES (?) INDEX (CODIGO); each further "INDEX" starts another group.
     */
    public PreparedStatement prepareInsert(String table, String... columns) throws SQLException {
        return prepareInsert(connection, table, columns);
    }

    /** As {@link #prepareInsert(String, String...)}, on another connection. */
    public PreparedStatement prepareInsert(Connection connection, String table, String... columns) throws SQLException {
        int values = columns.length;
        for (int i = 0; i < columns.length; i++)
            if ("INDEX".equalsIgnoreCase(columns[i])) {
                values = i;
                break;
            }
        StringBuilder sb = new StringBuilder("INSERT INTO ").append(table).append(" (")
                .append(joinList(Arrays.copyOf(columns, values)));
        sb.append(") VALUES (");
        for (int i = 0; i < values; i++) sb.append(i == 0 ? "?" : ",?");
        sb.append(')');
        for (int i = values; i < columns.length; i++)
            if ("INDEX".equalsIgnoreCase(columns[i]))
                sb.append(i == values ? "" : ")").append(" INDEX (").append(columns[++i]);
            else
                sb.append(',').append(columns[i]);
        if (values < columns.length) sb.append(')');
        return connection.prepareStatement(sb.toString());
    }

    public SQLQuery createQuery(String sql) {
        return new SQLQuery(connection, sql);
    }

    /** Closes a statement, query, procedure or any AutoCloseable, ignoring null and failures. */
    public void closeQuietly(Object resource) {
        if (resource instanceof AutoCloseable) {
            try {
                ((AutoCloseable) resource).close();
            } catch (Exception ignored) {
                // closing is best effort
            }
        }
    }

    // ------------------------------------------------------------------ progress

    public void showProgress(String text) {
        onProgress(text, false);
    }

    public void showProgress(String text, boolean done) {
        onProgress(text, done);
    }

    public void showProgress(String text, int count) {
        onProgress(text + " " + count, false);
    }

    /** Shows "text count/total". */
    public void showProgress(String text, int count, int total) {
        onProgress(text + " " + count + "/" + total, false);
    }

    // ------------------------------------------------------------------ values

    /** Equal values: both null, equal numbers (whatever the scale), equal bytes or equal objects. */
    public boolean sameValue(Object a, Object b) {
        if (a == null || b == null) return a == b;
        if (a instanceof BigDecimal && b instanceof BigDecimal) return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        return java.util.Objects.deepEquals(a, b);
    }

    public boolean sameArray(String[] a, String[] b) {
        return Arrays.equals(a, b);
    }

    /** "A, B,C" as {"A","B","C"}; null or blank as an empty list. */
    public String[] splitList(String list) {
        if (list == null || list.trim().isEmpty()) return new String[0];
        String[] ret = list.split(",");
        for (int i = 0; i < ret.length; i++) ret[i] = ret[i].trim();
        return ret;
    }

    public String joinList(String[] names) {
        return String.join(",", names);
    }

    public String joinList(java.util.List<String> names) {
        return String.join(",", names);
    }
}
