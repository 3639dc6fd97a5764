package app.sales;

/**
 * Error de tipo de columna erróneo.
 */
public final class InvalidColumnTypeException extends DatabaseException {
	
	/**
	 * Crea una excepción de tipo erróneo.
	 */
	public InvalidColumnTypeException() {
		// The message is fixed, and no column type is included.
		super("Tipo de columna erróneo.");
	}
	
	/**
	 * Crea una excepción de tipo erróneo.
	 * @param tipo El tipo de columna.
	 */
	public InvalidColumnTypeException(String tipo) {
		// The type is appended after a colon, e.g. Tipo de columna erróneo: X.
		super("Tipo de columna erróneo: " + tipo);
	}
}
