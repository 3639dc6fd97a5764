/*
 * Executes a DELETE whose WHERE clause is a set of column = value tests joined together. The
 * constructor resolves the table schema and an optional row filter, and parses the clause into
 * pairs of column and token. executeCall converts those tokens to column values and hands them to
 * deleteRows. deleteRows walks the best-matching index, locks and deletes each matching row, and
 * then calls deleteChildren, which applies each foreign key's delete rule through deleteChildRows.
 * For cascades, deleteChildRows recurses back into deleteRows. The identity of the conditionValues
 * map is what tells the top-level delete apart from cascaded ones.
 */
package app.sales;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import lib.util.XArray;

/**
 * Statement de borrado de datos (DELETE FROM).
 *
 * <p>Borra las filas de una tabla que cumplan condiciones simples
 * <code>columna = expr</code> en la cláusula WHERE.
 *
 * <p>Reglas de borrado que aplica sobre las tablas hijas:
 * <ul>
 *   <li>ON DELETE RESTRICT: si hay filas hijas que referencian la fila,
 *       no se borra y se lanza excepción.</li>
 *   <li>ON DELETE CASCADE: se borran recursivamente las filas hijas.</li>
 *   <li>ON DELETE SET NULL: se anulan las columnas anulables de la
 *       clave ajena en las filas hijas.</li>
 * </ul>
 */
public final class DeleteStatement extends BaseStatement {

    /**
     * The name as written in the statement; deleteAll and deleteRows reopen the table by this
     * name.
     */
    private final String    tableName;
    private final TableSchema    table;
    /**
     * The filter from the synonym or view used to name the table. It may be null, and then
     * checkRow accepts every row.
     */
    private final TableRef rowFilter;
    /**
     * Maps each column name to its raw expression token. parseConditions fills it and rejects a
     * column that appears twice.
     */
    private final HashMap conditions
            = new HashMap();
    /**
     * Maps each column name to its value converted to that column's type. executeCall builds it,
     * and logDelete and checkRow compare its identity to recognise the top-level delete.
     */
    private final HashMap conditionValues
            = new HashMap();

    // Si hay más tokens, el siguiente marca la cláusula WHERE y el último
    // contiene su expresión.
    public DeleteStatement(WeakReference instance, boolean dropGarbage,
                           String tableName, Iterator tokens) {
        super(instance, dropGarbage);
        DbSession dbms = getSession();
        this.tableName = tableName;
        table     = dbms.getSchema(tableName);
        rowFilter    = dbms.resolveSynonym(tableName, table);
        if (tokens.hasNext()) {
            // The WHERE marker must be a token of type 102. Any other token is treated as a parser
            // inconsistency rather than a user error.
            if (((Token)tokens.next()).getType() != 102)
                throw new AssertionError();
            // The whole expression arrives as one XArray, and no token may follow it.
            parseConditions((XArray)tokens.next());
            assert !tokens.hasNext();
        }
    }

    // Solo acepta condiciones simples columna = expr.
    private void parseConditions(XArray ex) {
        // Tokens come in postfix order: for a = 5 the sequence is the column, then the value, then
        // "=". Tokens of type 4 between groups are skipped, so a = 5 and b = 7 with a type-4 token
        // between them yields two entries.
        Iterator it = ex.iterator();
        while (it.hasNext()) {
            Token first = (Token)it.next();
            if (first.getType() == 4) continue;
            if (first.getType() != 60)
                throw new DuplicateAliasException("Expresión de la cláusula WHERE no soportada.");
            String c = first.toString();
            Token e = (Token)it.next();
            // put returns the earlier token when the column is already present, so a = 1 combined
            // with a = 2 fails instead of keeping only the last value.
            if (conditions.put(c, e) != null)
                throw new DuplicateAliasException("Expresión de la cláusula WHERE no soportada.");
            // The third token of each group must be "=". Any other operator, such as "<", rejects
            // the whole clause.
            if (!((Token)it.next()).toString().equals("="))
                throw new DuplicateAliasException("Expresión de la cláusula WHERE no soportada.");
        }
        // A WHERE clause that yields no pair is rejected. With no WHERE clause this method is
        // never called and the map stays empty.
        if (conditions.isEmpty())
            throw new DuplicateAliasException("Expresión de la cláusula WHERE no soportada.");
    }

