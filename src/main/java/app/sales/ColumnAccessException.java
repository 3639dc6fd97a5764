package app.sales;

/**
 * Columna inexistente o no accesible en una sentencia SQL.
 */
public final class ColumnAccessException extends DatabaseException {

    public ColumnAccessException(String message) {
        super(message);
    }
}
