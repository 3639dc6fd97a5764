package app.sales;

/**
 * Error de transacción cancelada.
 */
public final class TransactionCancelledException extends DatabaseException {
	
	/**
	 * Crea una excepción de transacción cancelada.
	 */
	public TransactionCancelledException() {
		// The message is fixed and has no detail about the transaction.
		super("Se ha cancelado la transacción.");
	}
	
}
