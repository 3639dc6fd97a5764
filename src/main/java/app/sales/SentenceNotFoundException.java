package app.sales;

/**
 * Error de sentencia no encontrada en BD.
 */
public final class SentenceNotFoundException extends DatabaseException {
	
	/**
	 * Crea una excepción de sentencia no encontrada.
	 */
	public SentenceNotFoundException() {
		// The message is fixed and carries no detail about the sentence.
		super("Sentencia no encontrada.");
	}
}
