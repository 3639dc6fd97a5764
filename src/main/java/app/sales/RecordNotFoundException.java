package app.sales;

/**
 * Error de registro referenciado inexistente.
 */
public final class RecordNotFoundException extends DatabaseException {

	public RecordNotFoundException(String message) {
		super(message);
	}
}
