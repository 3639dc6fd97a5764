package app.sales;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import lib.util.XArray;

/**
 * Cursor de una consulta SELECT.
 *
 * <pre>
 * SELECT [EXCLUSIVE] columnas FROM tabla [alias], tabla [alias]... [WHERE condición]
 *     [ORDER BY columna [DESC],...] [INDEX columna=valor,...,columna&gt;valor,...]
 * </pre>
 * Las filas salen de la primera tabla. ORDER BY nombra las columnas del índice por el que se recorre;
 * en INDEX, las condiciones "=" fijan las primeras columnas del índice y las demás marcan desde dónde
 * empieza el recorrido y dónde acaba (en orden descendente, "&lt;" es el comienzo y "&gt;" el final). Sin
 * INDEX ni ORDER BY, las condiciones <code>columna = valor</code> de WHERE eligen el índice. Cada una de
 * las demás tablas se busca por las condiciones <code>expresión = alias.columna</code> (o "*=", unión
 * externa: si no hay fila, sus columnas son nulas). WHERE se comprueba sobre cada combinación.
 * SUM(expresión) y COUNT suman todas las filas en una. Con EXCLUSIVE las filas de la primera tabla se
 * bloquean para escritura hasta el final de la transacción.
 */
public class ScanCursor extends ResultSender {
    /** Una columna del resultado. */
    private static final class Output {
        String name;
        int type;
        Expression expression;
        /** 0 valor, 1 SUM, 2 COUNT. */
        int aggregate;
        Object total;
    }

    /** Condiciones por las que se busca una tabla de la unión. */
    private static final class Join {
        final ArrayList columns = new ArrayList();
        final ArrayList values = new ArrayList();
        boolean outer;
        int index = -1;
    }

    /** Límite del recorrido por índice: valores de columnas seguidas del índice, comparados en orden. */
    private static final class Bound {
        final ArrayList positions = new ArrayList();
        final ArrayList values = new ArrayList();
        boolean strict;
    }

    private final WeakReference connRef;
    private final boolean forUpdate;
    private final FromClause tables = new FromClause();
    private TableSchema[] schemas;
    private String[] aliases;
    /** Procedimiento de cada tabla que es una función (nombre(argumentos) alias), o null. */
    private bd4.jdbc.Procedure[] functions;
    private Expression[][] functionArgs;
    private Join[] joins;
    private Expression filter;
    private final ArrayList outputs = new ArrayList();
    private boolean aggregated;
    // Recorrido de la primera tabla.
    private int index = -1;
    private final ArrayList prefixValues = new ArrayList();
    private Bound lower;
    private Bound upper;
    private boolean descending;
    /** Orden en memoria cuando ningún índice sigue el ORDER BY: posiciones de resultado, con signo. */
    private int[] sortOrder;
    // Estado.
    private boolean started;
    private boolean exhausted;
    private boolean closed;
    private IndexCursor2 cursor;
    private IndexRow seekKey;
    private Cursor rows;
    private ArrayList collected;
    private int currentRowId;
    private final ArrayList pending = new ArrayList();

    public ScanCursor(WeakReference connRef, boolean keepOpen, Iterator tokens) {
        super(keepOpen);
        this.connRef = connRef;
        DbSession session = session();
        Token t = (Token)tokens.next();
        this.forUpdate = t.getType() == 34;
        XArray items = (XArray)(this.forUpdate ? tokens.next() : t);
        tokens.next();
        XArray tableList = (XArray)tokens.next();
        addTables(session, tableList);
        for (int i = 0; i < this.functions.length; i++) {
            if (this.functions[i] == null) continue;
            XArray args = (XArray)((XArray)tableList.get(i)).get(1);
            this.functionArgs[i] = new Expression[args.size()];
            for (int a = 0; a < args.size(); a++) {
                this.functionArgs[i][a] = expression((XArray)args.get(a));
                if (this.functionArgs[i][a].lastTable() >= i) throw new DuplicateAliasException("Los argumentos de " + this.aliases[i] + " deben ser de las tablas anteriores.");
            }
        }
        XArray where = null, order = null, indexConditions = null;
        while (tokens.hasNext()) {
            int clause = ((Token)tokens.next()).getType();
            XArray value = (XArray)tokens.next();
            if (clause == 102) where = value;
            else if (clause == 67) order = value;
            else indexConditions = value;
        }
        for (Object item : items) addOutput((XArray)item);
        this.filter = where == null ? null : expression(where);
        this.joins = new Join[this.schemas.length];
        for (int i = 1; i < this.joins.length; i++) this.joins[i] = new Join();
        HashMap equalities = new HashMap();
        if (where != null) collectConditions(where, 0, where.size(), equalities);
        for (int i = 1; i < this.joins.length; i++)
            if (!this.joins[i].columns.isEmpty()) this.joins[i].index = this.schemas[i].findBestIndex(new java.util.HashSet(this.joins[i].columns));
        planScan(order, indexConditions, equalities);
    }

