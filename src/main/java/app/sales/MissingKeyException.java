package app.sales;

/**
 * Error de clave o registro inexistente.
 */
public final class MissingKeyException extends DatabaseException {

	public MissingKeyException() {
		super("No existe la clave.");
	}
}
