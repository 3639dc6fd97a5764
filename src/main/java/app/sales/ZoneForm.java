package app.sales;

/**
 * Frame para el mantenimiento de zonas de comanda
 **/

public class ZoneForm extends BaseFrame {
	/** datos de configuración */
	AccountingParams context;

	/**
	 * Constructor
	 * @param session Sesión de trabajo
	 * @param context Parámetros de configuración
	 **/

	public ZoneForm(AppContext2 session, AccountingParams context) {
		super(session);
		this.context = context;
		// The editor attaches itself to this frame; no reference is kept.
		new ZoneEditor(this);
	}

	/**
	 * Devuelve la definición de tabla
	 * @param as Sesión de trabajo
	 * @return La especificación de la tabla
	 **/

	public static TableDefinition createTableDef(AppContext2 as) {
		// Zones are keyed by warehouse and number; only the name is listed.
		TableDefinition table = new TableDefinition(as, "Zonas de comandas", "COMANZONAS", "ALMACEN,NUMERO", 1);
		table.addColumn("NUMERO", "", 2, "ALMACEN,NUMERO");
		table.addColumn("NOMBRE", "Zona", 30);
		return table;
	}
}