    protected final DbSession session() {
        return (DbSession)this.connRef.get();
    }

    private void addTables(DbSession session, XArray list) {
        this.schemas = new TableSchema[list.size()];
        this.aliases = new String[list.size()];
        this.functions = new bd4.jdbc.Procedure[list.size()];
        this.functionArgs = new Expression[list.size()][];
        for (int i = 0; i < this.schemas.length; i++) {
            XArray item = (XArray)list.get(i);
            String name = item.get(0).toString();
            if (item.size() > 1 && item.get(1) instanceof XArray) {
                if (i == 0) throw new DuplicateAliasException("La primera tabla de la consulta no puede ser una función: " + name);
                addFunction(session, i, name, item.size() > 2 ? item.get(2).toString() : name);
                continue;
            }
            TableSchema schema = session.getSchema(name);
            TableRef view = session.resolveSynonym(name, schema);
            session.grantTablePrivilege("S", schema.getOwner(), schema.getName());
            this.schemas[i] = schema;
            this.aliases[i] = item.size() > 1 ? item.get(1).toString() : schema.getName();
            try {
                this.tables.add(this.aliases[i], schema, session.openTable(name), view);
            } catch (IOException e) {
                throw new DatabaseException(e);
            }
        }
    }

    /**
     * Una función en la cláusula FROM: un procedimiento que se llama por cada combinación de las
     * tablas anteriores y cuyas filas se unen a ella.
     */
    private void addFunction(DbSession session, int i, String name, String alias) {
        bd4.jdbc.Procedure procedure;
        try {
            procedure = session.getProcedure(name);
        } catch (IOException e) {
            throw new DatabaseException(e);
        }
        bd4.jdbc.SQLRowType type = procedure.getReturnType();
        if (type == null) throw new DatabaseException("No se ha definido el tipo de retorno del procedimiento almacenado " + name);
        TableSchema schema = new TableSchema("SYS", name, null);
        for (int c = 1; c <= type.getColumnCount(); c++)
            schema.addColumn(type.getName(c), type.getType(c), JdbcTypes.defaultScale(type.getType(c)), true);
        this.functions[i] = procedure;
        this.schemas[i] = schema;
        this.aliases[i] = alias;
        this.tables.add(alias, schema, null, null);
    }

    private Expression expression(XArray rpn) {
        return new Expression(this.schemas, this.aliases, rpn);
    }

