package app.sales;

/**
 * Se ha intentado guardar una fila con una clave repetida.
 */
public final class DuplicateKeyException extends DatabaseException {
	
	/**
	 * Crea una excepción de clave repetida.
	 */
	public DuplicateKeyException() {
		// The message is fixed and does not include the repeated key.
		super("No se puede almacenar una clave repetida.");
	}
}
