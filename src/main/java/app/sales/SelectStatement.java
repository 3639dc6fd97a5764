package app.sales;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;

/**
 * Statement de inserción de una fila (INSERT INTO).
 *
 * <pre>INSERT INTO tabla (columnas) VALUES (valores) [INDEX (columnas)]...</pre>
 * Con INDEX, si la última columna del índice queda sin valor se numera: toma el mayor valor que ya
 * tienen las filas con los mismos valores en las columnas anteriores, más uno.
 */
public final class SelectStatement extends BaseStatement {
    private final String tableName;
    private final TableSchema table;
    private final TableRef rowFilter;
    private final int[] columns;
    private final Expression[] values;
    /** Índices de las cláusulas INDEX, con los que se numera. */
    private final ArrayList counterIndexes = new ArrayList();
    /** Posiciones en la fila de las columnas de cada índice de numeración (int[]). */
    private final ArrayList counterColumns = new ArrayList();

    public SelectStatement(WeakReference instance, boolean keepOpen, Iterator tokens) {
        super(instance, keepOpen);
        DbSession dbms = getSession();
        this.tableName = ((Token)tokens.next()).toString();
        this.table = dbms.getSchema(this.tableName);
        this.rowFilter = dbms.resolveSynonym(this.tableName, this.table);
        this.columns = columnPositions((XArray)tokens.next());
        XArray exprs = (XArray)tokens.next();
        this.values = new Expression[exprs.size()];
        for (int i = 0; i < this.values.length; i++) this.values[i] = new Expression(this.table, (XArray)exprs.get(i));
        while (tokens.hasNext()) {
            if (((Token)tokens.next()).getType() != 45) throw new DuplicateAliasException();
            XArray index = (XArray)tokens.next();
            StringBuilder names = new StringBuilder();
            for (Object name : index) names.append(names.length() == 0 ? "" : ",").append(name);
            int number = this.table.findIndex(names.toString());
            if (number == -1) throw new DuplicateAliasException("No existe el índice (" + names + ") en " + this.table.getQualifiedName());
            this.counterIndexes.add(Integer.valueOf(number));
            this.counterColumns.add(columnPositions(index));
        }
    }

    private int[] columnPositions(XArray names) {
        int[] result = new int[names.size()];
        for (int i = 0; i < result.length; i++) {
            String name = names.get(i).toString();
            if (!this.table.hasColumn(name))
                throw new ColumnAccessException("No existe la columna '" + name + "' en " + this.table.getQualifiedName());
            result[i] = this.table.columnIndex(name);
        }
        return result;
    }

    @Override
    public Object executeCall(DataInput2 spec, Channel conn, ResultSender sender) throws IOException {
        DbSession dbms = getSession();
        // A statement prepared before its table was altered is parsed again.
        if (dbms.getSchema(this.tableName) != this.table) throw new RecoverableError();
        boolean temporary = this.table.isLinked();
        boolean directMode = dbms.isExclusive();
        boolean lockFree = dbms.isFrozen();
        if (!temporary && !directMode && !lockFree) dbms.checkWritable();
        dbms.grantTablePrivilege("I", this.table.getOwner(), this.table.getName());
        TableSession t = dbms.openTable(this.tableName);
        // Omitted columns take their default value. Nulls are checked once the counters are set.
        Row row = new Row(this.table);
        for (int c = 0; c < this.table.getColumnCount(); c++) row.setValue(c, this.table.getColumn(c).getDefaultValue(), false);
        for (int i = 0; i < this.columns.length; i++) {
            Object value = toColumnType(this.table.getColumn(this.columns[i]), this.values[i].evaluate(row));
            row.setValue(this.columns[i], value, value != null);
        }
        if (this.rowFilter != null && !this.rowFilter.isVisible(row))
            throw new AccessDeniedException(dbms.getUserName(), "INSERT", this.rowFilter.getOwner(), this.rowFilter.getTable());
        DbHandle lk1 = null;
        ArrayList lst1 = null;
        ArrayList lst2 = null;
        // The update count of an insert that numbers a key is that number, which the callers keep
        // as the new row's code (e.g. SII_RUN's send code); of several, the first INDEX's (a
        // ticket's CODIGO before its NUMERO).
        int result = 1;
        boolean numbered = false;
        try {
            // The counter is read under the lock of the key prefix, so two sessions cannot take the
            // same number.
            for (int i = 0; i < this.counterIndexes.size(); i++) {
                int[] columns = (int[])this.counterColumns.get(i);
                if (row.getValue(columns[columns.length - 1]) != null) continue;
                if (lk1 == null && !temporary && !directMode && !lockFree) lk1 = t.lockTable();
                setCounter(t, row, ((Integer)this.counterIndexes.get(i)).intValue(), columns);
                Object number = row.getValue(columns[columns.length - 1]);
                if (number instanceof Number && !numbered) result = ((Number)number).intValue();
                numbered = true;
            }
            for (int c = 0; c < this.table.getColumnCount(); c++) this.table.getColumn(c).checkValue(row.getValue(c));
            if (temporary || directMode) {
                if (!temporary) dbms.updateAll(row);
                t.insert(row);
            } else {
                if (!lockFree) {
                    lst1 = dbms.fetchRowsAll(row);
                    lst2 = dbms.scanIndexAll(row);
                } else dbms.updateAll(row);
                dbms.writeRow(t, row);
                if (!lockFree) {
                    if (lk1 != null) dbms.releaseLock(lk1);
                    lk1 = null;
                    dbms.releaseLocks(lst1);
                    lst1 = null;
                    dbms.releaseLocks(lst2);
                    lst2 = null;
                }
            }
        } catch (DatabaseException e) {
            throw wrapError(e, "INSERT INTO " + this.table.getQualifiedName(), null);
        } finally {
            if (lst2 != null) LockListener.releaseAll(lst2);
            if (lst1 != null) LockListener.releaseAll(lst1);
            if (lk1 != null) lk1.release();
        }
        return Integer.valueOf(result);
    }

    /**
     * Numera la última columna del índice: un número, o su texto en una columna de caracteres (en la
     * que sólo cuentan los valores que son números).
     */
    private void setCounter(TableSession t, Row row, int index, int[] columns) throws IOException {
        int last = columns.length - 1;
        IndexCursor2 cur = t.openIndexCursor(index);
        IndexRow key = cur.newKey();
        for (int i = 0; i < last; i++) key.setValue(i, row.getValue(columns[i]));
        cur.seek(key, true);
        long max = 0;
        while (cur.hasCurrent()) {
            IndexRow current = cur.current();
            boolean same = true;
            for (int i = 0; i < last && same; i++) same = current.valueEquals(i, key.getValue(i));
            if (!same) break;
            Object v = current.getValue(last);
            if (v instanceof Number) max = Math.max(max, ((Number)v).longValue());
            else if (v != null && v.toString().trim().matches("[0-9]{1,18}")) max = Math.max(max, Long.parseLong(v.toString().trim()));
            cur.next();
        }
        int pos = columns[last];
        ColumnDef column = this.table.getColumn(pos);
        int code = NullSentinel.decode(column.getType());
        Object next = code >= 7 && code <= 10 ? (Object)String.valueOf(max + 1) : (Object)Long.valueOf(max + 1);
        row.setValue(pos, toColumnType(column, next));
    }
}