    private void addOutput(XArray item) {
        Object first = item.get(0);
        if (item.size() == 1 && first instanceof Token) {
            Token t = (Token)first;
            String text = t.toString();
            if (t.getType() == 86 || t.getType() == 60 && text.endsWith(".*")) {
                int table = 0;
                if (t.getType() == 60) {
                    String alias = text.substring(0, text.length() - 2);
                    table = -1;
                    for (int i = 0; i < this.aliases.length; i++) if (alias.equals(this.aliases[i])) table = i;
                    if (table == -1) throw new ColumnAccessException("No se puede acceder a la columna '" + text + "'.");
                }
                TableSchema schema = this.schemas[table];
                String prefix = table == 0 ? "" : this.aliases[table] + ".";
                for (int c = 0; c < schema.getColumnCount(); c++)
                    addOutput(XArray.valueOf(Token.of(60, prefix + schema.getColumn(c).getName())));
                return;
            }
            if (t.getType() == 60 && text.equals("COUNT") && !this.schemas[0].hasColumn(text)) {
                Output out = new Output();
                out.name = "COUNT";
                out.type = JdbcTypes.INTEGER;
                out.aggregate = 2;
                this.aggregated = true;
                this.outputs.add(out);
                return;
            }
        }
        Output out = new Output();
        if (item.size() == 1 && first instanceof XArray && ((XArray)first).get(0).toString().equals("SUM")) {
            XArray call = (XArray)first;
            if (call.size() != 2) throw new DuplicateAliasException("SUM lleva un argumento.");
            out.aggregate = 1;
            this.aggregated = true;
            item = (XArray)call.get(1);
            first = item.get(0);
            out.name = "SUM(" + first + ")";
        }
        out.expression = expression(item);
        if (out.name == null) out.name = item.size() == 1 ? first.toString() : "EXPR" + (this.outputs.size() + 1);
        out.type = JdbcTypes.DECIMAL;
        if (item.size() == 1 && first instanceof Token) {
            Token t = (Token)first;
            if (t.getType() == 60) out.type = column(t.toString()).getType();
            else if (t.getType() == 15) out.type = JdbcTypes.CHAR;
            else if (t.getType() == 63) out.type = JdbcTypes.INTEGER;
            else if (t.getType() == 35 || t.getType() == 91) out.type = JdbcTypes.BIT;
        }
        this.outputs.add(out);
    }

    /** La columna de un nombre de la consulta, con o sin alias. */
    private ColumnDef column(String name) {
        int dot = name.lastIndexOf('.');
        int table = 0;
        if (dot != -1) {
            String alias = name.substring(0, dot);
            for (int i = this.aliases.length - 1; i >= 0; i--)
                if (alias.equals(this.aliases[i]) || alias.equals(this.schemas[i].getName())) table = i;
            name = name.substring(dot + 1);
        }
        return this.schemas[table].findColumn(name);
    }

    /**
     * Recorre las condiciones unidas por AND de rpn[from, to): las de la forma "expresión = columna" de
     * otra tabla van a su búsqueda, y las "columna = valor" de la primera tabla a {@code equalities}.
     */
    private void collectConditions(XArray rpn, int from, int to, HashMap equalities) {
        Token last = (Token)rpn.get(to - 1);
        if (last.getType() == 4) {
            int split = operandStart(rpn, to - 1);
            collectConditions(rpn, from, split, equalities);
            collectConditions(rpn, split, to - 1, equalities);
            return;
        }
        if (last.getType() != 23 || !last.toString().equals("=") && !last.toString().equals("*=")) return;
        int split = operandStart(rpn, to - 1);
        XArray left = new XArray(rpn.subList(from, split));
        XArray right = new XArray(rpn.subList(split, to - 1));
        boolean outer = last.toString().equals("*=");
        if (!addJoin(right, left, outer) && !outer && !addJoin(left, right, false)) {
            if (left.size() == 1 && expression(right).lastTable() == -1 && expression(left).lastTable() == 0)
                equalities.put(left.get(0).toString().substring(left.get(0).toString().lastIndexOf('.') + 1), expression(right));
        }
    }

    /** Una condición "otra = columna" en la que la columna es de una tabla posterior a todo lo de "otra". */
    private boolean addJoin(XArray column, XArray other, boolean outer) {
        if (column.size() != 1 || !(column.get(0) instanceof Token) || ((Token)column.get(0)).getType() != 60) return false;
        int table = expression(column).lastTable();
        Expression value = expression(other);
        if (table < 1 || value.lastTable() >= table || this.functions[table] != null) return false;
        String name = column.get(0).toString();
        Join join = this.joins[table];
        join.columns.add(name.substring(name.lastIndexOf('.') + 1));
        join.values.add(value);
        join.outer |= outer;
        return true;
    }

    /** Posición donde empieza el segundo operando del operador de la posición op. */
    private static int operandStart(XArray rpn, int op) {
        int need = 1;
        int i = op;
        while (need > 0) {
            i--;
            Object node = rpn.get(i);
            int type = node instanceof Token ? ((Token)node).getType() : -1;
            if (type == 4 || type == 66 || type == 23 || type == 85 || type == 86) need++;
            else if (type != 61) need--;
        }
        return i;
    }

