package app.sales;

/**
 * Error de acceso denegado a la base, a una tabla o a una columna.
 */
public final class AccessDeniedException extends DatabaseException {

	public AccessDeniedException() {
		super("Acceso denegado.");
	}

	/**
	 * Operación denegada sobre una tabla, p. ej. "Acceso denegado: PEPE no tiene permiso de
	 * UPDATE sobre DBA.CLIENTES".
	 */
	public AccessDeniedException(String user, String operation, String owner, String table) {
		super("Acceso denegado: " + user + " no tiene permiso de " + operation + " sobre " + owner
			+ "." + table);
	}

	/** Operación denegada sobre una columna. */
	public AccessDeniedException(String user, String operation, String owner, String table,
		String column) {
		super("Acceso denegado: " + user + " no tiene permiso de " + operation + " sobre " + owner
			+ "." + table + "." + column);
	}
}
