package app.sales;

/**
 * Error de tabla no encontrada en BD.
 */
public final class TableNotFoundException extends DatabaseException {
	
	/**
	 * Crea una excepción de tabla no encontrada.
	 * @param nombre El nombre de la tabla.
	 */
	public TableNotFoundException(String nombre) {
		// The name is quoted in the message, e.g. No existe la tabla 'CLIENTES'.
		super("No existe la tabla '" + nombre + "'.");
	}
}