    private void planScan(XArray order, XArray indexConditions, HashMap equalities) {
        TableSchema schema = this.schemas[0];
        if (order != null) {
            StringBuilder names = new StringBuilder();
            int descendingCount = 0;
            for (Object o : order) {
                XArray item = (XArray)o;
                names.append(names.length() == 0 ? "" : ",").append(item.get(0));
                if (item.size() > 1) descendingCount++;
            }
            this.descending = descendingCount > 0;
            this.index = schema.findIndex(names.toString());
            if (this.index == -1 && indexConditions != null)
                throw new DuplicateAliasException("No existe el índice (" + names + ") en " + schema.getQualifiedName());
            if (this.index == -1 || descendingCount != 0 && descendingCount != order.size()) {
                this.index = -1;
                this.descending = false;
                planSort(order);
            }
        } else if (!equalities.isEmpty()) {
            this.index = schema.findBestIndex(equalities.keySet());
            if (this.index != -1) {
                IndexRow layout = new IndexRow(schema.getIndex(this.index));
                for (int i = 0; i < layout.valueCount() && equalities.containsKey(layout.getColumnName(i)); i++)
                    this.prefixValues.add(equalities.get(layout.getColumnName(i)));
            }
        }
        if (indexConditions != null) planIndexConditions(indexConditions);
    }

    private void planSort(XArray order) {
        this.sortOrder = new int[order.size()];
        for (int i = 0; i < this.sortOrder.length; i++) {
            XArray item = (XArray)order.get(i);
            String name = item.get(0).toString();
            int pos = -1;
            for (int o = 0; o < this.outputs.size() && pos == -1; o++)
                if (((Output)this.outputs.get(o)).name.equals(name)) pos = o;
            if (pos == -1) {
                addOutput(XArray.valueOf(Token.of(60, name)));
                ((Output)this.outputs.get(this.outputs.size() - 1)).name = null;
                pos = this.outputs.size() - 1;
            }
            this.sortOrder[i] = item.size() > 1 ? -(pos + 1) : pos + 1;
        }
    }

    private void planIndexConditions(XArray conditions) {
        IndexRow layout = new IndexRow(this.schemas[0].getIndex(this.index));
        HashMap byColumn = new HashMap();
        for (Object c : conditions) {
            XArray cond = (XArray)c;
            String name = cond.get(0).toString();
            Token op = (Token)cond.get(cond.size() - 1);
            Expression value = expression(new XArray(cond.subList(1, cond.size() - 1)));
            ArrayList list = (ArrayList)byColumn.get(name);
            if (list == null) byColumn.put(name, list = new ArrayList());
            list.add(new Object[] {op.toString(), value});
        }
        int i = 0;
        for (; i < layout.valueCount(); i++) {
            Object[] eq = find((ArrayList)byColumn.get(layout.getColumnName(i)), "=");
            if (eq == null) break;
            this.prefixValues.add(eq[1]);
        }
        for (; i < layout.valueCount(); i++) {
            ArrayList list = (ArrayList)byColumn.get(layout.getColumnName(i));
            if (list == null) break;
            for (Object o : list) {
                Object[] cond = (Object[])o;
                String op = (String)cond[0];
                boolean isLower = op.startsWith(">");
                if (!isLower && !op.startsWith("<")) throw new DuplicateAliasException("Condición de INDEX no soportada: " + op);
                Bound bound = isLower ? this.lower : this.upper;
                if (bound == null) {
                    bound = new Bound();
                    if (isLower) this.lower = bound;
                    else this.upper = bound;
                }
                bound.positions.add(Integer.valueOf(layout.getColumnType(i)));
                bound.values.add(cond[1]);
                bound.strict = op.length() == 1;
            }
        }
    }

    private static Object[] find(ArrayList list, String op) {
        if (list != null) for (Object o : list) if (((Object[])o)[0].equals(op)) return (Object[])o;
        return null;
    }

    // --- lectura

