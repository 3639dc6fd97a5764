package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.Errors;
import lib.util.XArray;
import lib.util.XMap;

/**
 * Server procedure that edits the rows of one table, one row at a time: the FRM_ procedures of the
 * forms and the editors that other procedures attach to write their rows. {@link #defineTable()} gives
 * the table with {@link #setTable}; the current row holds the values to write and the buffer row
 * the values stored before the change (its key finds the stored record). {@link #insert()},
 * {@link #update()} and {@link #delete()} are the operations, and {@link #insertRow()},
 * {@link #updateRow()} and {@link #deleteRow()} write the row; a subclass overrides either level
 * to keep other tables in step. The parent row is the result returned to the caller: the key
 * columns and whatever {@link #defineRowType(SQLRowType)} adds.
 * <p>
 * Calls: {@code ("INSERT", values[, context])}, {@code ("UPDATE", key, values[, context])} and
 * {@code ("DELETE", key[, context])}, where values is an XMap of column values and key an XArray of
 * the stored record's key values; the context value is an extra value of the form, read with
 * {@link #getOption()}.
 */
public class AbstractLineEditor extends Procedure {
    private String tableName;
    private String keyString;
    private String[] keyColumns;
    /** The columns edited, comma separated, or "*" for all the columns of the table. */
    private String columnList = "*";
    private boolean autoKey;
    private SQLRowType tableType;
    private SQLRow currentRow;
    private SQLRow bufferRow;
    private SQLRow parentRow;
    private Object contextValue;
    private boolean resultPending;
    /** The buffer row holds a stored record (read or written), so {@link #save()} updates it. */
    private boolean stored;
    private PreparedStatement findStatement;
    private PreparedStatement numberStatement;

    // ------------------------------------------------------------------ hooks

    /** Gives the table with {@link #setTable}; run before the first call that needs it. */
    public void defineTable() throws SQLException {
    }

    /**
     * Groups of columns (comma separated) that no two records may share, checked before a row is
     * written; null when there are none.
     */
    protected String[] getUniqueKeys() {
        return null;
    }

    /** Columns of the parent row: the key columns of the table; subclasses add theirs. */
    protected void defineRowType(SQLRowType rowType) {
        SQLRowType type = tableType();
        for (String key : keyColumns) rowType.add(key, type.getType(type.getId(key)));
    }

    // ------------------------------------------------------------------ table

    /**
     * Edits table, whose records are found by the key columns (comma separated). With autoKey a
     * row inserted without its last key column gets the next number of its leading key columns.
     */
    public void setTable(String table, String keys, boolean autoKey) {
        boolean same = table.equals(tableName) && keys.equals(keyString) && autoKey == this.autoKey;
        // Setting the table starts new rows; the statements of the same table are kept.
        this.currentRow = null;
        this.bufferRow = null;
        this.stored = false;
        if (same) return;
        closeStatements();
        this.tableName = table;
        this.keyString = keys;
        this.keyColumns = splitList(keys);
        this.autoKey = autoKey;
        this.tableType = null;
        this.parentRow = null;
    }

    /**
     * Edits the lines of a document: the leading columns of lineKeys name the document and its
     * last column the line; a line inserted without its number takes the next one of its document.
     */
    public void setTable(String table, String keys, String lineKeys) {
        setTable(table, keys, true);
    }

    /**
     * As {@link #setTable(String, String, boolean)}, editing only the given columns (comma separated);
     * with lineKeys, as {@link #setTable(String, String, String)}, a line takes the next number.
     */
    public void setTable(String table, String columns, String keys, boolean autoKey, String lineKeys) {
        if (!columns.equals(columnList)) {
            columnList = columns;
            tableName = null;
        }
        setTable(table, keys, autoKey || lineKeys != null);
    }

    /** Edits table, whose records are found by the key columns, with no numbered key. */
    public void setTable(String table, String keys) {
        setTable(table, keys, false);
    }

    public String getTableName() {
        return tableName;
    }

    public String getKeyString() {
        return keyString;
    }

    private void ensureOpen() throws SQLException {
        if (tableName == null) defineTable();
        if (tableName == null) throw new SQLException("Tabla no definida en " + getClass().getSimpleName());
    }

