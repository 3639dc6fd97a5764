package app.sales;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import lib.util.XArray;

/**
 * Abre el cursor de una consulta SELECT: resuelve sus tablas, columnas y condiciones y elige cómo se
 * recorre la primera tabla.
 *
 * <pre>
 * SELECT [EXCLUSIVE] columnas FROM tabla [alias], tabla [alias], función(argumentos) alias...
 *     [WHERE condición] [ORDER BY columna [DESC],...] [INDEX columna=valor,...,columna&gt;valor,...]
 * </pre>
 * <ul>
 * <li>SELECT COUNT FROM tabla, sin más, cuenta las filas de la tabla ({@link CountCursor}).
 * <li>Sin ORDER BY ni INDEX, si las condiciones <code>columna = valor</code> de WHERE fijan la clave
 *  primaria entera, se lee esa fila ({@link IndexCursor}); si no hay ninguna, se recorre la tabla
 *  ({@link RecordScanner}); si no, el índice que mejor se ajusta a ellas ({@link ScanCursor}).
 * <li>ORDER BY nombra las columnas del índice por el que se recorre; en INDEX, las condiciones "=" fijan
 *  las primeras columnas del índice, "&gt;" marca desde dónde empieza el recorrido y "&lt;" dónde
 *  acaba, ambos incluidos y en el sentido del recorrido (en orden descendente se empieza por el valor de
 *  "&gt;" y se baja hasta el de "&lt;"). Si ningún índice sigue el ORDER BY, se ordena al final.
 * <li>Cada una de las demás tablas se busca por las condiciones <code>expresión = alias.columna</code>
 *  (o "*=", unión externa: si no hay fila, sus columnas son nulas); una expresión nula no busca fila y
 *  deja nulas sus columnas. Una función es un procedimiento que
 *  se llama por cada combinación de las tablas anteriores. WHERE se comprueba sobre cada combinación.
 * <li>SUM(expresión) y COUNT suman todas las filas en una. Con EXCLUSIVE las filas de la primera tabla
 *  se bloquean para escritura hasta el final de la transacción.
 * </ul>
 */
public final class CursorDefinition {
    private final DbSession session;
    private final FromClause tables = new FromClause();
    private TableSchema[] schemas;
    private String[] aliases;
    private final ArrayList outputs = new ArrayList();
    private final HashMap joins = new HashMap();
    private boolean aggregated;
    /** Condiciones "columna = valor" de la primera tabla: su valor como expresión y como token. */
    private final HashMap equalities = new HashMap();
    private final HashMap equalityTokens = new HashMap();

    private CursorDefinition(DbSession session) {
        this.session = session;
    }

    public static ResultSender create(WeakReference connRef, boolean keepOpen, Iterator it) throws IOException {
        XArray tokens = new XArray();
        while (it.hasNext()) tokens.add(it.next());
        DbSession session = (DbSession)connRef.get();
        // SELECT COUNT FROM tabla, sin nada más, cuenta las filas de la tabla sin recorrerla.
        if (tokens.size() == 3) {
            XArray items = (XArray)tokens.get(0);
            XArray tables = (XArray)tokens.get(2);
            if (items.size() == 1 && tables.size() == 1 && ((XArray)tables.get(0)).size() == 1) {
                XArray item = (XArray)items.get(0);
                if (item.size() == 1 && item.get(0) instanceof Token && item.get(0).toString().equals("COUNT")) {
                    String name = ((XArray)tables.get(0)).get(0).toString();
                    TableSchema schema = session.getSchema(name);
                    if (!schema.hasColumn("COUNT") && session.resolveSynonym(name, schema) == null) {
                        session.grantTablePrivilege("S", schema.getOwner(), schema.getName());
                        return new CountCursor(keepOpen, session.openTable(name));
                    }
                }
            }
        }
        return new CursorDefinition(session).open(connRef, keepOpen, tokens.iterator());
    }

