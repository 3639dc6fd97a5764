package app.sales;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import lib.util.IntSet;
import lib.util.XArray;

/**
 * Cursor de una consulta SELECT, como la prepara {@link CursorDefinition}.
 *
 * <p>Las filas de la primera tabla llegan a {@link #addRow}, que busca las de las demás tablas, comprueba
 * la condición y guarda la fila del resultado. Esta clase recorre la primera tabla por un índice (entre
 * un comienzo y un final) o entera; {@link RecordScanner} y {@link IndexCursor} la recorren a su manera
 * sustituyendo {@link #scanNext} o {@link #fetch}.
 */
public class ScanCursor extends ResultSender {
    /** Una columna del resultado. */
    static final class Output {
        String name;
        int type;
        Expression expression;
        /** 0 valor, 1 SUM, 2 COUNT. */
        int aggregate;
        Object total;
    }

    /** Cómo se busca una tabla de la unión: sus columnas y las expresiones que les dan valor. */
    static final class Join {
        final ArrayList columns = new ArrayList();
        final ArrayList values = new ArrayList();
        boolean outer;
        int index = -1;
        /** Argumentos, si la tabla es una función. */
        Expression[] arguments;
    }

    /** Límite del recorrido por índice: valores de columnas seguidas del índice, comparados en orden. */
    static final class Bound {
        final ArrayList positions = new ArrayList();
        final ArrayList values = new ArrayList();
    }

    private final WeakReference connRef;
    /** SELECT EXCLUSIVE: las filas de la primera tabla se bloquean. */
    protected final boolean forUpdate;
    /** Los bloqueos de fila son de escritura. */
    protected final boolean lockRows;
    /** La consulta sólo lee, sin bloquear filas. */
    protected final boolean readOnly;
    /** El recorrido ha llegado al final. */
    protected boolean finished;
    protected boolean descending;
    /** Si las filas leídas ponen a cero su columna de clave (TableSession.getRow). */
    protected final boolean columns = false;
    /** Columnas que se leen de cada tabla; null, todas. */
    protected final IntSet[] keys;
    protected final FromClause tables;
    private final HashMap joins;
    private final ArrayList outputs;
    private final Expression filter;
    /** INDEX conditions on columns after the bounds of the index read, checked on each row. */
    private final ArrayList conditions = new ArrayList();
    private final boolean aggregated;
    // Recorrido propio de la primera tabla (scanIndex).
    private boolean ownScan;
    private int index = -1;
    private ArrayList prefixValues;
    private Bound start;
    private Bound end;
    private int[] sortOrder;
    // Estado.
    private boolean started;
    private boolean hasMore = true;
    private boolean closed;
    private IndexCursor2 cursor;
    private IndexRow seekKey;
    private Cursor rows;
    private ArrayList collected;
    private int currentRowId;
    /** Filas del resultado; las anteriores a sent ya se han enviado. */
    private final ArrayList pending = new ArrayList();
    private int sent;
    private boolean unbounded;

    /**
     * @param joins Búsqueda de cada tabla a partir de la segunda (Integer a Join).
     * @param outputs Columnas del resultado (Output).
     * @param filter Condición WHERE, o null.
     */
    protected ScanCursor(WeakReference connRef, boolean forUpdate, boolean keepOpen, boolean lockRows,
            FromClause tables, HashMap joins, ArrayList outputs, Expression filter) {
        super(keepOpen);
        this.connRef = connRef;
        this.forUpdate = forUpdate;
        this.lockRows = lockRows;
        this.readOnly = !forUpdate;
        this.tables = tables;
        this.joins = joins;
        this.outputs = outputs;
        this.filter = filter;
        this.keys = new IntSet[tables.size()];
        boolean sums = false;
        for (Object o : outputs) sums |= ((Output)o).aggregate != 0;
        this.aggregated = sums;
    }

