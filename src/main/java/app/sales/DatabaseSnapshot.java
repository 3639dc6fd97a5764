package app.sales;

import java.util.Map;

/**
 * Estado del catálogo de una base ya cargado (permisos, esquema, páginas de los árboles y
 * vistas), para volver a abrirla sin leer de nuevo las tablas del sistema.
 */
public final class DatabaseSnapshot {
	private final AccessManager log;
	private final SchemaCatalog schema;
	private final StatsRegistry trees;
	private final Map views;

	public DatabaseSnapshot(AccessManager log, SchemaCatalog schema, StatsRegistry trees, Map views) {
		this.log = log;
		this.schema = schema;
		this.trees = trees;
		this.views = views;
	}

	public AccessManager getLog() {
		return log;
	}

	public SchemaCatalog getSchema() {
		return schema;
	}

	public StatsRegistry getTrees() {
		return trees;
	}

	public Map getViews() {
		return views;
	}
}
