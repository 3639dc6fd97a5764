package app.sales;

/**
 * Tabla de la cláusula FROM de una consulta.
 */
public final class TableEntry {
    /** Posición en la cláusula FROM, empezando en 0. */
    final int index;
    /** Alias, o el nombre de la tabla si no tiene. */
    final String alias;
    final TableSchema schema;
    /** Sesión de la tabla (TableSession). */
    final Object table;
    /** Vista o sinónimo por el que se accede, o {@code null}. */
    final TableRef ref;

    TableEntry(int index, String alias, TableSchema schema, Object table, TableRef ref) {
        this.index = index;
        this.alias = alias;
        this.schema = schema;
        this.table = table;
        this.ref = ref;
    }
}