    /**
     * Recorre la primera tabla por el índice dado (o entera con -1): las filas con los valores de
     * prefixValues en las primeras columnas, desde start hasta end, incluidos.
     */
    void scanIndex(int index, ArrayList prefixValues, Bound start, Bound end, boolean descending) {
        this.ownScan = true;
        this.index = index;
        this.prefixValues = prefixValues;
        this.start = start;
        this.end = end;
        this.descending = descending;
    }

    /** Ordena el resultado por las columnas dadas (posición + 1, negativa si es descendente). */
    void sortBy(int[] sortOrder) {
        this.sortOrder = sortOrder;
    }

    protected final DbSession session() {
        return (DbSession)this.connRef.get();
    }

    // --- lectura

    /** Empieza el resultado desde el principio. */
    protected void start() throws IOException {
        this.finished = false;
        this.hasMore = true;
        this.pending.clear();
        this.sent = 0;
        for (Object o : this.outputs) ((Output)o).total = null;
    }

    /** Sitúa el recorrido propio de la primera tabla en su comienzo. */
    protected void reposition() throws IOException {
        if (!this.ownScan) return;
        if (this.forUpdate) session().checkpointNow();
        TableSession t = (TableSession)this.tables.getTable(0).table;
        TableSchema schema = this.tables.getTable(0).schema;
        this.cursor = null;
        this.rows = null;
        this.collected = null;
        if (this.index == -1) {
            this.rows = t.openRowIterator();
            this.rows.reset();
            return;
        }
        IndexRow layout = new IndexRow(schema.getIndex(this.index));
        HashMap values = new HashMap();
        Row[] none = new Row[this.tables.size()];
        for (int i = 0; i < this.prefixValues.size(); i++) {
            String name = layout.getColumnName(i);
            values.put(name, BaseStatement.toColumnType(schema.findColumn(name), ((Expression)this.prefixValues.get(i)).eval(none)));
        }
        // An ascending scan is positioned at its start when the start follows the fixed columns.
        if (!this.descending && this.start != null && ((Integer)this.start.positions.get(0)).intValue() == layout.getColumnType(this.prefixValues.size()))
            for (int i = 0; i < this.start.positions.size(); i++) {
                String name = layout.getColumnName(this.prefixValues.size() + i);
                values.put(name, BaseStatement.toColumnType(schema.findColumn(name), ((Expression)this.start.values.get(i)).eval(none)));
            }
        this.seekKey = new IndexRow(schema.getIndex(this.index), values);
        this.cursor = t.openIndexCursor(this.index);
        this.cursor.seek(this.seekKey, true);
        if (this.descending) {
            this.collected = new ArrayList();
            while (this.cursor.hasCurrent() && this.cursor.current().matchesFirst(this.seekKey, this.prefixValues.size())) {
                this.collected.add(this.cursor.current());
                this.cursor.next();
            }
            this.cursor = null;
        }
    }

    /** Indica si la primera tabla no tiene más filas. */
    protected boolean isExhausted() {
        return this.finished;
    }

    /** Lee filas de la primera tabla mientras el bloque pida más. */
    protected void scanNext() throws IOException {
        while (needsMore()) {
            Row row = nextRow();
            if (row == null) {
                this.finished = true;
                return;
            }
            lockAndAdd(row);
        }
        setHasMore(false);
    }

    /** Indica si el bloque admite más filas. */
    protected final boolean needsMore() {
        if (this.unbounded) return true;
        int wanted = isSingle() ? 1 : getFetchSize() > 0 ? getFetchSize() : 256;
        return this.hasMore && this.pending.size() - this.sent < wanted;
    }

    protected final void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    /** Empieza un bloque: quita las filas ya enviadas. */
    protected final void resetRows() {
        this.pending.subList(0, this.sent).clear();
        this.sent = 0;
        this.hasMore = true;
    }

    @Override
    public void prepare() throws IOException {
        resetRows();
    }