    private void start() throws IOException {
        this.started = true;
        this.exhausted = false;
        this.pending.clear();
        for (Object o : this.outputs) ((Output)o).total = null;
        if (this.forUpdate) session().checkpointNow();
        TableSession t = (TableSession)this.tables.getTable(0).table;
        this.cursor = null;
        this.rows = null;
        this.collected = null;
        if (this.index == -1) {
            this.rows = t.openRowIterator();
            this.rows.reset();
            return;
        }
        TableSchema schema = this.schemas[0];
        IndexRow layout = new IndexRow(schema.getIndex(this.index));
        HashMap values = new HashMap();
        Row[] none = new Row[this.schemas.length];
        for (int i = 0; i < this.prefixValues.size(); i++) {
            String name = layout.getColumnName(i);
            values.put(name, BaseStatement.toColumnType(schema.findColumn(name), ((Expression)this.prefixValues.get(i)).eval(none)));
        }
        // An ascending scan starts at its lower bound when the bound follows the fixed columns.
        if (!this.descending && this.lower != null && ((Integer)this.lower.positions.get(0)).intValue() == layout.getColumnType(this.prefixValues.size()))
            for (int i = 0; i < this.lower.positions.size(); i++) {
                String name = layout.getColumnName(this.prefixValues.size() + i);
                values.put(name, BaseStatement.toColumnType(schema.findColumn(name), ((Expression)this.lower.values.get(i)).eval(none)));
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

    /** La fila siguiente de la primera tabla, o null al acabar. */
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
            Bound start = this.descending ? this.upper : this.lower;
            Bound end = this.descending ? this.lower : this.upper;
            if (start != null && !within(row, start, this.descending)) continue;
            if (end != null && !within(row, end, !this.descending)) return null;
            return row;
        }
    }

    /** Si la fila está por encima (above) o por debajo del límite. */
    private static boolean within(Row row, Bound bound, boolean below) {
        Row[] none = new Row[1];
        int c = 0;
        for (int i = 0; i < bound.positions.size() && c == 0; i++)
            c = Expression.compareValues(row.getValue(((Integer)bound.positions.get(i)).intValue()), ((Expression)bound.values.get(i)).eval(none));
        if (below) return c < 0 || c == 0 && !bound.strict;
        return c > 0 || c == 0 && !bound.strict;
    }

    private void process(Row row) throws IOException {
        TableSession t = (TableSession)this.tables.getTable(0).table;
        if (this.forUpdate) {
            IndexRow key = new IndexRow(this.schemas[0].getPrimaryKey().getColumns(), this.currentRowId, row);
            DbHandle lock = t.lockRow(true, key);
            row = t.findRowByKey(key);
            if (row == null) {
                lock.release();
                return;
            }
            session().releaseLock(lock);
        }
        if (!visible(0, row)) return;
        Row[] tuple = new Row[this.schemas.length];
        tuple[0] = row;
        join(tuple, 1);
    }

    private boolean visible(int table, Row row) {
        TableRef view = this.tables.getTable(table).ref;
        return view == null || view.isVisible(row);
    }