    private ResultSender open(WeakReference connRef, boolean keepOpen, Iterator tokens) throws IOException {
        Object first = tokens.next();
        boolean forUpdate = first instanceof Token && ((Token)first).getType() == 34;
        XArray items = (XArray)(forUpdate ? tokens.next() : first);
        tokens.next();
        XArray tableList = (XArray)tokens.next();
        addTables(tableList);
        XArray where = null, order = null, indexConditions = null;
        while (tokens.hasNext()) {
            int clause = ((Token)tokens.next()).getType();
            XArray value = (XArray)tokens.next();
            if (clause == 102) where = value;
            else if (clause == 67) order = value;
            else indexConditions = value;
        }
        for (int i = 1; i < this.schemas.length; i++) this.joins.put(Integer.valueOf(i), new ScanCursor.Join());
        addFunctionArguments(tableList);
        for (Object item : items) addOutput((XArray)item);
        Expression filter = where == null ? null : expression(where);
        if (where != null) collectConditions(where, 0, where.size());
        for (int i = 1; i < this.schemas.length; i++) {
            ScanCursor.Join join = (ScanCursor.Join)this.joins.get(Integer.valueOf(i));
            if (!join.columns.isEmpty()) join.index = this.schemas[i].findBestIndex(new HashSet(join.columns));
        }
        TableSchema schema = this.schemas[0];
        if (order == null && indexConditions == null && !this.aggregated) {
            if (this.equalities.isEmpty()) return new RecordScanner(connRef, forUpdate, keepOpen, forUpdate, this.tables, this.joins, this.outputs, filter);
            ColumnList primary = schema.getPrimaryKey().getColumns();
            if (this.equalityTokens.size() == primary.size() && coversKey(primary))
                return new IndexCursor(connRef, forUpdate, keepOpen, forUpdate, this.tables, this.joins, this.outputs,
                        schema.findIndex(keyNames(primary)), filter, this.equalityTokens);
        }
        ScanCursor cursor = new ScanCursor(connRef, forUpdate, keepOpen, forUpdate, this.tables, this.joins, this.outputs, filter);
        planScan(cursor, order, indexConditions);
        return cursor;
    }

    private boolean coversKey(ColumnList key) {
        for (int i = 0; i < key.size(); i++) if (!this.equalityTokens.containsKey(key.getColumnName(i))) return false;
        return true;
    }