    // Evalúa las expresiones de las condiciones y borra las filas.
    // Sin condiciones en una tabla temporal se vacía la tabla entera.
    @Override
    public Object executeCall(DataInput2 spec, Channel conn, ResultSender result)
            throws IOException {
        DbSession dbms = getSession();
        // Linked tables, exclusive sessions and frozen sessions skip the writability check. Every
        // other session must be writable before any value is converted or any row is read.
        if (!table.isLinked() && !dbms.isExclusive() && !dbms.isFrozen())
            dbms.checkWritable();
        for (Iterator it = conditions.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry)it.next();
            // Each token's object is converted by toColumnType for the column found by its name.
            // The converted values are what the index keys are later built from.
            conditionValues.put(
                    e.getKey(),
            toColumnType(table.getColumn(table.columnIndex((String)e.getKey())), ((Token)e.getValue()).getObject()));
        }
        if (conditions.isEmpty() && table.isLinked())
            return dbms.deleteAll(tableName);
        // Every other case goes through deleteRows, the same method that cascaded deletes use.
        return deleteRows(dbms, tableName, conditionValues);
    }

    /* Borra las filas de la tabla que coinciden con las condiciones usando
    el índice que mejor se ajusta a ellas, y propaga el borrado a las tablas
    hijas. Devuelve el número de filas afectadas.*/
    private int deleteRows(DbSession dbms, String tableName, HashMap conditions1)
            throws IOException {
        // The total includes rows deleted here plus rows deleted or nulled in child tables. For
        // example, deleting one parent whose two children cascade returns 3.
        int count = 0;
        TableSession t = dbms.openTable(tableName);
        TableSchema table = t.getSchema();
        String tableName1 = table.getQualifiedName();
        // This is compared by reference below to tell whether the chosen index is already the
        // primary key.
        ColumnList keyColumns = table.getPrimaryKey().getColumns();
        // These three flags choose the path. Linked tables are not locked and get no child
        // processing. Exclusive sessions delete straight on the table without locks. Frozen
        // sessions use the session delete but take no locks or lock lists.
        boolean ocasional    = table.isLinked();
        boolean directMode    = dbms.isExclusive();
        boolean lockFree = dbms.isFrozen();
        if (!t.isEmpty())
            throw new TableReadOnlyException(tableName1);
        logDelete(dbms, conditions1, "D", table);
        // The number of leading index values that must match. With conditions on a and b, only
        // entries whose first two values equal the key belong to the delete.
        int count2   = conditions1.size();
        // findBestIndex returns the number of an index chosen for the condition columns, or -1
        // when there is none. With -1 the delete is refused instead of scanning the table.
        int conditionCount  = table.findBestIndex(conditions1.keySet());
        if (conditionCount == -1)
            throw new DuplicateAliasException("No puedo borrar sin índice");
        ColumnList columns1   = table.getIndex(conditionCount);
        IndexRow  key  = new IndexRow(columns1, conditions1);
        IndexRow  current = null;
        DbHandle      lk1 = null;
        // Listas a liberar tras el borrado de cada fila.
        ArrayList lst1     = null;
        ArrayList lst2     = null;
        try {
            IndexCursor2 cur = t.openIndexCursor(conditionCount);
            // Positions the cursor at the first entry for the key. The loop then stops at the
            // first entry whose leading count2 values differ.
            cur.seek(key, true);
            while (cur.hasCurrent()) {
                current = cur.current();
                if (!current.matchesFirst(key, count2)) break;
                process: {
                    // Si el índice usado no es la clave primaria, se pasa a la clave primaria.
                    if (columns1 != keyColumns) {
                        // A secondary-index entry is turned into its row and then into a
                        // primary-key IndexRow, so that the lock and the lookup below use the
                        // primary key. If the row is gone, processing moves to the next entry.
                        Row row = t.findRowByKey(current);
                        if (row == null) break process;
                        current = new IndexRow(keyColumns, current.getRowId(), row);
                    }
                    if (!ocasional && !directMode && !lockFree)
                        lk1 = t.lockRow(true, current);
                    // The row is read again after the lock is taken. If it vanished in the
                    // meantime, the lock is dropped and nothing is counted.
                    Row row = t.findRowByKey(current);
                    if (row == null) {
                        if (lk1 != null) {
                            lk1.release();
                            lk1 = null;
                        }
                    } else {
                        if (!ocasional && !directMode) {
                            checkRow(conditions1, row);
                            if (!lockFree) {
                                // These lock lists are taken before the delete and released right
                                // after it. Each variable is set to null once released, so the
                                // finally block does not release it a second time.
                                lst1 = dbms.fetchRows(row);
                                lst2 = dbms.scanIndexAll(row);
                            }
                            dbms.deleteRow(t, current.getRowId(), row);
                            if (!lockFree) {
                                dbms.releaseLock(lk1);
                                lk1 = null;
                                dbms.releaseLocks(lst1);
                                lst1 = null;
                                dbms.releaseLocks(lst2);
                                lst2 = null;
                            }
                            // Children are handled only after the parent row's locks have been
                            // released, and their count is added to this delete's total.
                            count += deleteChildren(dbms, tableName1, table, current);
                        } else {
                            t.deleteRow(current.getRowId(), row);
                            if (!ocasional)
                                count += deleteChildren(dbms, tableName1, table, current);
                        }
                        // Counts the row itself. Entries skipped because their row disappeared add
                        // nothing.
                        count++;
                    }
                }
                cur.next();
            }
        } catch (DatabaseException e) {
            // A database error is wrapped with a description such as "DELETE FROM A.T" and the key
            // being processed when it happened.
            throw wrapError(
                    e,
                    describeAction(null, table), current);
        } finally {
            // Releases any locks still held when an error interrupted the loop.
            if ( lst2 != null)
                LockListener.releaseAll(lst2);
            if ( lst1 != null)
                LockListener.releaseAll(lst1);
            if ( lk1 != null)
                lk1.release();
        }
        return count;
    }

    // Solo para el borrado principal (no para los borrados en cascada).
    private void logDelete(DbSession dbms, HashMap conditions, String op, TableSchema table) {
        // A reference comparison: only the map built by executeCall matches. Cascaded calls pass
        // their own map, so grantTablePrivilege with the operation code runs only once per
        // statement.
        if (conditionValues == conditions)
            dbms.grantTablePrivilege(op, table.getOwner(), table.getName());
    }

    // Comprueba que la fila es visible a través de la vista o sinónimo usado.
    private void checkRow(HashMap conditions, Row row) {
        // Uses the same identity test, so child rows reached through a cascade are never checked
        // against the view or synonym filter.
        if (conditionValues == conditions && rowFilter != null && !rowFilter.isVisible(row))
            throw new AccessDeniedException(getSession().getUserName(), "DELETE", rowFilter.getOwner(),
                    rowFilter.getTable());
    }

    /* Recorre las tablas hijas y, para cada clave ajena que apunta a la
    tabla, aplica su regla de borrado a las filas que referencian la fila
    borrada.*/
    private int deleteChildren(DbSession dbms, String tableName, TableSchema table, IndexRow key)
            throws IOException {
        // tableName is the parent's qualified name, compared with each foreign key's referenced
        // table. A child table with two keys pointing at the parent has both rules applied, and
        // each adds to the count.
        int count = 0;
        for (Iterator it1 = table.getReferencingTables().iterator(); it1.hasNext();) {
            String ctableName = (String)it1.next();
            TableSession childTable   = dbms.openTable(ctableName);
            TableSchema childTable1 = childTable.getSchema();
            int cn     = childTable1.getForeignKeyCount();
            for (int i = 0; i < cn; i++) {
                ForeignKey fk = childTable1.getForeignKey(i);
                if (!fk.getReferencedTable().equals(tableName)) continue;
                count += deleteChildRows(dbms, key, childTable1, childTable, fk);
            }
        }
        return count;
    }

    // Aplica la regla ON DELETE de la clave ajena a las filas hijas:
    //   'R' → excepción, 'C' → borrado recursivo, 'N' → anula la referencia.
    private int deleteChildRows(DbSession dbms, IndexRow key,
                                TableSchema childTable1, TableSession childTable, ForeignKey fk)
            throws IOException {
        int count = 0;
        boolean directMode    = dbms.isExclusive();
        boolean lockFree  = dbms.isFrozen();
        ColumnList columns  = fk.getColumns();
        char     cascadeAction  = fk.getDeleteRule();
        IndexRow current     = null;
        DbHandle     lk1 = null;
        ArrayList lst1    = null;
        ArrayList lst2    = null;
        try {
            // The child key is built from the foreign key columns and the parent's key values. The
            // scan stops at the first index entry that no longer matches the parent key.
            IndexRow filter1 = new IndexRow(columns, key);
            IndexCursor2 cur = childTable.openIndexCursor(columns.getNumber());
            cur.seek(filter1, true);
            while (cur.hasCurrent()) {
                IndexRow t = cur.current();
                if (!t.matchesRow(key)) break;
                Row row1 = childTable.findRowByKey(t);
                if (row1 != null) {
                    current = new IndexRow(childTable1.getPrimaryKey().getColumns(),
                            t.getRowId(), row1);
                    // RESTRICT fails at the first referencing child row that still exists, before
                    // any child row is changed.
                    if (cascadeAction == 'R') {
                        throw new RecordNotFoundException(
                                "No se puede borrar el registro.\n"
                                        +"Está utilizándose en "+childTable1.getName()+": "+current);
                    }
                    if (cascadeAction == 'C') {
                        // The cascade map holds the child row's primary key column names and
                        // values. This way the recursive deleteRows targets that one row and, in
                        // turn, applies the rules of its own child tables.
                        HashMap hash22 = new HashMap();
                        int count2    = current.valueCount();
                        for (int i = 0; i < count2; i++)
                            hash22.put(current.getColumnName(i),
                                    getKeyValue(current, i));
                        count += deleteRows(dbms, childTable1.getQualifiedName(), hash22);
                    } else {
                        assert cascadeAction == 'N';
                        // SET NULL locks the child row unless the session is exclusive or frozen,
                        // then reads the row again in case it changed.
                        if (!directMode && !lockFree)
                            lk1 = childTable.lockRow(true, current);
                        row1 = childTable.findRowByKey(current);
                        if (row1 == null) {
                            if (lk1 != null) {
                                lk1.release();
                                lk1 = null;
                            }
                        } else {
                            int changeCount = 0;
                            Row change      = new Row(row1);
                            // Each key position maps to a child column, and only nullable columns
                            // are cleared. For a key (a, b) where only b is nullable, b becomes
                            // null and the update proceeds. If neither column is nullable, the
                            // exception below is thrown.
                            for (int i = 0; i < key.valueCount(); i++) {
                                int col = filter1.getColumnType(i);
                                if (childTable1.getColumn(col).isNullable()) {
                                    change.setValue(col, null);
                                    changeCount = 1;
                                }
                            }
                            if (changeCount == 0)
                                throw new RecordNotFoundException("No se ha podido "
                                        +"borrar el registro porque se ha encontrado una referencia "
                                        +"a él que no se puede anular.");
                            // Exclusive mode updates the stored row directly. Otherwise the
                            // session's updateRow is used, and unless the session is frozen, index
                            // lock lists are gathered first for old-versus-new and new-versus-old
                            // values.
                            if (directMode) {
                                childTable.updateRow(current.getRowId(), row1, change);
                            } else {
                                if (!lockFree) {
                                    lst1 = dbms.scanIndexMatching(row1, change);
                                    lst2 = dbms.scanIndexMatching(change, row1);
                                }
                                dbms.updateRow(
                                        childTable, current.getRowId(), row1, change);
                                if (!lockFree) {
                                    dbms.releaseLock(lk1);
                                    lk1 = null;
                                    dbms.releaseLocks(lst1);
                                    lst1 = null;
                                    LockListener.releaseAll(lst2);
                                    lst2 = null;
                                }
                            }
                            // Each nulled child row counts toward the total returned through
                            // deleteChildren.
                            count++;
                        }
                    }
                }
                cur.next();
            }
        } catch (DatabaseException e) {
            // The message names the rule and the child table, for example "ON DELETE SET NULL
            // A.L", along with the child key being processed.
            throw wrapError(
                    e,
                    describeAction(Character.valueOf(cascadeAction), childTable1), current);
        } finally {
            if (lst2 != null) LockListener.releaseAll(lst2);
            if (lst1 != null) LockListener.releaseAll(lst1);
            if (lk1 != null) lk1.release();
        }
        return count;
    }

    // Describe la operación en curso para los mensajes de error.
    private String describeAction(Character cascadeAction, TableSchema childTable1) {
        // With 'C' and a child named A.L the result is "ON DELETE CASCADE A.L"; with null it is
        // "DELETE FROM A.L".
        StringBuilder builder   = new StringBuilder();
        if (cascadeAction != null) {
            builder.append("ON DELETE ");
            if (cascadeAction.charValue() == 'R') builder.append("RESTRICT ");
            else if (cascadeAction.charValue() == 'C') builder.append("CASCADE ");
            else if (cascadeAction.charValue() == 'N') builder.append("SET NULL ");
        } else
            builder.append("DELETE FROM ");
        builder.append(childTable1.getQualifiedName());
        return builder.toString();
    }
}
