/*
 * Reads the rows of one table whose entries in a chosen index start with fixed key values. The
 * constructor resolves the index, maps each fixed-column token to a key position and calls
 * reposition, which fills the key from the tokens' current values and seeks the index cursor.
 * fetch adds at most one row per positioning, locking it when the scan is for update, so
 * reposition must run again before another row can be added.
 */
package app.sales;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import lib.util.IntSet;

/** Búsqueda de filas mediante un índice.
 * <pre>
 *      SELECT -lista proyección- 
 *          FROM -tabla-
 *          WHERE -condición-
 *          [ORDER BY -expresión de ordenación-]
 * </pre>
 * donde la búsqueda debe realizarse en el índice indicado.
 */
public final class IndexCursor extends ScanCursor {

    private final TableSession table;
    private final Token[] fixedColumns;
    private final IndexRow key;
    /**
     * Primary key columns used to rebuild a primary key entry from a row found through a secondary
     * index; null when the scanned index is the primary key itself.
     */
    private final ColumnList keyPrefix;
    private IndexCursor2 cursor;
    private boolean fetched;

    public IndexCursor(WeakReference reference,
               boolean forUpdate,
               boolean keepRead,
               boolean keepFetched,
               FromClause tables,
               HashMap conjuncts,
               ArrayList ordering,
               int n,
               Expression filter,
               HashMap fixedColumns)
                throws IOException {
        super(reference,
               forUpdate,
               keepRead,
               keepFetched,
               tables,
               conjuncts,
               ordering,
               filter);
        this.table = (TableSession) tables.getTable(0).table;
        TableSchema ctd = table.getSchema();
        ColumnList c = ctd.getIndex(n);
        this.key = new IndexRow(c);
        this.keyPrefix = c == ctd.getPrimaryKey().getColumns() 
            ? null
            : ctd.getPrimaryKey().getColumns();
        this.fixedColumns = buildFixedColumns(fixedColumns); 
        this.cursor = table.openIndexCursor(n);
        reposition();
    }
    
    private Token[] buildFixedColumns(HashMap fixedColumns) {
        Token[] result = new Token[fixedColumns.size()];
        // The token map must have exactly one entry per key value; with three key columns and two
        // tokens this throws before any lookup.
        if (result.length != key.valueCount()) {
            throw new DuplicateAliasException("Definición errónea de "
                    + "las columnas fijas.");            
        }
        for (int i = 0; i < result.length; i++) {
            result[i] = (Token) fixedColumns.get(key.getColumnName(i));
            if (result[i] == null) {
                throw new DuplicateAliasException("Las columnas fijas deben "
                        + "ser las primeras del índice."); 
            }
        }
        return result;
    }

    @Override
    public void reposition() throws IOException {
        super.reposition();
        for (int i = 0; i < fixedColumns.length; i++) {
            Token t = fixedColumns[i];
            Object value = t.getObject();
            // Token values are read again at each repositioning and converted to the key column's
            // type, so a changed token value is used in the new seek.
            key.setValue(i, BaseStatement.toColumnType(table.getSchema().getColumn(key.getColumnType(i)), value));
        }
        fetched = false;
        cursor.seek(key, true);
    }

    @Override
    public void close() {
        if (cursor != null) {
            cursor = null;
            super.close();
        }
    }

    @Override
    public boolean isDone() {
        return this.cursor == null || !cursor.hasCurrent();
    }

    @Override
    public void fetch() throws IOException {
        if (fetched)
            return;
        boolean update = forUpdate && !finished;
        if (update) {
            session().checkpointNow();
        }
        prepare();
        fetched = true;
        IndexRow key2 = cursor.current();
        if (key2 != null && key2.matchesRow(key)) {
            DbHandle handle = null;
            IntSet bs = keys[0];
            try {
                // On the primary key index the entry is locked before the row is read; on a
                // secondary index the lock waits until the row is found, since the primary key
                // entry is built from that row's values.
                if (update && keyPrefix == null) {
                    handle = table.lockRow(lockRows, key2);
                }
                Row r = table.findRow(key2, bs, descending);
                if (update && handle == null && r != null) {
                    key2 = new IndexRow(keyPrefix, key2.getRowId(), r);
                    handle = table.lockRow(lockRows, key2);    
                    r = table.findRow(key2, bs, descending);
                }
                if (r != null) { 
                    addRow(r);
                    // An added row's lock is handed to the session and the handle cleared, so the
                    // finally block releases the handle itself only when no row was added.
                    if (handle != null) {
                        session().releaseLock(handle);
                        handle = null;
                    }
                }
            } finally {
                if (handle != null) {
                    handle.release();
                }
            }
        } else {
            // With no matching entry on the primary key index, the searched key is still locked
            // and handed to the session; a secondary index locks nothing here.
            if (update && keyPrefix == null) {
                key2 = new IndexRow(key);
                DbHandle handle = table.lockRow(lockRows, key2);     
                session().releaseLock(handle);
            }
        }
    }
}
