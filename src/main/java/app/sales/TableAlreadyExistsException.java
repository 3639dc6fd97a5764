package app.sales;

/**
 * Error de tabla existente en BD.
 */
public final class TableAlreadyExistsException extends DatabaseException {
	
	/**
	 * Crea una excepción de tabla existente.
	 * @param nombre El nombre de la tabla.
	 */
	public TableAlreadyExistsException(String nombre) {
		// The name is quoted in the message, e.g. Ya existe la tabla 'CLIENTES'.
		super("Ya existe la tabla '" + nombre + "'.");
	}
}
