package app.sales;

/**
 * Error de columna inexistente en una tabla.
 */
public final class ColumnNotFoundException extends DatabaseException {

	public ColumnNotFoundException(String name) {
		super("No existe la columna '" + name + "'.");
	}
}