    /** The columns of the table, read once from the database. */
    private SQLRowType tableType() {
        try {
            return readTableType();
        } catch (SQLException e) {
            throw Errors.unchecked(e);
        }
    }

    private SQLRowType readTableType() throws SQLException {
        ensureOpen();
        if (tableType == null) {
            SQLRowType type = new SQLRowType();
            try (PreparedStatement ps = prepare("SELECT " + columnList + " FROM " + tableName + " WHERE " + keyColumns[0] + " IS NULL");
                 ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1, n = md.getColumnCount(); i <= n; i++) type.add(md.getColumnLabel(i), md.getColumnType(i));
            }
            tableType = type;
        }
        return tableType;
    }

    // ------------------------------------------------------------------ rows

    /** The values to write. */
    public SQLRow getRow() {
        if (currentRow == null) currentRow = new SQLRow(tableType());
        return currentRow;
    }

    /** The values stored before the change; its key finds the stored record. */
    public SQLRow getBufferRow() {
        if (bufferRow == null) bufferRow = new SQLRow(tableType());
        return bufferRow;
    }

    /** The result of the call, returned to the caller. */
    public SQLRow getParentRow() {
        if (parentRow == null) {
            SQLRowType type = new SQLRowType();
            defineRowType(type);
            parentRow = createRow(type);
        }
        return parentRow;
    }

    /** The extra value the call gave with the row, or the one a parent procedure set; null if none. */
    public Object getOption() {
        return contextValue;
    }

    /** Gives the extra value for the rows that a parent procedure writes through this editor. */
    public void setOptions(Object options) {
        contextValue = options;
    }

    /** Whether the next {@link #nextRow()} returns the parent row: a command of the subclass that changed it says so. */
    protected void setModified(boolean modified) {
        resultPending = modified;
    }

    /** Sets a column of the current row. */
    public void setValue(String column, Object value) {
        getRow().set(column, value);
    }

    /** Sets a column of the current row that holds no value yet. */
    public void setDefault(String column, Object value) {
        if (getRow().isNull(column)) getRow().set(column, value);
    }

    /** Gives the key of the record of the next update or delete: the buffer row reads that record. */
    public void setKeyValues(Object... values) throws SQLException {
        ensureOpen();
        for (int i = 0; i < keyColumns.length; i++) getBufferRow().set(keyColumns[i], values[i]);
        read(values);
    }

    /**
     * Reads the record with that key into the buffer and current rows; false if there is none, and
     * then the current row keeps the key, for a new record. With no key given, the key is the one
     * the current row holds.
     */
    public boolean find(Object... key) throws SQLException {
        ensureOpen();
        if (key.length == 0) {
            key = new Object[keyColumns.length];
            for (int i = 0; i < keyColumns.length; i++) key[i] = getRow().get(keyColumns[i]);
        }
        for (int i = 0; i < keyColumns.length; i++) getRow().set(keyColumns[i], key[i]);
        if (!read(key)) return false;
        getRow().set(getBufferRow());
        return true;
    }

    /** Reads the stored record with that key into the buffer row; false if there is none. */
    private boolean read(Object... key) throws SQLException {
        if (findStatement == null) findStatement = prepare("SELECT " + columnList + " FROM " + tableName + whereKey());
        for (int i = 0; i < keyColumns.length; i++) findStatement.setObject(i + 1, key[i]);
        try (ResultSet rs = findStatement.executeQuery()) {
            stored = rs.next();
            if (stored) getBufferRow().set(rs);
        }
        return stored;
    }

    /** Starts a new record: the current row takes the table's defaults. */
    public void clear() throws SQLException {
        getRow().setDefaults();
        getBufferRow().setNulls();
        stored = false;
    }

    /** Inserts the current row as a new record, or updates the stored record it was read from. */
    public void save() throws SQLException {
        if (stored) update();
        else insert();
    }

    // ------------------------------------------------------------------ operations

    /** Inserts the current row as a new record. */
    public void insert() throws SQLException {
        insertRow();
        stored = true;
        getBufferRow().set(getRow());
        resultKey();
    }

    /** Writes the current row over the stored record of the buffer row, which keeps the old values. */
    public void update() throws SQLException {
        updateRow();
        resultKey();
    }

    /** Deletes the stored record of the buffer row. */
    public void delete() throws SQLException {
        deleteRow();
        stored = false;
    }

    /**
     * INSERT of the current row's values (null values are left to the table's defaults). When the
     * table numbers its key and the row has no last key column, the row takes the next number of
     * its leading key columns; given the number of a stored line, it goes before that line, which
     * moves up by one with the lines after it.
     */
    public void insertRow() throws SQLException {
        SQLRow row = getRow();
        String last = keyColumns[keyColumns.length - 1];
        if (autoKey && row.isNull(last)) row.set(last, nextNumber(row));
        else if (autoKey) makeRoom(row);
        checkUniqueKeys(false);
        SQLRowType type = row.getType();
        StringBuilder columns = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        java.util.List<Object> values = new java.util.ArrayList<>();
        for (int i = 1; i <= type.getColumnCount(); i++) {
            if (row.get(i) == null) continue;
            columns.append(values.isEmpty() ? "" : ",").append(type.getName(i));
            marks.append(values.isEmpty() ? "?" : ",?");
            values.add(row.get(i));
        }
        try (PreparedStatement ps = prepare("INSERT INTO " + tableName + " (" + columns + ") VALUES (" + marks + ")")) {
            for (int i = 0; i < values.size(); i++) ps.setObject(i + 1, values.get(i));
            ps.executeUpdate();
        }
    }

    /** UPDATE of every column to the current row's value, for the buffer row's key. */
    public void updateRow() throws SQLException {
        SQLRow row = getRow();
        checkUniqueKeys(true);
        SQLRowType type = row.getType();
        StringBuilder sql = new StringBuilder("UPDATE ").append(tableName).append(" SET ");
        for (int i = 1; i <= type.getColumnCount(); i++) sql.append(i > 1 ? "," : "").append(type.getName(i)).append("=?");
        try (PreparedStatement ps = prepare(sql.append(whereKey()).toString())) {
            int n = type.getColumnCount();
            for (int i = 1; i <= n; i++) ps.setObject(i, row.get(i));
            for (int i = 0; i < keyColumns.length; i++) ps.setObject(n + i + 1, getBufferRow().get(keyColumns[i]));
            if (ps.executeUpdate() == 0) throw new SQLException("Registro no encontrado en " + tableName + ".");
        }
    }

    /** DELETE of the record with the buffer row's key. */
    public void deleteRow() throws SQLException {
        try (PreparedStatement ps = prepare("DELETE FROM " + tableName + whereKey())) {
            for (int i = 0; i < keyColumns.length; i++) ps.setObject(i + 1, getBufferRow().get(keyColumns[i]));
            if (ps.executeUpdate() == 0) throw new SQLException("Registro no encontrado en " + tableName + ".");
        }
    }

    // ------------------------------------------------------------------ the call

    @Override
    public void execute(XArray args) throws SQLException {
        String command = (String) args.get(0);
        // The context comes before the table: a procedure of several tables (FRM_PEDIDOS) is told
        // its table by it.
        int contextIndex = "UPDATE".equals(command) ? 3 : 2;
        contextValue = args.size() > contextIndex ? args.get(contextIndex) : null;
        ensureOpen();
        resultPending = false;
        if ("INSERT".equals(command)) {
            clear();
            getRow().set((XMap) args.get(1));
            save();
            // A subclass that inserts through its own steps leaves the key of the new line unset.
            resultKey();
        } else if ("UPDATE".equals(command) || "DELETE".equals(command)) {
            boolean update = "UPDATE".equals(command);
            Object[] key = ((XArray) args.get(1)).toArray();
            // A form keyed under its master's record (the registers' movements, FRM_CAJASCPV) sends that key first.
            key = java.util.Arrays.copyOfRange(key, Math.max(0, key.length - keyColumns.length), key.length);
            if (!find(key)) throw new SQLException("Registro no encontrado en " + tableName + ".");
            if (update) {
                getRow().set((XMap) args.get(2));
                save();
            } else delete();
        } else {
            throw new SQLException("Orden desconocida: " + command);
        }
        resultPending = true;
    }

    /** Ends a command that a subclass runs itself: the current row's key is the result of the call. */
    protected void finishCommand() throws SQLException {
        resultKey();
        resultPending = true;
    }

    @Override
    public SQLRow nextRow() throws SQLException {
        if (!resultPending) return null;
        resultPending = false;
        return getParentRow();
    }

    @Override
    public void close() {
        closeStatements();
    }

    // ------------------------------------------------------------------ internals

    private void closeStatements() {
        closeQuietly(findStatement);
        findStatement = null;
        closeQuietly(numberStatement);
        numberStatement = null;
    }

    private String whereKey() {
        StringBuilder sb = new StringBuilder(" WHERE ");
        for (int i = 0; i < keyColumns.length; i++) sb.append(i > 0 ? " AND " : "").append(keyColumns[i]).append("=?");
        return sb.toString();
    }

    /** Throws when another record holds the current row's values of a unique group of columns. */
    private void checkUniqueKeys(boolean update) throws SQLException {
        String[] groups = getUniqueKeys();
        if (groups == null) return;
        SQLRow row = getRow();
        for (String group : groups) {
            String[] columns = splitList(group);
            StringBuilder sql = new StringBuilder("SELECT ").append(keyString).append(" FROM ").append(tableName).append(" WHERE ");
            boolean empty = false;
            for (int i = 0; i < columns.length; i++) {
                sql.append(i > 0 ? " AND " : "").append(columns[i]).append("=?");
                empty |= row.get(columns[i]) == null;
            }
            if (empty) continue;
            try (PreparedStatement ps = prepare(sql.toString())) {
                for (int i = 0; i < columns.length; i++) ps.setObject(i + 1, row.get(columns[i]));
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        boolean same = update;
                        for (int i = 0; i < keyColumns.length && same; i++) same = sameValue(rs.getObject(i + 1), getBufferRow().get(keyColumns[i]));
                        if (!same) throw new SQLException("Ya existe un registro en " + tableName + " con los mismos valores de " + group + ".");
                    }
                }
            }
        }
    }

    private void resultKey() throws SQLException {
        for (String key : keyColumns) getParentRow().set(key, getRow().get(key));
    }

    /** Moves the lines from the row's number on up by one, the last first, when that number is taken. */
    private void makeRoom(SQLRow row) throws SQLException {
        int n = keyColumns.length - 1;
        StringBuilder where = new StringBuilder(" WHERE ");
        for (int i = 0; i < n; i++) where.append(keyColumns[i]).append("=? AND ");
        java.util.TreeSet<Integer> lines = new java.util.TreeSet<>(java.util.Collections.reverseOrder());
        try (PreparedStatement ps = prepare("SELECT " + keyColumns[n] + " FROM " + tableName + where + keyColumns[n] + ">=?")) {
            for (int i = 0; i <= n; i++) ps.setObject(i + 1, row.get(keyColumns[i]));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) lines.add(rs.getInt(1));
            }
        }
        if (!lines.contains(row.getInt(keyColumns[n]))) return;
        try (PreparedStatement ps = prepare("UPDATE " + tableName + " SET " + keyColumns[n] + "=?" + where + keyColumns[n] + "=?")) {
            for (int line : lines) {
                ps.setInt(1, line + 1);
                for (int i = 0; i < n; i++) ps.setObject(i + 2, row.get(keyColumns[i]));
                ps.setInt(n + 2, line);
                ps.executeUpdate();
            }
        }
    }

    /** The last key column's highest value among the rows of the same leading keys, plus one. */
    private Integer nextNumber(SQLRow row) throws SQLException {
        int n = keyColumns.length - 1;
        if (numberStatement == null) {
            StringBuilder sql = new StringBuilder("SELECT ").append(keyColumns[n]).append(" FROM ").append(tableName).append(" ORDER BY ");
            for (int i = 0; i <= n; i++) sql.append(i == 0 ? "" : ",").append(keyColumns[i]).append(" DESC");
            for (int i = 0; i < n; i++) sql.append(i == 0 ? " INDEX " : ",").append(keyColumns[i]).append("=?");
            numberStatement = prepare(sql.toString());
        }
        for (int i = 0; i < n; i++) numberStatement.setObject(i + 1, row.get(keyColumns[i]));
        try (ResultSet rs = numberStatement.executeQuery()) {
            Object max = rs.next() ? rs.getObject(1) : null;
            return max == null ? 1 : ((Number) max).intValue() + 1;
        }
    }
}
