package app.sales;

/**
 * Error de valor nulo en una columna que no lo admite.
 */
public final class NullValueException extends DatabaseException {

	public NullValueException(String column) {
		super("La columna '" + column + "' no admite valores nulos.");
	}
}
