/*
 * Scans the first table of the FROM list through a row cursor, filling one batch of rows per
 * scanNext call. When rows are locked for update and the scan is not read-only, each row is locked
 * by its primary key and re-read after locking. A row that comes back null is skipped. A lock on a
 * row that was kept is handed to the session, and a lock on a row that was skipped is released.
 * start rewinds the cursor, and the constructor calls it, so a new scanner is ready at once.
 */
package app.sales;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public final class RecordScanner extends ScanCursor {
        
    // --------------------------------------------------------------------------------------------
    
    private final TableSession lookup;
    
    private final ColumnList           keyBuilder;
    
    private Cursor                    iterator;
    
    /**
     * The cursor already sits on its first row after reset, so the first step must not advance it.
     */
    private boolean                  firstPass;
    
    // --------------------------------------------------------------------------------------------
    
    public RecordScanner(
                   WeakReference       typesColumn,
                   boolean               isSelect,
                   boolean                isJoin,
                   boolean              isGroup,
                   FromClause           fromList,
                   HashMap              columnNames,
                   ArrayList            groups,
                   Expression           pseudo) throws IOException 
    {
        super(typesColumn, isSelect, isJoin, isGroup, fromList, columnNames, groups, pseudo);
        // The first FROM entry must be a TableSession, or this cast throws.
        this.lookup     = (TableSession) fromList.getTable(0).table;
        this.iterator = lookup.openRowIterator();
        this.keyBuilder   = lookup.getSchema().getPrimaryKey().getColumns();
        start();
    }
    
    // --------------------------------------------------------------------------------------------
    
    @Override
    public void start() throws IOException {
        super.start();
        firstPass = true;
        iterator.reset();
    }
    
    @Override
    public void close() {
        // Clearing iterator makes close idempotent and makes isExhausted report true afterwards.
        if(iterator != null) {
            iterator = null;
            super.close();
        }
    }
    
    @Override
    public boolean isExhausted() {
        return iterator == null || !iterator.hasNext();
    }

    // --------------------------------------------------------------------------------------------

    @Override
    public void scanNext() throws IOException {
        // Locking happens only when rows are locked and the scan is not read-only.
        final boolean fetchFise = lockRows && ! readOnly;
        if(fetchFise) {
            session().checkpointNow();  // nuevo registro 
        }
        resetRows();
        if(! iterator.hasNext()) {
            return;
        }
        final lib.util.IntSet key = keys[0];
        // Every step except the first after start advances the cursor before reading. The method
        // returns at once when hasNext reports no more rows.
        while(needsMore()) {
            if(firstPass) {
                firstPass = false;
            }
            else {
                iterator.next();
            }
            if(! iterator.hasNext()) {
                return;
            }
            DbHandle lock = null;
            try {
                final int     pos = iterator.currentRowId();
                Row	     row = lookup.getRow(pos, key, columns);
                if(fetchFise && row != null) {
                    final IndexRow irow = new IndexRow(keyBuilder, pos, row);
                    // Locking by primary key and then calling findRow returns the row as it stands
                    // under the lock. A null result leaves the lock set, so the finally block
                    // releases it.
                    lock = lookup.lockRow(lockRows, irow);
                    row  = lookup.findRow(irow, key, columns);
                }
                if(row == null) {
                    continue;
                }
                if(lock != null) {
                    // The session takes ownership of the lock. Nulling the variable stops the
                    // finally block from releasing it a second time.
                    session().releaseLock(lock);
                    lock = null; // evita liberarlo en el finally
                }
                addRow(row);
            }
            finally {
                if(lock != null) {
                    lock.release();
                }
            }
        }
        // Reached only when needsMore ends the loop; both returns on an exhausted cursor skip this
        // call.
        setHasMore(false);
    }
}
