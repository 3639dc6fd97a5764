package app.sales;

/**
 * Punto de guarda con nombre de una sesión: cuántas operaciones tenía su diario y cuántos
 * cerrojos tenía tomados al crearlo, que es hasta donde vuelve un ROLLBACK a él.
 */
final class SessionSavepoint {
	private final String name;
	private final int logPosition;
	private final int lockPosition;

	SessionSavepoint(String name, int logPosition, int lockPosition) {
		this.name = name;
		this.logPosition = logPosition;
		this.lockPosition = lockPosition;
	}

	String getName() {
		return name;
	}

	int getLogPosition() {
		return logPosition;
	}

	int getLockPosition() {
		return lockPosition;
	}
}
