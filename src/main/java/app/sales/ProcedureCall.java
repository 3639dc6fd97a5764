/*
 * Runs an UPDATE statement. The constructor turns the token stream into column indexes with their
 * value expressions, a filter expression and, where the WHERE allows, a map of "column = value"
 * conditions. executeCall checks that the schema is unchanged, that the table is writable and that
 * the user has the privilege. It then gathers the primary keys of the matching rows with findRows
 * and passes each key to updateRow, which locks, re-reads and rewrites the row. With cascade set,
 * a changed key goes through updateChildren, which repeats the change down the referencing tables.
 */
package app.sales;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import lib.util.XArray;

/**
 * Statement de modificación de filas (UPDATE).
 *
 * <pre>UPDATE tabla SET columna=expresión,... [WHERE condición]</pre>
 * Las condiciones <code>columna = valor</code> unidas con AND eligen el índice con el que se buscan las
 * filas; sin ellas se recorre la tabla. La condición entera se comprueba en cada fila. Si cambia la
 * clave primaria de una fila a la que otras hacen referencia, la modificación se rechaza; con
 * UPDATE CASCADE ({@link FunctionCall}) se cambian también las referencias.
 */
public class ProcedureCall extends BaseStatement {
    private final String tableName;
    private final TableSchema table;
    private final TableRef rowFilter;
    private final boolean cascade;
    private final int[] columns;
    private final Expression[] values;
    private final Expression filter;
    /** Column name to its value token, for the conditions "column = value" joined by AND. */
    private final HashMap conditions = new HashMap();

    public ProcedureCall(WeakReference instance, boolean keepOpen, String tableName, Iterator tokens) {
        this(instance, keepOpen, tableName, tokens, false);
    }

    protected ProcedureCall(WeakReference instance, boolean keepOpen, String tableName, Iterator tokens, boolean cascade) {
        super(instance, keepOpen);
        DbSession dbms = getSession();
        this.tableName = tableName;
        this.table = dbms.getSchema(tableName);
        // May be null; updateRow only checks row visibility when it is set.
        this.rowFilter = dbms.resolveSynonym(tableName, this.table);
        this.cascade = cascade;
        XArray sets = new XArray();
        XArray where = null;
        // Each part is a type token followed by its list. A repeated type replaces the earlier
        // list, and any other type throws.
        while (tokens.hasNext()) {
            int type = ((Token)tokens.next()).getType();
            if (type == 83) sets = (XArray)tokens.next();
            else if (type == 102) where = (XArray)tokens.next();
            else throw new DuplicateAliasException();
        }
        // With no assignment list, sets stays empty, so every matched row is written back with its
        // old values.
        this.columns = new int[sets.size()];
        this.values = new Expression[sets.size()];
        for (int i = 0; i < this.columns.length; i++) {
            XArray set = (XArray)sets.get(i);
            String name = set.get(0).toString();
            if (!this.table.hasColumn(name))
                throw new ColumnAccessException("No existe la columna '" + name + "' en " + this.table.getQualifiedName());
            this.columns[i] = this.table.columnIndex(name);
            this.values[i] = new Expression(this.table, (XArray)set.get(1));
        }
        this.filter = where == null ? null : new Expression(this.table, where);
        // The full filter is still kept in filter, so rows found through conditions are checked
        // again against the whole WHERE.
        if (where != null) collectConditions(where);
    }

    /** Keeps the equality conditions only when the whole WHERE is a conjunction of them. */
    private void collectConditions(XArray where) {
        // Reads the tokens as triples of column, value and operator, skipping tokens of one type
        // between them. For example, [A, 5, =, skip, B, 7, =] yields {A=5, B=7}. Any triple that
        // doesn't fit clears the map. So does a trailing pair without an operator, or a column
        // that appears twice, which put reports by returning the earlier value.
        for (int i = 0; i < where.size(); i++) {
            Token t = (Token)where.get(i);
            if (t.getType() == 4) continue;
            Token value = i + 2 < where.size() ? (Token)where.get(i + 1) : null;
            Token op = value != null ? (Token)where.get(i + 2) : null;
            if (t.getType() != 60 || op == null || !op.toString().equals("=") || value.getType() == 60 || value.getType() == 62
                    || value.getType() == 23 || !this.table.hasColumn(t.toString()) || this.conditions.put(t.toString(), value) != null) {
                this.conditions.clear();
                return;
            }
            // Moves past the value and operator; the loop's own increment then reaches the next
            // triple.
            i += 2;
        }
    }