    private void join(Row[] tuple, int i) throws IOException {
        if (i == tuple.length) {
            if (this.filter == null || Boolean.TRUE.equals(this.filter.eval(tuple))) emit(tuple);
            return;
        }
        if (this.functions[i] != null) {
            joinFunction(tuple, i);
            return;
        }
        Join join = this.joins[i];
        TableSession t = (TableSession)this.tables.getTable(i).table;
        TableSchema schema = this.schemas[i];
        Object[] values = new Object[join.columns.size()];
        boolean nullKey = false;
        for (int k = 0; k < values.length; k++) {
            values[k] = BaseStatement.toColumnType(schema.findColumn((String)join.columns.get(k)), ((Expression)join.values.get(k)).eval(tuple));
            nullKey |= values[k] == null;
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
                ArrayList keys = new ArrayList();
                for (cur.seek(key, true); cur.hasCurrent() && cur.current().matchesFirst(key, fixed); cur.next()) keys.add(cur.current());
                for (Object k : keys) found |= tryRow(tuple, i, t.findRowByKey((IndexRow)k), values);
            } else {
                Cursor all = t.openRowIterator();
                ArrayList ids = new ArrayList();
                for (all.reset(); all.hasNext(); all.next()) ids.add(Integer.valueOf(all.currentRowId()));
                for (Object id : ids) found |= tryRow(tuple, i, t.readRow(((Integer)id).intValue()), values);
            }
        }
        if (!found && join.outer) {
            tuple[i] = null;
            join(tuple, i + 1);
        }
        tuple[i] = null;
    }

    private void joinFunction(Row[] tuple, int i) throws IOException {
        XArray args = new XArray();
        for (Expression arg : this.functionArgs[i]) args.add(value(arg.eval(tuple)));
        try {
            this.functions[i].execute(args);
            for (bd4.jdbc.SQLRow result = this.functions[i].nextRow(); result != null; result = this.functions[i].nextRow()) {
                Row row = new Row(this.schemas[i]);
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
        Join join = this.joins[i];
        for (int k = 0; k < values.length; k++)
            if (Expression.compareValues(row.getValue(this.schemas[i].columnIndex((String)join.columns.get(k))), values[k]) != 0) return false;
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
        if (!this.started) start();
        if (this.exhausted) return;
        if (this.aggregated || this.sortOrder != null) {
            for (Row row = nextRow(); row != null; row = nextRow()) process(row);
            this.exhausted = true;
            if (this.aggregated) {
                Object[] row = new Object[this.outputs.size()];
                for (int i = 0; i < row.length; i++) row[i] = ((Output)this.outputs.get(i)).total;
                if (((Output)this.outputs.get(0)).aggregate == 2 && row[0] == null) row[0] = Integer.valueOf(0);
                this.pending.add(row);
            } else sortPending();
            return;
        }
        // One row more than is sent tells whether the last one sent is the last of all.
        int wanted = isSingle() ? 2 : getFetchSize() > 0 ? getFetchSize() : 256;
        while (this.pending.size() < wanted) {
            Row row = nextRow();
            if (row == null) {
                this.exhausted = true;
                break;
            }
            process(row);
        }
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
    public void resume() {
        // A cursor opened before one of its tables was altered is parsed again.
        for (TableSchema schema : this.schemas)
            if (session().getSchema(schema.getQualifiedName()) != schema) throw new RecoverableError();
        this.started = false;
        this.exhausted = false;
        this.pending.clear();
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
        channel.writeString(this.schemas[0].getName());
        channel.writeInt(n);
        for (int i = 0; i < n; i++) channel.writeString(((Output)this.outputs.get(i)).name);
        for (int i = 0; i < n; i++) channel.writeInt(((Output)this.outputs.get(i)).type);
    }

    @Override
    public void writeTo(DataInput2 in, Channel out) throws IOException {
        int n = visibleColumns();
        if (isSingle()) {
            Object[] row = this.pending.isEmpty() ? null : Arrays.copyOf((Object[])this.pending.remove(0), n);
            out.beginMessage(8);
            out.writeBoolean(this.pending.isEmpty() && this.exhausted);
            out.writeRow(row);
            return;
        }
        ByteBuf buffer = new ByteBuf();
        for (Object o : this.pending) {
            Object[] row = Arrays.copyOf((Object[])o, n);
            buffer.writeHeader(row);
            for (int i = 0; i < n; i++) if (row[i] != null) buffer.writeValue(row[i], ((Output)this.outputs.get(i)).type);
        }
        this.pending.clear();
        out.beginMessage(8);
        out.writeBoolean(this.exhausted);
        int size = buffer.size();
        out.writeSize(size);
        if (size > 0) out.write(buffer.array(), 0, size);
    }

    @Override
    public boolean isDone() {
        return this.exhausted && this.pending.isEmpty();
    }

    @Override
    public boolean isClosed() {
        return this.closed;
    }

    @Override
    public void close() {
        if (!this.closed) for (bd4.jdbc.Procedure function : this.functions) if (function != null) function.close();
        this.closed = true;
        this.pending.clear();
        this.cursor = null;
        this.rows = null;
        this.collected = null;
    }
}
