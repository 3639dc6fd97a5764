package app.sales;

/**
 * Punto de guarda con nombre de una sesión: cuántas operaciones tenía su diario y cuántos
 * cerrojos tenía tomados al crearlo, que es hasta donde vuelve un ROLLBACK a él.
 */
final class Savepoint2 {
	private final String name;
	private final int logPosition;
	private final int lockPosition;

	Savepoint2(String name, int logPosition, int lockPosition) {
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