    @Override
    public Object executeCall(DataInput2 spec, Channel conn, ResultSender result) throws IOException {
        DbSession dbms = getSession();
        // A statement prepared before its table was altered is parsed again.
        if (dbms.getSchema(this.tableName) != this.table) throw new RecoverableError();
        // Same three conditions under which updateRow takes row locks, so only the normal locked
        // mode checks writability.
        if (!this.table.isLinked() && !dbms.isExclusive() && !dbms.isFrozen()) dbms.checkWritable();
        dbms.grantTablePrivilege("U", this.table.getOwner(), this.table.getName());
        TableSession t = dbms.openTable(this.tableName);
        try {
            int count = 0;
            // All keys are gathered before any row is written, so the updates can't shift the
            // scan. Only rows that updateRow really changed are counted.
            for (Object key : findRows(t)) if (updateRow(dbms, t, (IndexRow)key)) count++;
            return Integer.valueOf(count);
        } catch (DatabaseException e) {
            // Only DatabaseException gets the statement label; IOException passes through
            // unchanged.
            throw wrapError(e, "UPDATE " + this.table.getQualifiedName(), null);
        }
    }

    /** Primary keys of the rows that meet the condition, read before any of them changes. */
    private ArrayList findRows(TableSession t) throws IOException {
        ArrayList keys = new ArrayList();
        ColumnList keyColumns = this.table.getPrimaryKey().getColumns();
        // -1 means no index fits, or there are no usable conditions, and the whole table is
        // scanned.
        int index = this.conditions.isEmpty() ? -1 : this.table.findBestIndex(this.conditions.keySet());
        if (index == -1) {
            Cursor cursor = t.openRowIterator();
            for (cursor.reset(); cursor.hasNext(); cursor.next()) {
                int rowId = cursor.currentRowId();
                Row row = t.readRow(rowId);
                if (row != null && matches(row)) keys.add(new IndexRow(keyColumns, rowId, row));
            }
            return keys;
        }
        // The key holds the leading index columns with a condition; matches checks the rest.
        IndexRow layout = new IndexRow(this.table.getIndex(index));
        HashMap values = new HashMap();
        // Stops at the first index column without a condition. For an index (A,B,C) with
        // conditions on A and C, only A goes into the key, and C is left to matches.
        for (int c = 0; c < layout.valueCount() && this.conditions.containsKey(layout.getColumnName(c)); c++) {
            String name = layout.getColumnName(c);
            // Converted to the column's type so the key compares like the stored index values.
            values.put(name, toColumnType(this.table.findColumn(name), ((Token)this.conditions.get(name)).getObject()));
        }
        IndexRow key = new IndexRow(this.table.getIndex(index), values);
        int fixed = values.size();
        IndexCursor2 cur = t.openIndexCursor(index);
        cur.seek(key, true);
        while (cur.hasCurrent()) {
            IndexRow current = cur.current();
            // Ends the scan once the leading fixed columns no longer equal the searched values.
            if (!current.matchesFirst(key, fixed)) break;
            Row row = t.findRowByKey(current);
            if (row != null && matches(row)) keys.add(new IndexRow(keyColumns, current.getRowId(), row));
            cur.next();
        }
        return keys;
    }

    private boolean matches(Row row) {
        return this.filter == null || Boolean.TRUE.equals(this.filter.evaluate(row));
    }