    /** La fila siguiente del recorrido propio, o null al acabar. */
    private Row nextRow() throws IOException {
        TableSession t = (TableSession)this.tables.getTable(0).table;
        while (true) {
            IndexRow key;
            if (this.rows != null) {
                if (!this.rows.hasNext()) return null;
                this.currentRowId = this.rows.currentRowId();
                this.rows.next();
                Row row = t.readRow(this.currentRowId);
                if (row != null) return row;
                continue;
            }
            if (this.collected != null) {
                if (this.collected.isEmpty()) return null;
                key = (IndexRow)this.collected.remove(this.collected.size() - 1);
            } else {
                if (!this.cursor.hasCurrent()) return null;
                key = this.cursor.current();
                if (!key.matchesFirst(this.seekKey, this.prefixValues.size())) return null;
                this.cursor.next();
            }
            Row row = t.findRowByKey(key);
            if (row == null) continue;
            this.currentRowId = key.getRowId();
            // In scan order, a row before the start is skipped and one past the end stops the scan.
            if (this.start != null && compare(row, this.start) * (this.descending ? -1 : 1) < 0) continue;
            if (this.end != null && compare(row, this.end) * (this.descending ? -1 : 1) > 0) return null;
            return row;
        }
    }

    /** Compara los valores de la fila con los del límite, columna a columna. */
    private static int compare(Row row, Bound bound) {
        Row[] none = new Row[1];
        int c = 0;
        for (int i = 0; i < bound.positions.size() && c == 0; i++)
            c = Expression.compareValues(row.getValue(((Integer)bound.positions.get(i)).intValue()), ((Expression)bound.values.get(i)).eval(none));
        return c;
    }

    /** Con EXCLUSIVE, bloquea la fila y la vuelve a leer antes de añadirla. */
    private void lockAndAdd(Row row) throws IOException {
        if (this.forUpdate) {
            TableSession t = (TableSession)this.tables.getTable(0).table;
            IndexRow key = new IndexRow(this.tables.getTable(0).schema.getPrimaryKey().getColumns(), this.currentRowId, row);
            DbHandle lock = t.lockRow(this.lockRows, key);
            row = t.findRowByKey(key);
            if (row == null) {
                lock.release();
                return;
            }
            session().releaseLock(lock);
        }
        addRow(row);
    }

    /** Añade las filas del resultado que salen de una fila de la primera tabla. */
    protected final void addRow(Row row) throws IOException {
        if (!visible(0, row)) return;
        Row[] tuple = new Row[this.tables.size()];
        tuple[0] = row;
        join(tuple, 1);
    }

    private boolean visible(int table, Row row) {
        TableRef view = this.tables.getTable(table).ref;
        return view == null || view.isVisible(row);
    }

    /** An INDEX condition that bounds no column of the index read: each row must meet it. */
    void addCondition(Expression condition) {
        this.conditions.add(condition);
    }

    private void join(Row[] tuple, int i) throws IOException {
        if (i == tuple.length) {
            if (this.filter != null && !Boolean.TRUE.equals(this.filter.eval(tuple))) return;
            for (Object c : this.conditions) if (!Boolean.TRUE.equals(((Expression)c).eval(tuple))) return;
            emit(tuple);
            return;
        }
        Join join = (Join)this.joins.get(Integer.valueOf(i));
        if (join.arguments != null) {
            joinFunction(tuple, i, join);
            return;
        }
        TableSession t = (TableSession)this.tables.getTable(i).table;
        TableSchema schema = this.tables.getTable(i).schema;
        Object[] values = new Object[join.columns.size()];
        boolean nullKey = false;
        // A key that comes from a table left without a row (outer join) leaves this one without a
        // row as well, instead of dropping the combination.
        boolean fromMissing = false;
        for (int k = 0; k < values.length; k++) {
            Expression value = (Expression)join.values.get(k);
            values[k] = BaseStatement.toColumnType(schema.findColumn((String)join.columns.get(k)), value.eval(tuple));
            nullKey |= values[k] == null;
            fromMissing |= values[k] == null && value.lastTable() >= 0 && tuple[value.lastTable()] == null;
        }
        boolean found = false;
        if (!nullKey) {
            if (join.index != -1) {
                // The key holds the leading index columns that have a value; tryRow checks the rest.
                IndexRow layout = new IndexRow(schema.getIndex(join.index));
                HashMap map = new HashMap();
                for (int c = 0; c < layout.valueCount(); c++) {
                    int k = join.columns.indexOf(layout.getColumnName(c));
                    if (k == -1) break;
                    map.put(layout.getColumnName(c), values[k]);
                }
                IndexRow key = new IndexRow(schema.getIndex(join.index), map);
                int fixed = map.size();
                IndexCursor2 cur = t.openIndexCursor(join.index);
                ArrayList found1 = new ArrayList();
                for (cur.seek(key, true); cur.hasCurrent() && cur.current().matchesFirst(key, fixed); cur.next()) found1.add(cur.current());
                for (Object k : found1) found |= tryRow(tuple, i, t.findRowByKey((IndexRow)k), values);
            } else {
                Cursor all = t.openRowIterator();
                ArrayList ids = new ArrayList();
                for (all.reset(); all.hasNext(); all.next()) ids.add(Integer.valueOf(all.currentRowId()));
                for (Object id : ids) found |= tryRow(tuple, i, t.readRow(((Integer)id).intValue()), values);
            }
        }
        // A null key links to no row: the combination stays, with this table's columns null.
        if (!found && (join.outer || fromMissing || nullKey)) {
            tuple[i] = null;
            join(tuple, i + 1);
        }
        tuple[i] = null;
    }

