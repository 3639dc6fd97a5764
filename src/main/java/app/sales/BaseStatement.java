package app.sales;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Sentencia analizada que un {@link CommandRunner} ejecuta una o varias veces.
 */
public abstract class BaseStatement {
    /** Held weakly, like the runner's own reference, so the statement does not keep the session alive. */
    private final WeakReference connRef;
    /** Indicador keepOpen leído del canal. */
    protected final boolean keepOpen;

    protected BaseStatement(WeakReference connRef, boolean keepOpen) {
        this.connRef = connRef;
        this.keepOpen = keepOpen;
    }

    /**
     * @return La conexión, o {@code null} si ya está cerrada.
     */
    protected final DbSession getSession() {
        return (DbSession)this.connRef.get();
    }

    /**
     * Ejecuta la sentencia con los valores actuales de sus parámetros.
     * @param spec Canal con los datos de la petición.
     * @param conn Canal de respuesta.
     * @param result Emisor de la ejecución anterior, que se puede reutilizar.
     * @return Un Integer con el número de filas afectadas, o el emisor del resultado.
     */
    public abstract Object executeCall(DataInput2 spec, Channel conn, ResultSender result) throws IOException;

    /** Libera lo que la sentencia tenga abierto. */
    public void closeStatement() {
    }

    /**
     * Añade al error la operación en curso y la clave de la fila afectada.
     */
    protected static DatabaseException wrapError(DatabaseException e, String action, IndexRow key) {
        DatabaseException error = new DatabaseException(action + (key == null ? "" : " " + key) + ": " + e.getMessage());
        error.initCause(e);
        return error;
    }

    protected static Object getKeyValue(IndexRow key, int i) {
        return key.getValue(i);
    }

    /**
     * Convierte un valor recibido (parámetro o literal) a la clase del tipo de la columna: números a
     * su ancho, una cadena de un carácter a Character y un Character a cadena.
     */
    protected static Object toColumnType(ColumnDef column, Object value) {
        if (value == null) return null;
        int code = NullSentinel.decode(column.getType());
        // A number written as text, such as a code that a form reads with getString.
        if (code >= 1 && code <= 5 && value instanceof String && !((String)value).isBlank()) value = new BigDecimal(((String)value).trim());
        if (value instanceof Number) {
            Number n = (Number)value;
            switch (code) {
            case 1: return Byte.valueOf(n.byteValue());
            case 2: return Short.valueOf(n.shortValue());
            case 3: return Integer.valueOf(n.intValue());
            case 4: return Long.valueOf(n.longValue());
            case 5: {
                // A decimal column keeps its own scale; a column of default scale keeps the value's.
                BigDecimal d = n instanceof BigDecimal ? (BigDecimal)n : new BigDecimal(n.toString());
                int scale = NullSentinel.scaleOf(column.getType());
                return scale >= 0 ? d.setScale(scale, RoundingMode.HALF_UP) : d;
            }
            default: return value;
            }
        }
        if (code == 7 && value instanceof String && ((String)value).length() == 1) return Character.valueOf(((String)value).charAt(0));
        if (code >= 8 && code <= 10 && value instanceof Character) return value.toString();
        // A date or time written as text, such as '01-01-2017' in an INDEX bound.
        if (code == 11 && value instanceof String) return new lib.util.XDate((String)value);
        if (code == 12 && value instanceof String) return new lib.util.XTime((String)value);
        return value;
    }

    /**
     * Añade una fila a una tabla SYS, como las demás sentencias de DDL escriben el catálogo: en una
     * transacción propia y con la clave bloqueada, o directamente en modo directo.
     */
    static void insertCatalogRow(DbSession dbms, String sysTable, Object[] values) throws IOException {
        TableSession table = dbms.openTable(sysTable);
        TableSchema schema = table.getSchema();
        Row row = new Row(schema);
        for (int i = 0; i < values.length; i++) row.setValue(i, toColumnType(schema.getColumn(i), values[i]));
        IndexRow key = new IndexRow(schema.getPrimaryKey().getColumns(), 0, row);
        boolean directMode = dbms.isExclusive();
        DbHandle lk1 = null;
        try {
            if (!directMode) {
                dbms.checkpointNow();
                dbms.checkWritable();
                lk1 = table.lockRow(true, key);
            }
            if (table.findRowByKey(key) != null) throw new DuplicateKeyException();
            if (directMode) table.insert(row);
            else {
                dbms.writeRow(table, row);
                dbms.rollbackTransaction(true);
            }
        } finally {
            if (lk1 != null) lk1.release();
            if (!directMode) dbms.rollbackToStart();
        }
    }

    /**
     * Borra de una tabla SYS la fila de la clave primaria dada.
     * @return {@code false} si no existía.
     */
    static boolean deleteCatalogRow(DbSession dbms, String sysTable, Object[] keyValues) throws IOException {
        TableSession table = dbms.openTable(sysTable);
        TableSchema schema = table.getSchema();
        IndexRow key = new IndexRow(schema.getPrimaryKey().getColumns());
        for (int i = 0; i < keyValues.length; i++) key.setValue(i, toColumnType(schema.getColumn(key.getColumnType(i)), keyValues[i]));
        key.freeze();
        boolean directMode = dbms.isExclusive();
        DbHandle lk1 = null;
        try {
            if (!directMode) {
                dbms.checkpointNow();
                dbms.checkWritable();
                lk1 = table.lockRow(true, key);
            }
            int rowId = table.findRowId(key);
            Row row = table.readRow(rowId);
            if (row == null) return false;
            if (directMode) table.deleteRow(rowId, row);
            else {
                dbms.deleteRow(table, rowId, row);
                dbms.rollbackTransaction(true);
            }
            return true;
        } finally {
            if (lk1 != null) lk1.release();
            if (!directMode) dbms.rollbackToStart();
        }
    }
}
