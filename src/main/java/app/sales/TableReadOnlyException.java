package app.sales;

/**
 * Error de tabla de sólo lectura.
 */
public final class TableReadOnlyException extends DatabaseException {
	
	/**
	 * Crea una excepción de tabla de sólo lectura.
	 * @param nombre El nombre de la tabla.
	 */
	public TableReadOnlyException(String nombre) {
		// The name is quoted in the message between single quotes.
		super("La tabla '" + nombre + "' es de sólo lectura.");
	}
}