    /** Una función de la cláusula FROM: se llama con sus argumentos y cada fila que da se une. */
    private void joinFunction(Row[] tuple, int i, Join join) throws IOException {
        bd4.jdbc.Procedure function = (bd4.jdbc.Procedure)this.tables.getTable(i).table;
        XArray args = new XArray();
        for (Expression arg : join.arguments) args.add(value(arg.eval(tuple)));
        try {
            function.execute(args);
            for (bd4.jdbc.SQLRow result = function.nextRow(); result != null; result = function.nextRow()) {
                Row row = new Row(this.tables.getTable(i).schema);
                Object[] values = result.toArray();
                for (int c = 0; c < values.length; c++) row.setValue(c, values[c], false);
                tuple[i] = row;
                join(tuple, i + 1);
            }
        } catch (java.sql.SQLException e) {
            throw new DatabaseException(e);
        }
        tuple[i] = null;
    }

    private boolean tryRow(Row[] tuple, int i, Row row, Object[] values) throws IOException {
        if (row == null || !visible(i, row)) return false;
        Join join = (Join)this.joins.get(Integer.valueOf(i));
        TableSchema schema = this.tables.getTable(i).schema;
        for (int k = 0; k < values.length; k++)
            if (Expression.compareValues(row.getValue(schema.columnIndex((String)join.columns.get(k))), values[k]) != 0) return false;
        tuple[i] = row;
        join(tuple, i + 1);
        return true;
    }

    private void emit(Row[] tuple) {
        if (this.aggregated) {
            for (Object o : this.outputs) {
                Output out = (Output)o;
                if (out.aggregate == 2) out.total = Integer.valueOf(out.total == null ? 1 : ((Integer)out.total).intValue() + 1);
                else if (out.aggregate == 1) out.total = add(out.total, out.expression.eval(tuple));
                else out.total = value(out.expression.eval(tuple));
            }
            return;
        }
        Object[] row = new Object[this.outputs.size()];
        for (int i = 0; i < row.length; i++) row[i] = value(((Output)this.outputs.get(i)).expression.eval(tuple));
        this.pending.add(row);
    }

    private static Object value(Object v) {
        return v instanceof Character ? v.toString() : v;
    }

    private static Object add(Object total, Object v) {
        if (v == null) return total;
        if (total == null) return v;
        if (total instanceof BigDecimal || v instanceof BigDecimal)
            return new BigDecimal(total.toString()).add(new BigDecimal(v.toString()));
        long sum = ((Number)total).longValue() + ((Number)v).longValue();
        return total instanceof Long || v instanceof Long ? (Object)Long.valueOf(sum) : (Object)Integer.valueOf((int)sum);
    }

