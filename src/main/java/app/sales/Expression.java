package app.sales;

import java.math.BigDecimal;

import lib.util.XArray;

/**
 * Expresión o condición SQL evaluada sobre filas: la condición de una vista, los valores de SET e
 * INSERT y las condiciones WHERE de una consulta.
 *
 * <p>Se construye con la expresión en notación postfija que da {@link CommandParser}. Las columnas se
 * resuelven al construirla ({@link ColumnRef}): cada nombre se busca en la primera tabla o, con prefijo
 * "ALIAS.", en la tabla de ese alias. Las comparaciones con NULL preguntan si el valor es nulo; "*=" (unión externa) se cumple
 * también cuando falta la fila de la derecha.
 */
public final class Expression {
    /** Nodos en postfijo: Token (literal, parámetro u operador) o la columna (ColumnRef). */
    private final Object[] nodes;

    public Expression(TableSchema schema, XArray rpn) {
        this(singleTable(schema), rpn);
    }

    /**
     * @param tables Tablas de la cláusula FROM; los nombres sin alias son de la primera.
     */
    public Expression(FromClause tables, XArray rpn) {
        String first = tables.getTable(0).alias;
        this.nodes = new Object[rpn.size()];
        for (int i = 0; i < this.nodes.length; i++) {
            Object node = rpn.get(i);
            if (node instanceof XArray) throw new DuplicateAliasException("Función no soportada: " + ((XArray)node).get(0));
            Token t = (Token)node;
            this.nodes[i] = t.getType() == 60 ? new ColumnRef(first, null, tables, t.toString()) : t;
        }
    }

    private static FromClause singleTable(TableSchema schema) {
        FromClause tables = new FromClause();
        tables.add(schema.getName(), schema, null, null);
        return tables;
    }

    /** La última tabla de la cláusula FROM a la que se refiere la expresión, o -1 si a ninguna. */
    public int lastTable() {
        int last = -1;
        for (Object node : this.nodes) if (node instanceof ColumnRef) last = Math.max(last, ((ColumnRef)node).tableIndex);
        return last;
    }

    /** Evalúa la expresión sobre una fila. */
    public Object evaluate(Row row) {
        return eval(new Row[] {row});
    }

    /**
     * Evalúa la expresión sobre una fila de cada tabla; una fila {@code null} (unión externa sin
     * coincidencia) da columnas nulas.
     */
    public Object eval(Row[] tuple) {
        Object[] stack = new Object[this.nodes.length];
        int top = 0;
        for (Object node : this.nodes) {
            if (node instanceof ColumnRef) {
                ColumnRef column = (ColumnRef)node;
                Row row = tuple[column.tableIndex];
                stack[top++] = row == null ? null : row.getValue(column.scale);
                continue;
            }
            Token t = (Token)node;
            switch (t.getType()) {
            case 4: {
                Object b = stack[--top];
                stack[top - 1] = Boolean.valueOf(isTrue(stack[top - 1]) && isTrue(b));
                break;
            }
            case 66: {
                Object b = stack[--top];
                stack[top - 1] = Boolean.valueOf(isTrue(stack[top - 1]) || isTrue(b));
                break;
            }
            case 61:
                stack[top - 1] = Boolean.valueOf(!isTrue(stack[top - 1]));
                break;
            case 23: {
                Object b = stack[--top];
                stack[top - 1] = Boolean.valueOf(compare(t.toString(), stack[top - 1], b));
                break;
            }
            case 85:
            case 86: {
                Object b = stack[--top];
                stack[top - 1] = arithmetic(t.toString(), stack[top - 1], b);
                break;
            }
            default:
                stack[top++] = t.getObject();
            }
        }
        return stack[0];
    }

    private static boolean isTrue(Object value) {
        return Boolean.TRUE.equals(value);
    }

    private static boolean compare(String op, Object a, Object b) {
        if (op.equals("*=")) return b == null || a != null && compareValues(a, b) == 0;
        if (a == null || b == null) {
            if (op.equals("=")) return a == b;
            if (op.equals("<>")) return a != b;
            // A null bound goes before any value, as in INDEX: "FECHA>?" with no date passes every date.
            return a != null && op.startsWith(">");
        }
        int c = compareValues(a, b);
        switch (op) {
        case "=": return c == 0;
        case "<>": return c != 0;
        case "<": return c < 0;
        case "<=": return c <= 0;
        case ">": return c > 0;
        case ">=": return c >= 0;
        default: throw new DuplicateAliasException("Operador no soportado: " + op);
        }
    }

    /** Compara dos valores de columna; un nulo va delante de cualquier valor. */
    static int compareValues(Object a, Object b) {
        if (a == null || b == null) return a == b ? 0 : a == null ? -1 : 1;
        if (a instanceof Number && b instanceof Number) return decimal(a).compareTo(decimal(b));
        if (a instanceof Character || b instanceof Character) return a.toString().compareTo(b.toString());
        // A date or time written as text, such as FECHA<'31-12-2024', compares as a date or time.
        if (b instanceof String && (a instanceof lib.util.XDate || a instanceof lib.util.XTime)) return -compareValues(b, a);
        if (a instanceof String && b instanceof lib.util.XDate) return new lib.util.XDate((String)a).compareTo((lib.util.XDate)b);
        if (a instanceof String && b instanceof lib.util.XTime) return new lib.util.XTime((String)a).compareTo((lib.util.XTime)b);
        return ((Comparable)a).compareTo(b);
    }

    private static BigDecimal decimal(Object n) {
        return n instanceof BigDecimal ? (BigDecimal)n : new BigDecimal(n.toString());
    }

    private static Object arithmetic(String op, Object a, Object b) {
        if (a == null || b == null) return null;
        if (!(a instanceof Number) || !(b instanceof Number)) throw new DatabaseException("Operación '" + op + "' sobre un valor no numérico.");
        boolean integral = !(a instanceof BigDecimal) && !(b instanceof BigDecimal) && !op.equals("/");
        if (integral) {
            long x = ((Number)a).longValue(), y = ((Number)b).longValue();
            long r = op.equals("+") ? x + y : op.equals("-") ? x - y : x * y;
            return (a instanceof Long || b instanceof Long) ? (Object)Long.valueOf(r) : (Object)Integer.valueOf((int)r);
        }
        BigDecimal x = decimal(a), y = decimal(b);
        switch (op) {
        case "+": return x.add(y);
        case "-": return x.subtract(y);
        case "*": return x.multiply(y);
        default: return x.divide(y, Math.max(x.scale(), 6), java.math.RoundingMode.HALF_UP);
        }
    }
}
