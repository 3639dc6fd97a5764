package app.sales;

import java.io.File;

/**
 * Estado de la carpeta de una base al abrirla: si tiene páginas (catálogo), si se cerró bien
 * (BD4.ok) y si hay un diario WAL.dat que rehacer.
 */
final class DirectoryState {
	private final boolean catalog;
	private final boolean cleanShutdown;
	private final boolean recovery;

	DirectoryState(String directory) {
		this.catalog = new File(directory, "PAGES.dat").exists();
		this.cleanShutdown = new File(directory, "BD4.ok").exists();
		this.recovery = new File(directory, "WAL.dat").exists();
	}

	boolean hasCatalog() {
		return catalog;
	}

	boolean isCleanShutdown() {
		return cleanShutdown;
	}

	boolean needsRecovery() {
		return recovery;
	}
}