    private boolean updateRow(DbSession dbms, TableSession t, IndexRow key) throws IOException {
        boolean temporary = this.table.isLinked();
        boolean directMode = dbms.isExclusive();
        boolean lockFree = dbms.isFrozen();
        DbHandle lk1 = null;
        ArrayList lst1 = null;
        ArrayList lst2 = null;
        try {
            // Row locks are taken only when the table is not linked and the session is neither
            // exclusive nor frozen.
            if (!temporary && !directMode && !lockFree) lk1 = t.lockRow(true, key);
            // The row is read again under the lock; one that has gone or no longer meets the
            // condition is left alone.
            Row row = t.findRowByKey(key);
            if (row == null || !matches(row)) return false;
            // Rows hidden by the synonym's filter reject the whole statement rather than being
            // skipped.
            if (this.rowFilter != null && !this.rowFilter.isVisible(row))
                throw new AccessDeniedException(dbms.getUserName(), "UPDATE", this.rowFilter.getOwner(), this.rowFilter.getTable());
            // Every expression is evaluated against the unchanged row. So SET A=B, B=A swaps the
            // two values instead of copying one into both.
            Row change = new Row(row);
            for (int i = 0; i < this.columns.length; i++)
                change.setValue(this.columns[i], toColumnType(this.table.getColumn(this.columns[i]), this.values[i].evaluate(row)));
            ColumnList keyColumns = this.table.getPrimaryKey().getColumns();
            IndexRow newKey = new IndexRow(keyColumns, key.getRowId(), change);
            boolean keyChanged = !newKey.matchesRow(key);
            // Checking for references is skipped for linked tables and under cascade. Cascade
            // instead rewrites the references after the parent row is written.
            if (keyChanged && !temporary && !this.cascade && dbms.isReferenced(this.table, key))
                throw new RecordNotFoundException("No se puede modificar la clave del registro.\nEstá utilizándose: " + key);
            if (temporary || directMode) {
                // Linked tables skip updateMatching and write straight through the table session.
                if (!temporary) dbms.updateMatching(change, row);
                t.updateRow(key.getRowId(), row, change);
            } else {
                if (!lockFree) {
                    // In locked mode, the lock lists returned for the old and new values stay held
                    // until the row is written.
                    lst1 = dbms.fetchRowsMatching(change, row);
                    lst2 = dbms.scanIndexMatching(change, row);
                } else dbms.updateMatching(change, row);
                dbms.updateRow(t, key.getRowId(), row, change);
                // Each handle is nulled after it is released, so the finally block only releases
                // what an exception left held.
                if (!lockFree) {
                    dbms.releaseLock(lk1);
                    lk1 = null;
                    dbms.releaseLocks(lst1);
                    lst1 = null;
                    dbms.releaseLocks(lst2);
                    lst2 = null;
                }
            }
            // Runs only after the parent row holds its new key.
            if (keyChanged && this.cascade && !temporary) updateChildren(dbms, this.table, key, newKey);
            return true;
        } finally {
            if (lst2 != null) LockListener.releaseAll(lst2);
            if (lst1 != null) LockListener.releaseAll(lst1);
            if (lk1 != null) lk1.release();
        }
    }

    /**
     * Points every row that referenced the old key at the new one, and goes on with the rows whose
     * own primary key changed with it.
     */
    private static void updateChildren(DbSession dbms, TableSchema parent, IndexRow oldKey, IndexRow newKey) throws IOException {
        String tableName1 = parent.getQualifiedName();
        for (Iterator it = parent.getReferencingTables().iterator(); it.hasNext();) {
            String childName = (String)it.next();
            TableSession child = dbms.openTable(childName);
            TableSchema childSchema = child.getSchema();
            ColumnList childKey = childSchema.getPrimaryKey().getColumns();
            for (int i = 0; i < childSchema.getForeignKeyCount(); i++) {
                ForeignKey fk = childSchema.getForeignKey(i);
                // A child table may have several foreign keys; only those pointing at this parent
                // are followed.
                if (!fk.getReferencedTable().equals(tableName1)) continue;
                ColumnList columns = fk.getColumns();
                // Keys are gathered before any change because rewriting the foreign key columns
                // moves entries in the same index being scanned.
                ArrayList keys = new ArrayList();
                IndexRow filter1 = new IndexRow(columns, oldKey);
                IndexCursor2 cur = child.openIndexCursor(columns.getNumber());
                cur.seek(filter1, true);
                while (cur.hasCurrent()) {
                    IndexRow current = cur.current();
                    // Stops at the first index entry whose values differ from the old parent key.
                    if (!current.matchesRow(oldKey)) break;
                    Row row = child.findRowByKey(current);
                    if (row != null) keys.add(new IndexRow(childKey, current.getRowId(), row));
                    cur.next();
                }
                for (Object k : keys) {
                    IndexRow key = (IndexRow)k;
                    // No lock is taken in frozen mode, which matches updateRow.
                    DbHandle lk = dbms.isFrozen() ? null : child.lockRow(true, key);
                    try {
                        Row row = child.findRowByKey(key);
                        // A row deleted since the scan is skipped, and the finally block still
                        // releases its lock.
                        if (row == null) continue;
                        Row change = new Row(row);
                        // Writes the new key values into the foreign key columns by position: the
                        // c-th key value goes to the c-th column.
                        for (int c = 0; c < newKey.valueCount(); c++) change.setValue(filter1.getColumnType(c), newKey.getValue(c));
                        dbms.updateRow(child, key.getRowId(), row, change);
                        IndexRow changedKey = new IndexRow(childKey, key.getRowId(), change);
                        // When the foreign key is part of the child's own primary key, that key
                        // changed too, and its referencing rows are updated in turn.
                        if (!changedKey.matchesRow(key)) updateChildren(dbms, childSchema, key, changedKey);
                        if (lk != null) {
                            dbms.releaseLock(lk);
                            lk = null;
                        }
                    } finally {
                        if (lk != null) lk.release();
                    }
                }
            }
        }
    }
}