    private static String keyNames(ColumnList key) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < key.size(); i++) names.append(i == 0 ? "" : ",").append(key.getColumnName(i));
        return names.toString();
    }

    private void addTables(XArray list) throws IOException {
        this.schemas = new TableSchema[list.size()];
        this.aliases = new String[list.size()];
        for (int i = 0; i < this.schemas.length; i++) {
            XArray item = (XArray)list.get(i);
            String name = item.get(0).toString();
            if (item.size() > 1 && item.get(1) instanceof XArray) {
                if (i == 0) throw new DuplicateAliasException("La primera tabla de la consulta no puede ser una función: " + name);
                addFunction(i, name, item.size() > 2 ? item.get(2).toString() : name, (XArray)item.get(1));
                continue;
            }
            TableSchema schema = this.session.getSchema(name);
            TableRef view = this.session.resolveSynonym(name, schema);
            this.session.grantTablePrivilege("S", schema.getOwner(), schema.getName());
            this.schemas[i] = schema;
            this.aliases[i] = item.size() > 1 ? item.get(1).toString() : schema.getName();
            this.tables.add(this.aliases[i], schema, this.session.openTable(name), view);
        }
    }

    /**
     * Una función en la cláusula FROM: un procedimiento cuyas columnas son las de su tipo de retorno.
     */
    private void addFunction(int i, String name, String alias, XArray args) throws IOException {
        bd4.jdbc.Procedure procedure = this.session.getProcedure(name);
        bd4.jdbc.SQLRowType type = procedure.getReturnType();
        // A function whose first argument names its columns, e.g. QUERY('NUMERO INTEGER,IMPORTE DECIMAL','SELECT ...',...).
        if (type == null && !args.isEmpty() && ((XArray)args.get(0)).size() == 1 && ((XArray)args.get(0)).get(0) instanceof Token t
                && t.getType() == 15) {
            try {
                procedure.useEntity(String.valueOf(t.getObject()));
            } catch (java.sql.SQLException e) {
                throw new DatabaseException(e);
            }
            type = procedure.getReturnType();
        }
        if (type == null) throw new DatabaseException("No se ha definido el tipo de retorno del procedimiento almacenado " + name);
        TableSchema schema = new TableSchema("SYS", name, null);
        for (int c = 1; c <= type.getColumnCount(); c++)
            schema.addColumn(type.getName(c), type.getType(c), JdbcTypes.defaultScale(type.getType(c)), true);
        this.schemas[i] = schema;
        this.aliases[i] = alias;
        this.tables.add(alias, schema, procedure, null);
    }

    private void addFunctionArguments(XArray tableList) {
        for (int i = 1; i < this.schemas.length; i++) {
            if (!(this.tables.getTable(i).table instanceof bd4.jdbc.Procedure)) continue;
            XArray args = (XArray)((XArray)tableList.get(i)).get(1);
            Expression[] arguments = new Expression[args.size()];
            for (int a = 0; a < args.size(); a++) {
                arguments[a] = expression((XArray)args.get(a));
                if (arguments[a].lastTable() >= i) throw new DuplicateAliasException("Los argumentos de " + this.aliases[i] + " deben ser de las tablas anteriores.");
            }
            ((ScanCursor.Join)this.joins.get(Integer.valueOf(i))).arguments = arguments;
        }
    }

    private Expression expression(XArray rpn) {
        return new Expression(this.tables, rpn);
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
                ScanCursor.Output out = new ScanCursor.Output();
                out.name = "COUNT";
                out.type = JdbcTypes.INTEGER;
                out.aggregate = 2;
                this.aggregated = true;
                this.outputs.add(out);
                return;
            }
        }
        ScanCursor.Output out = new ScanCursor.Output();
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
     * otra tabla van a su búsqueda, y las "columna = valor" de la primera tabla a las igualdades.
     */
    private void collectConditions(XArray rpn, int from, int to) {
        Token last = (Token)rpn.get(to - 1);
        if (last.getType() == 4) {
            int split = operandStart(rpn, to - 1);
            collectConditions(rpn, from, split);
            collectConditions(rpn, split, to - 1);
            return;
        }
        if (last.getType() != 23 || !last.toString().equals("=") && !last.toString().equals("*=")) return;
        int split = operandStart(rpn, to - 1);
        XArray left = new XArray(rpn.subList(from, split));
        XArray right = new XArray(rpn.subList(split, to - 1));
        boolean outer = last.toString().equals("*=");
        if (!addJoin(right, left, outer) && !outer && !addJoin(left, right, false)) {
            if (left.size() == 1 && expression(right).lastTable() == -1 && expression(left).lastTable() == 0) {
                String name = left.get(0).toString().substring(left.get(0).toString().lastIndexOf('.') + 1);
                this.equalities.put(name, expression(right));
                Object value = right.get(0);
                if (right.size() == 1 && value instanceof Token && ((Token)value).getType() != 62) this.equalityTokens.put(name, value);
            }
        }
    }

    /** Una condición "otra = columna" en la que la columna es de una tabla posterior a todo lo de "otra". */
    private boolean addJoin(XArray column, XArray other, boolean outer) {
        if (column.size() != 1 || !(column.get(0) instanceof Token) || ((Token)column.get(0)).getType() != 60) return false;
        // "columna = NULL" pide un valor nulo: queda en el filtro, porque una búsqueda por clave no lo encontraría.
        if (other.size() == 1 && other.get(0) instanceof Token && ((Token)other.get(0)).getType() == 62) return false;
        int table = expression(column).lastTable();
        Expression value = expression(other);
        if (table < 1 || value.lastTable() >= table || this.tables.getTable(table).table instanceof bd4.jdbc.Procedure) return false;
        String name = column.get(0).toString();
        ScanCursor.Join join = (ScanCursor.Join)this.joins.get(Integer.valueOf(table));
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

    private void planScan(ScanCursor cursor, XArray order, XArray indexConditions) {
        TableSchema schema = this.schemas[0];
        int index = -1;
        boolean descending = false;
        ArrayList prefixValues = new ArrayList();
        if (order != null) {
            StringBuilder names = new StringBuilder();
            // A column that INDEX fixes with "=" has one value, so its direction does not count:
            // ORDER BY EMPRESA,ANYO DESC INDEX EMPRESA=? reads the index backwards.
            java.util.HashSet fixed = new java.util.HashSet();
            if (indexConditions != null)
                for (Object c : indexConditions)
                    if (((XArray)c).get(((XArray)c).size() - 1).toString().equals("=")) fixed.add(((XArray)c).get(0).toString());
            int descendingCount = 0;
            int freeCount = 0;
            for (Object o : order) {
                XArray item = (XArray)o;
                names.append(names.length() == 0 ? "" : ",").append(item.get(0));
                if (fixed.contains(item.get(0).toString())) continue;
                freeCount++;
                if (item.size() > 1) descendingCount++;
            }
            descending = descendingCount > 0;
            index = schema.findIndex(names.toString());
            if (index == -1 && indexConditions != null)
                throw new DuplicateAliasException("No existe el índice (" + names + ") en " + schema.getQualifiedName());
            if (index == -1 || descendingCount != 0 && descendingCount != freeCount) {
                index = -1;
                descending = false;
                cursor.sortBy(sortOrder(order));
            }
        } else if (indexConditions != null) {
            // Sin ORDER BY se recorre el índice que mejor se ajusta a las columnas de INDEX; sus "=" dan el prefijo.
            HashSet names = new HashSet();
            for (Object c : indexConditions) names.add(((XArray)c).get(0).toString());
            index = schema.findBestIndex(names);
        } else if (!this.equalities.isEmpty()) {
            index = schema.findBestIndex(this.equalities.keySet());
            if (index != -1) {
                IndexRow layout = new IndexRow(schema.getIndex(index));
                for (int i = 0; i < layout.valueCount() && this.equalities.containsKey(layout.getColumnName(i)); i++)
                    prefixValues.add(this.equalities.get(layout.getColumnName(i)));
            }
        }
        ScanCursor.Bound[] bounds = new ScanCursor.Bound[2];
        if (indexConditions != null) planIndexConditions(cursor, index, indexConditions, prefixValues, bounds);
        cursor.scanIndex(index, prefixValues, bounds[0], bounds[1], descending);
    }

    private int[] sortOrder(XArray order) {
        int[] sortOrder = new int[order.size()];
        for (int i = 0; i < sortOrder.length; i++) {
            XArray item = (XArray)order.get(i);
            String name = item.get(0).toString();
            int pos = -1;
            for (int o = 0; o < this.outputs.size() && pos == -1; o++)
                if (name.equals(((ScanCursor.Output)this.outputs.get(o)).name)) pos = o;
            if (pos == -1) {
                addOutput(XArray.valueOf(Token.of(60, name)));
                ((ScanCursor.Output)this.outputs.get(this.outputs.size() - 1)).name = null;
                pos = this.outputs.size() - 1;
            }
            sortOrder[i] = item.size() > 1 ? -(pos + 1) : pos + 1;
        }
        return sortOrder;
    }

    /**
     * Las condiciones de INDEX: las "=" van a prefixValues, y bounds recibe el comienzo y el final; las
     * de columnas que no acotan el recorrido (tras una que ninguna fija) se comprueban en cada fila,
     * con sus límites incluidos.
     */
    private void planIndexConditions(ScanCursor cursor, int index, XArray conditions, ArrayList prefixValues, ScanCursor.Bound[] bounds) {
        IndexRow layout = new IndexRow(this.schemas[0].getIndex(index));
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
            prefixValues.add(eq[1]);
        }
        for (; i < layout.valueCount(); i++) {
            ArrayList list = (ArrayList)byColumn.get(layout.getColumnName(i));
            if (list == null) break;
            for (Object o : list) {
                Object[] cond = (Object[])o;
                String op = (String)cond[0];
                boolean isStart = op.startsWith(">");
                if (!isStart && !op.startsWith("<")) throw new DuplicateAliasException("Condición de INDEX no soportada: " + op);
                int which = isStart ? 0 : 1;
                if (bounds[which] == null) bounds[which] = new ScanCursor.Bound();
                bounds[which].positions.add(Integer.valueOf(layout.getColumnType(i)));
                bounds[which].values.add(cond[1]);
            }
            byColumn.remove(layout.getColumnName(i));
        }
        for (int c = 0; c < i; c++) byColumn.remove(layout.getColumnName(c));
        for (Object c : conditions) {
            XArray cond = (XArray)c;
            String op = cond.get(cond.size() - 1).toString();
            if (!byColumn.containsKey(cond.get(0).toString())) continue;
            XArray rpn = XArray.valueOf(Token.of(60, cond.get(0).toString()));
            rpn.addAll(cond.subList(1, cond.size() - 1));
            rpn.add(Token.ofComparison(op.equals("<") ? "<=" : op.equals(">") ? ">=" : op));
            cursor.addCondition(expression(rpn));
        }
    }

    private static Object[] find(ArrayList list, String op) {
        if (list != null) for (Object o : list) if (((Object[])o)[0].equals(op)) return (Object[])o;
        return null;
    }
}
