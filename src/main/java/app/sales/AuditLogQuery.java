/*
 * Serves an audit trail as a stored procedure. execute takes the date range and filters and opens
 * the WAL files in that range, and nextRow then yields result rows one at a time. Each nextRow
 * call drains a queue of prepared rows, and when the queue is empty it reads log entries through
 * AuditLogEntry until one passes the type, user, host and column filters. A matching change yields
 * one summary row followed by one row per table column, all sharing one row type. Entries share
 * the entriesById and tableMetas maps held here, so they must be read in order from one cursor.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import lib.util.IntMap;
import lib.util.XQueue;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;
import lib.util.XTime;

public class AuditLogQuery extends Procedure {
    private String user;
    private String host;
    private boolean insertEnabled;
    private boolean updateEnabled;
    private boolean deleteEnabled;
    private XMap filter;
    XDate fromDate;
    XTime toDate;
    private WalFileReader walReader;
    private WalRecordReader walCursor;
    /**
     * Header entries by transaction id and table schemas by definition order; AuditLogEntry fills
     * and clears both while reading.
     */
    final IntMap entriesById;
    final IntMap tableMetas;
    /**
     * Rows prepared for one matching change, returned by nextRow before any further log reading.
     */
    private final XQueue pendingRows;
    private static final SQLRowType ROW_TYPE;

    public AuditLogQuery() {
        entriesById = new IntMap();
        tableMetas = new IntMap();
        pendingRows = new XQueue();
        setRowType(ROW_TYPE);
    }

    @Override
    public void execute(XArray params) throws SQLException {
        // Parameters arrive in a fixed order: from date, to date, user, host, the insert, update
        // and delete flags, and the column filter map.
        Iterator values = params.iterator();
        XDate from = XDate.get(values.next());
        XDate to = XDate.get(values.next());
        user = (String) values.next();
        host = (String) values.next();
        insertEnabled = (Boolean) values.next();
        updateEnabled = (Boolean) values.next();
        deleteEnabled = (Boolean) values.next();
        filter = (XMap) values.next();
        assert !values.hasNext();

        // Closing first drops queued rows and any reader left from a previous call, so a new
        // execute starts from the first file of its range.
        close();

        try {
            openWalFiles(from, to);
        } catch (IOException ex) {
            throw new SQLException(ex);
        }
    }

    private void openWalFiles(XDate from, XDate to) throws IOException, SQLException {
        File[] walFiles = listWalFiles(from, to);
        walReader = new WalFileReader(walFiles);
        walCursor = new WalRecordReader(walReader);
    }

    private File[] listWalFiles(XDate from, XDate to) throws IOException, SQLException {
        String databasePath = AppPaths.databasePathFromUrl(getConnection().getMetaData().getURL());
        File walDir = new File(AppPaths.directoryFor(databasePath), "wal");
        // Files are selected by plain string order. A null from date gives "WAL_", which is not
        // above any name starting with it. A null to date gives "WAL_9", which is above names
        // whose next character is a digit below 9. With a to date, the "_9" suffix still admits
        // names such as WAL_<to>.dat and WAL_<to>_1.gz, since '.' sorts below '_' and '1' below
        // '9'.
        String minName = from == null ? "WAL_" : "WAL_" + from.getInt();
        String maxName = to == null ? "WAL_9" : "WAL_" + to.getInt() + "_9";
        File[] files = walDir.listFiles((dir, name) ->
                name.compareTo(minName) >= 0 && name.compareTo(maxName) <= 0 &&
                        (name.endsWith(".dat") || name.endsWith(".gz")));
        // listFiles gives null when the directory is missing or cannot be read; that case becomes
        // an empty array.
        return files == null ? new File[0] : files;
    }

    /**
     * A null or empty filter accepts every entry; otherwise the old row or the new row must
     * satisfy every filter entry.
     */
    private boolean matches(AuditLogEntry transaction, XMap filter) {
        return filter == null || filter.isEmpty() || matchesColumns(transaction.oldRow, filter) || matchesColumns(transaction.newRow, filter);
    }

    private boolean matchesColumns(Row blob, XMap filter) {
        if (blob == null) {
            return false;
        }

        TableSchema metadata = blob.getSchema();

        // Each filter value is parsed with the column's own type before comparing, and a filter
        // naming a column the table lacks rejects the row.
        for (Map.Entry entry : (Set<Map.Entry>) filter.entrySet()) {
            String key = (String) entry.getKey();
            if (!metadata.hasColumn(key)) {
                return false;
            }

            int columnIdx = metadata.columnIndex(key);
            String filterExpr = (String) entry.getValue();
            if (!sameValue(blob.getValue(columnIdx), metadata.parseValue(columnIdx, filterExpr))) {
                return false;
            }
        }

        return true;
    }

    private void writeTransactionRow(AuditLogEntry transaction) {
        // The row is queued before its fields are set, so nextRow hands out this summary row ahead
        // of the column rows added after it.
        SQLRow row = this.newRow();
        this.pendingRows.add(row);
        row.set("FECHA", transaction.date);
        row.set("HORA", transaction.time);
        row.set("USUARIO", transaction.user);
        row.set("HOST", transaction.host);
        row.set("ACCESO", Integer.valueOf(transaction.id));
        // advance only passes types 2 to 4 here. Inserts and updates name the table from newRow,
        // and deletes from oldRow, the only row they carry.
        switch (transaction.type) {
            case 2:
                row.set("TIPO", "Insert");
                row.set("TABLA", transaction.newRow.getSchema().getName());
                break;
            case 3:
                row.set("TIPO", "Update");
                row.set("TABLA", transaction.newRow.getSchema().getName());
                break;
            case 4:
                row.set("TIPO", "Delete");
                row.set("TABLA", transaction.oldRow.getSchema().getName());
                break;
            default:
                throw new AssertionError();
        }
    }

    private void writeColumnRows(AuditLogEntry transaction) {
        // Deletes and updates take their values from the old row, inserts from the new one.
        TableSchema metadata = transaction.oldRow != null ? transaction.oldRow.getSchema() : transaction.newRow.getSchema();
        int cols = metadata.getColumnCount();

        for (int i = 0; i < cols; ++i) {
            Object val = transaction.oldRow != null ? transaction.oldRow.getValue(i) : transaction.newRow.getValue(i);
            Object nuevo = null;
            // NUEVO is filled only for updates. Old 5 with new 5 gives null, old 5 with new null
            // gives the text NULL, and old null with new 7 gives 7.
            if (transaction.oldRow != null && transaction.newRow != null) {
                nuevo = transaction.newRow.getValue(i);
                if (val != null) {
                    if (nuevo == null) {
                        nuevo = "NULL";
                    } else if (val.equals(nuevo)) {
                        nuevo = null;
                    }
                }
            }

            SQLRow row = this.newRow();
            this.pendingRows.add(row);
            row.set("COLUMNA", metadata.getColumn(i).getName());
            row.set("VALOR", val == null ? null : val.toString());
            row.set("NUEVO", nuevo == null ? null : nuevo.toString());
        }
    }

    private boolean advance() throws IOException {
        while (walReader.hasMore()) {
            // Each new entry reads the next record. Headers, definitions and end records fail the
            // type check below, so the loop goes on reading.
            AuditLogEntry transaction = new AuditLogEntry(this, walReader, walCursor);
            // Type 7 means no further file could be read.
            if (transaction.type == 7) {
                return false;
            }

            if (this.insertEnabled && transaction.type == 2
                    || this.updateEnabled && transaction.type == 3
                    || this.deleteEnabled && transaction.type == 4) {

                // A null user or host argument turns that check off.
                if ((user == null || user.equals(transaction.user))
                        && (host == null || host.equals(transaction.getTableName()))
                        && matches(transaction, filter)) {
                    // Returns after queuing one change, so nextRow hands its rows out before any
                    // more of the log is read.
                    writeTransactionRow(transaction);
                    writeColumnRows(transaction);
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public SQLRow nextRow() {
        while (true) {
            if (!pendingRows.isEmpty()) {
                return (SQLRow) pendingRows.poll();
            }

            try {
                if (!advance()) {
                    return null;
                }
            } catch (IOException ex) {
                // The IOException is wrapped with its own stack trace and rethrown unchecked
                // through sneakyThrow, because nextRow declares no checked exceptions.
                SQLException sqlEx = new SQLException(ex);
                sqlEx.setStackTrace(ex.getStackTrace());
                throw sneakyThrow(sqlEx);
            }
        }
    }

    @Override
    public void close() {
        try {
            // Queued rows are dropped whether or not a reader is open.
            pendingRows.clear();
            if (walReader != null) {
                try {
                    walReader.close();
                } catch (IOException ex) {
                    throw new SQLException(ex);
                } finally {
                    // Cleared in finally so the reader is released even when closing fails, and a
                    // repeated close does nothing.
                    walReader = null;
                    walCursor = null;
                }
            }

        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // Type codes follow java.sql.Types: 91 DATE, 92 TIME, 1 CHAR and 4 INTEGER. Summary rows
        // set the first seven columns and column rows set the last three.
        ROW_TYPE = new SQLRowType();
        ROW_TYPE.add("FECHA", 91);
        ROW_TYPE.add("HORA", 92);
        ROW_TYPE.add("USUARIO", 1);
        ROW_TYPE.add("HOST", 1);
        ROW_TYPE.add("ACCESO", 4);
        ROW_TYPE.add("TIPO", 1);
        ROW_TYPE.add("TABLA", 1);
        ROW_TYPE.add("COLUMNA", 1);
        ROW_TYPE.add("VALOR", 1);
        ROW_TYPE.add("NUEVO", 1);
    }

}
