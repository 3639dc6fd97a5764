package app.sales;

/**
 * The menu tree of the management program: the common groups and those of sales, purchases,
 * warehouse, POS, accounting, VAT, treasury, work and utilities.
 */
public class DefaultInstaller extends DefaultMenuCatalog {

    public DefaultInstaller() {
	TreeEntry g = addGroup("Ventas");
	addItem(g, "FRM_CLIENTES", "Clientes");
	addItem(g, "FRM_CLIENTESCONSULTA", "Consulta de clientes");
	addItem(g, "FRM_CLIENTEST", "Tipos de clientes");
	addItem(g, "FRM_TARIFAS", "Tarifas especiales");
	addItem(g, "FRM_PRESUPUESTOS", "Presupuestos");
	addItem(g, "FRM_VENPEDSER", "Series de pedidos");
	addItem(g, "FRM_VENSERIES", "Series de albaranes y facturas");
	addItem(g, "FRM_VENALBARANES", "Albaranes");
	addItem(g, "FRM_VENFACTURAS", "Facturas");
	addItem(g, "FRM_CONTRATOS", "Contratos");
	addItem(g, "PRO_VENPEDIDOSSERVIR", "Servicio de pedidos");
	addItem(g, "PRO_VENFACTURASAUTO", "Facturación automática");
	addItem(g, "PRO_MAILVENFACTURAS", "Envío de facturas por e-mail");
	addItem(g, "INF_VENALBPRN", "Impresión de albaranes");
	addItem(g, "INF_VENALBLISTADO", "Listado de albaranes");
	addItem(g, "INF_VENFACLISTADO", "Listado de facturas");
	addItem(g, "FRM_PARVENTAS", "Parámetros de ventas");
	g = addGroup("Compras");
	addItem(g, "FRM_PROVEEDORES", "Proveedores");
	addItem(g, "FRM_PROVEEDOREST", "Tipos de proveedores");
	addItem(g, "FRM_ACREEDOREST", "Tipos de acreedores");
	addItem(g, "FRM_COMOFERTAS", "Ofertas de compra");
	addItem(g, "FRM_COMFACTURAS", "Facturas de compra");
	addItem(g, "FRM_TARIFASPRO", "Referencias de proveedores");
	addItem(g, "PRO_COMPRECIOSACTUALIZAR", "Actualizar precios de coste");
	addItem(g, "INF_COMALBLISTADO", "Listado de albaranes");
	addItem(g, "INF_COMFACLISTADO", "Listado de facturas");
	addItem(g, "FRM_PARCOMPRAS", "Parámetros de compras");
	g = addGroup("Almacén");
	addItem(g, "FRM_ARTICULOS", "Artículos");
	addItem(g, "FRM_TIPOSART", "Tipos de artículos");
	addItem(g, "FRM_ALMACENES", "Almacenes");
	addItem(g, "FRM_AJUSTES", "Ajustes de almacén");
	addItem(g, "FRM_AJUSTIPOS", "Tipos de ajustes");
	addItem(g, "FRM_TRASPASOS", "Traspasos");
	addItem(g, "FRM_TPORTES", "Tipos de portes");
	addItem(g, "PRO_IMPORTARARTICULOS", "Importación de artículos");
	addItem(g, "INF_ALMMOVIMIENTOS", "Listado de movimientos");
	addItem(g, "INF_ARTLISTADO", "Listado de artículos");
	g = addGroup("TPV");
	addItem(g, "PRO_TPV", "Punto de venta");
	addItem(g, "FRM_TICKETS", "Documentos TPV");
	addItem(g, "FRM_COMANDAS", "Comandas");
	addItem(g, "FRM_COMANZONAS", "Zonas de comandas");
	addItem(g, "PRO_NOTASCOBRAR", "Cobro de notas pendientes");
	addItem(g, "INF_TPVTICKETS", "Impresión de tickets");
	addItem(g, "INF_TPVVENTASPERIODO", "Ventas por periodo");
	addItem(g, "FRM_PARTPV", "Parámetros del TPV");
	addItem(g, "FRM_PREFIJOSPV", "Prefijos de códigos de barras");
	g = addGroup("Contabilidad");
	addItem(g, "FRM_CUENTAS", "Cuentas");
	addItem(g, "FRM_DEPARTAMENTOS", "Departamentos");
	addItem(g, "PRO_IMPORTARASIENTOS", "Importación de asientos");
	addItem(g, "PRO_RENUMERARASIENTOS", "Renumerador de asientos");
	addItem(g, "PRO_BLOQUEOASIENTOS", "Bloqueo de asientos");
	addItem(g, "PRO_NIVELMOVIMIENTO", "Cambio de nivel de movimiento");
	addItem(g, "PRO_FECHAMAXIMA", "Cambio de fecha máxima");
	addItem(g, "INF_CTALISTADO", "Listado de cuentas");
	addItem(g, "INF_DIARIO", "Listado de diario");
	addItem(g, "INF_SUMASSALDOS", "Balance de sumas y saldos");
	addItem(g, "INF_BALANCECOMPROBACION", "Balance de comprobación");
	addItem(g, "FRM_AMORTIZ", "Fichas de amortización");
	addItem(g, "PRO_MODELO200", "Modelo 200");
	addItem(g, "FRM_PARCONT", "Parámetros contables");
	g = addGroup("IVA");
	addItem(g, "FRM_IVATIPOS", "Tipos de IVA");
	addItem(g, "FRM_IVASOP", "IVA soportado");
	addItem(g, "FRM_IVA347MAIL", "Envío del 347 por e-mail");
	addItem(g, "INF_IVAREPPRN", "Impresión de IVA repercutido");
	addItem(g, "FRM_SIIENVIOS", "Envíos SII");
	addItem(g, "PRO_TBAIENVIOS", "TicketBAI - Envío de tickets");
	addItem(g, "PRO_PARKEYSTORE", "Certificado digital");
	g = addGroup("Tesorería");
	addItem(g, "FRM_PAGOS", "Pagos");
	addItem(g, "FRM_ORDENESPAGO", "Órdenes de pago");
	addItem(g, "PRO_ORDENESPAGODISCO", "Orden de pago a disco");
	addItem(g, "FRM_REMESAS", "Remesas");
	addItem(g, "PRO_REMESASDISCO", "Remesa a disco");
	addItem(g, "INF_REMESASLISTADO", "Listado de remesas");
	addItem(g, "FRM_TALONARIO", "Cheques y pagarés");
	addItem(g, "FRM_PARCYP", "Parámetros de cobros y pagos");
	g = addGroup("Trabajos");
	addItem(g, "FRM_FABRICACION", "Fabricación");
	addItem(g, "PRO_FABRICACIONFINALIZAR", "Finalización de fabricaciones");
	addItem(g, "FRM_CENTROSTRAB", "Centros de trabajo");
	addItem(g, "INF_TRABAJOSLISTADO", "Listado de trabajos");
	addItem(g, "FRM_PARTRAB", "Parámetros de trabajos");
	g = addGroup("Utilidades");
	addItem(g, "PRO_DEPURARVENTAS", "Depuración de ventas");
	addItem(g, "PRO_DEPURARCOMPRAS", "Depuración de compras");
	addItem(g, "PRO_DEPURARALMACEN", "Depuración de almacén");
	addItem(g, "PRO_DEPURARCOBROS", "Depuración de cobros");
	addItem(g, "FRM_PARWEB", "Configuración web");
    }
}