    @Override
    public void fetch() throws IOException {
        if (this.closed) return;
        if (!this.started) {
            this.started = true;
            start();
            reposition();
        }
        if (this.aggregated || this.sortOrder != null) {
            if (this.unbounded) return;
            // Every row is read before the first one is sent.
            this.unbounded = true;
            while (!isExhausted()) scanNext();
            if (this.aggregated) {
                Object[] row = new Object[this.outputs.size()];
                for (int i = 0; i < row.length; i++) row[i] = ((Output)this.outputs.get(i)).total;
                for (int i = 0; i < row.length; i++) if (((Output)this.outputs.get(i)).aggregate == 2 && row[i] == null) row[i] = Integer.valueOf(0);
                this.pending.add(row);
            } else sortPending();
            return;
        }
        if (!isExhausted() && needsMore()) scanNext();
    }

    private void sortPending() {
        Object[] all = this.pending.toArray();
        Arrays.sort(all, (a, b) -> {
            for (int key : this.sortOrder) {
                int pos = Math.abs(key) - 1;
                int c = Expression.compareValues(((Object[])a)[pos], ((Object[])b)[pos]);
                if (c != 0) return key < 0 ? -c : c;
            }
            return 0;
        });
        this.pending.clear();
        this.pending.addAll(Arrays.asList(all));
    }

    /** Vuelve a empezar la consulta con los valores actuales de los parámetros. */
    public void resume() throws IOException {
        // A cursor opened before one of its tables was altered is parsed again.
        for (int i = 0; i < this.tables.size(); i++) {
            TableSchema schema = this.tables.getTable(i).schema;
            if (this.tables.getTable(i).table instanceof TableSession && session().getSchema(schema.getQualifiedName()) != schema)
                throw new RecoverableError();
        }
        this.unbounded = false;
        start();
        reposition();
        this.started = true;
    }

    private int visibleColumns() {
        int n = 0;
        for (Object o : this.outputs) if (((Output)o).name != null) n++;
        return n;
    }

    @Override
    public void writeMetadata(Channel channel) throws IOException {
        int n = visibleColumns();
        channel.beginMessage(7);
        channel.writeBoolean(false);
        channel.writeString(this.tables.getTable(0).schema.getName());
        channel.writeInt(n);
        for (int i = 0; i < n; i++) channel.writeString(((Output)this.outputs.get(i)).name);
        for (int i = 0; i < n; i++) channel.writeInt(((Output)this.outputs.get(i)).type);
    }

    @Override
    public void writeTo(DataInput2 in, Channel out) throws IOException {
        int n = visibleColumns();
        if (isSingle()) {
            Object[] row = this.sent < this.pending.size() ? Arrays.copyOf((Object[])this.pending.get(this.sent++), n) : null;
            out.beginMessage(8);
            out.writeBoolean(isDone());
            out.writeRow(row);
            return;
        }
        ByteBuf buffer = new ByteBuf();
        for (; this.sent < this.pending.size(); this.sent++) {
            Object[] row = Arrays.copyOf((Object[])this.pending.get(this.sent), n);
            buffer.writeHeader(row);
            for (int i = 0; i < n; i++) if (row[i] != null) buffer.writeValue(row[i], ((Output)this.outputs.get(i)).type);
        }
        out.beginMessage(8);
        out.writeBoolean(isDone());
        int size = buffer.size();
        out.writeInt(size);
        if (size > 0) out.write(buffer.array(), 0, size);
    }

    @Override
    public boolean isDone() {
        return (isExhausted() || this.unbounded) && this.sent == this.pending.size();
    }

    @Override
    public boolean isOpen() {
        return !this.closed;
    }

    @Override
    public boolean isClosed() {
        return this.closed;
    }

    @Override
    public void close() {
        if (!this.closed)
            for (int i = 1; i < this.tables.size(); i++)
                if (this.tables.getTable(i).table instanceof bd4.jdbc.Procedure) ((bd4.jdbc.Procedure)this.tables.getTable(i).table).close();
        this.closed = true;
        this.pending.clear();
        this.sent = 0;
        this.cursor = null;
        this.rows = null;
        this.collected = null;
    }
}
