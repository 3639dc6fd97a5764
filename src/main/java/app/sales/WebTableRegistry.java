/*
 * Binds the web procedure names to the classes that run them, through the inherited static
 * registerProcedure. Twenty names are registered, each to a different class.
 */
package app.sales;

public class WebTableRegistry extends ProcedureRegistry {

	/**
	 * For example, SELECT_PARWEB maps to WebStartLoader, WEB_ARTICULO to ArticleExistsLoader,
	 * PARWEB to WebParams, and FRM_WCATEGORIAS to CategoryUpdater.
	 */
	public static void registerWebTables() {
		registerProcedure("FRM_WCATEGORIAS", CategoryUpdater.class);
		registerProcedure("PARWEB", WebParams.class);
		registerProcedure("SELECT_PARWEB", WebStartLoader.class);
		registerProcedure("WEB_ARTICULO", ArticleExistsLoader.class);
		registerProcedure("WEB_CARRITO", StockReserver.class);
		registerProcedure("WEB_CATEGORIA", WebCategory.class);
		registerProcedure("WEB_DOCUMENTO", WebDocument.class);
		registerProcedure("WEB_DOCVENPEDIDOS", WebDocVenPedidos.class);
		registerProcedure("WEB_DOCVENPEDIDOS_DELETE", WebDocVenPedidosDelete.class);
		registerProcedure("WEB_DOCVENPEDIDOS_INSERT", OrderDocumentUploader.class);
		registerProcedure("WEB_FINALIZAR_COMPRA", WebCheckout.class);
		registerProcedure("WEB_PEDIDO", OrderLineReader.class);
		registerProcedure("WEB_PEDIDO_CANCELAR", OrderDispatchChecker.class);
		registerProcedure("WEB_PEDIDO_MODIFICAR", OrderShipmentProcessor.class);
		registerProcedure("WEB_PRECIO", WebPrice.class);
		registerProcedure("WEB_SELECT", WebSelect.class);
		registerProcedure("WEB_STOCK", WebStock.class);
		registerProcedure("WEB_TARJETA_FIN", WebCardEnd.class);
		registerProcedure("WEB_TARJETA_INI", WebCardStart.class);
		registerProcedure("WEB_USER", WebUser.class);
	}

}
