package app.sales;

/**
 * The menu tree of every company year: its settings, the permission profiles, and the options that
 * the windows ask for (OPC_). (Companies, groups and users belong to the main database: the main
 * window's company menu.)
 */
public class DefaultMenuCatalog extends DatabaseInstaller {

    public DefaultMenuCatalog() {
	TreeEntry g = addGroup("Configuración");
	addItem(g, "FRM_MENPERMISOS", "Permisos de menús");
	addItem(g, "FRM_MONEDAS", "Monedas");
	addItem(g, "FRM_MEMBRETES", "Membretes");
	addItem(g, "FRM_LOGOTIPOS", "Logotipos");
	addItem(g, "PRO_ACTUALIZARBD", "Actualización de bases de datos");
	addItem(g, "INF_WALQUERY", "Registro de transacción");
	g = addGroup("Opciones");
	addItem(g, "OPC_CAMBIAR_CONDICIONES_VENTAS", "Cambiar condiciones de ventas");
	addItem(g, "OPC_CAMBIAR_CONDICIONES_COMPRAS", "Cambiar condiciones de compras");
	addItem(g, "OPC_VER_COMISIONES_REPRESENTANTES", "Ver comisiones de representantes");
	addItem(g, "OPC_FRM_ARTICULOS_VER_PRECIOS", "Artículos: ver precios");
	addItem(g, "OPC_FRM_ARTICULOS_VER_COSTES", "Artículos: ver costes");
	addItem(g, "OPC_FRM_ARTICULOS_CAMBIAR_PRECIOS", "Artículos: cambiar precios");
	addItem(g, "OPC_VALORAR_INF_COMPRAS", "Valorar informes de compras");
	addItem(g, "OPC_VALORAR_INF_VENTAS", "Valorar informes de ventas");
    }
}
