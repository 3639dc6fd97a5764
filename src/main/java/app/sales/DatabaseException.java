package app.sales;

/**
 * Error del motor de base de datos que llega al cliente como mensaje.
 */
public class DatabaseException extends RuntimeException {

	public DatabaseException() {
		super();
	}

	public DatabaseException(String message) {
		super(message);
	}

	public DatabaseException(Throwable cause) {
		super(cause.getMessage(), cause);
	}

	/**
	 * Detalle que acompaña al mensaje: la causa original, si la hay.
	 */
	public String getDetail() {
		return getCause() == null ? null : getCause().toString();
	}
}
