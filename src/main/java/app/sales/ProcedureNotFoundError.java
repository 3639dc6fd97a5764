package app.sales;

/**
 * Error de procedimiento almacenado inexistente.
 */
public final class ProcedureNotFoundError extends DatabaseException {

	public ProcedureNotFoundError(String name) {
		super("No existe el procedimiento '" + name + "'.");
	}
}
