package app.sales;

/**
 * The programs of the companies, sales, purchases, warehouse, POS, VAT, treasury and work areas,
 * by the code of their permission: FRM_ for a window, PRO_ for a process, INF_ for a report.
 */
public class ReleaseMenuCatalog extends MenuCatalog {

    public ReleaseMenuCatalog() {
	// Empresa y configuración
	add("FRM_EMPRESAS", "CompanyModule");
	add("FRM_GEMPRESAS", "VatReportOptions");
	add("FRM_USUARIOS", "UsersWindow");
	add("FRM_MENPERMISOS", "MenuPermissionsDialog");
	add("FRM_MONEDAS", "CurrencyWindow");
	add("FRM_MEMBRETES", "LetterheadWindow");
	add("FRM_LOGOTIPOS", "LogoWindow");
	add("PRO_ACTUALIZARBD", "DatabaseUpdate");
	add("PRO_MAILTEST", "MailTest");
	add("INF_WALQUERY", "TransactionLogReport");
	// Ventas
	add("FRM_CLIENTES", "OrderLinesForm");
	add("FRM_CLIENTESCONSULTA", "ContractWindow");
	add("FRM_CLIENTEST", "CustomerTypeForm");
	add("FRM_TIPOSCLI", "CustomerTypeFrame");
	add("FRM_CONTACTOSEG", "FollowUpForm");
	add("FRM_REPRESENTANTES", "RepCommissionDialog");
	add("FRM_TARIFAS", "SpecialTariffWindow");
	add("FRM_PRESUPUESTOS", "BudgetForm2");
	add("FRM_VENPEDIDOS", "OrderContext");
	add("PRO_PRESUPFRACCIONAR", "DocumentEditor");
	add("FRM_VENPEDSER", "OrderSeriesForm");
	add("FRM_VENSERIES", "DeliverySeriesForm2");
	add("FRM_VENALBARANES", "SalesDeliveryNotesWindow");
	add("FRM_VenAlbaranesPdtesCliente", "SalesDeliveryNotesWindow");
	add("FRM_VENFACTURAS", "InvoiceWindow");
	add("FRM_CONTRATOS", "ContractForm");
	add("FRM_PROYECTOS", "ProjectForm");
	add("PRO_VENFACTURASAUTO", "AutoBillingDialog");
	add("PRO_VENPEDIDOSSERVIR", "OrderServiceWindow");
	add("PRO_MAILVENFACTURAS", "InvoiceMailPage");
	add("PRO_MAILVENFACTURASPDTES", "EmailInvoicesWindow");
	add("PRO_VENFACTURASARCHIVAR", "InvoiceArchiveDialog");
	add("PRO_MAILVENPEDIDOS", "OrderMailPage");
	add("PRO_MAILPRESUPUESTOS", "BudgetMailForm");
	add("INF_VENFACTURASAUTO", "InvoicePreviewReport2");
	// Printed from the quote window's menu, for the quote shown.
	add("INF_BENEFICIOSPRESUPUESTO", "QuoteProfitReport");
	add("INF_CONTRATOSFACTURAR", "InvoicePreviewReport");
	add("INF_VENALBPRN", "PendingPrintReport");
	add("INF_VENALBLISTADO", "DeliveryNoteListing");
	add("INF_VENFACLISTADO", "SalesInvoiceReport");
	add("INF_VENFACPRN", "SalesInvoicePrintForm");
	add("INF_VENPEDEVENTOS", "OrderEventReport");
	add("INF_COMISIONESVENTAS", "SalesCommissionExport");
	add("INF_REPVENARTICULOS", "SalesByRepReport");
	add("INF_VENTASMENSUALESCLIENTE", "MonthlyClientSalesReport");
	add("INF_VENTASASEGURADAS", "InsuredSalesReport");
	add("INF_VENPEDPENDIENTES", "PendingOrdersReport", "servir");
	add("INF_VENPEDLISTADO", "OrderListingReport", "Ventas");
	add("INF_VENPEDDESFASE", "OrderDateLagReport", "Ventas");
	add("INF_VENPEDRESUMEN", "ReportModule");
	add("INF_NCSARTICULOS", "ArticleNeedsReport");
	add("INF_PRESUPDESVIACIONES", "BudgetDeviationReport");
	add("PRO_RECIBOSGENERAR", "SalesSession");
	add("INF_RECIBOSLISTADO", "ReceiptsListing");
	add("FRM_RECIBOS", "ReceiptOwner");
	add("FRM_PARVENTAS", "SalesSettingsWindow");
	// Compras
	add("FRM_PROVEEDORES", "SupplierForm");
	add("FRM_PROVEEDOREST", "SupplierTypesForm");
	add("FRM_ACREEDORES", "SalesScreen");
	add("FRM_ACREEDOREST", "CreditorTypeWindow");
	add("FRM_COMOFERTAS", "PurchaseOfferWindow");
	add("FRM_COMFACTURAS", "PurchaseInvoiceWindow");
	add("FRM_TARIFASPRO", "SupplierReferenceWindow");
	add("INF_PROTARIFAS", "SupplierPriceListReport");
	add("INF_COMPRO", "SupplierReport");
	add("PRO_COMPRECIOSACTUALIZAR", "PriceUpdateAction");
	add("PRO_MAILCOMFACTURAS", "EnvioFacturasCompra");
	add("INF_COMFACPRN", "InvoicePrintForm");
	add("INF_COMOFERTASFICHAS", "PurchaseOfferFrame");
	add("INF_PRESUPUESTOSFICHAS", "QuoteCardsJob");
	add("INF_COMALBLISTADO", "DeliveryNoteListReport");
	add("INF_COMFACLISTADO", "PurchaseInvoiceList");
	add("FRM_PARCOMPRAS", "PurchaseSettingsWindow");
	// Almacén
	add("FRM_ARTICULOS", "ArticleStockForm");
	add("FRM_ArtSerAlmMultiple", "ArticleStockForm");
	add("FRM_ARTICULOSWEB", "ArticleFrame");
	add("FRM_TIPOSART", "ArticleTypeWindow");
	add("FRM_ALMACENES", "WarehouseWindow");
	add("FRM_AJUSTES", "WarehouseAdjustmentWindow");
	add("FRM_AJUSTIPOS", "WarehouseAdjustTypeWindow");
	add("FRM_TRASPASOS", "TransferNotesWindow");
	add("INF_TRASPASOSFICHAS", "TransferNoteReport");
	add("FRM_TPORTES", "CarrierTypeWindow");
	add("PRO_IMPORTARARTICULOS", "ArticleImportAction");
	add("INF_ALMMOVIMIENTOS", "MovementListReport");
	add("INF_ALMINVENTARIO", "WarehouseInventoryReport");
	add("INF_ARTLISTADO", "ArticleListingModule");
	add("INF_ARTBENEFICIOS", "ArticleReportModule");
	add("INF_ARTICETIQ", "ArticleLabelModule");
	// TPV
	add("PRO_TPV", "PosScreen");
	add("FRM_TICKETS", "PosDocumentWindow");
	add("FRM_TicketsDiaTipo", "PosDocumentWindow.createDayTicketsList");
	add("FRM_NotasPdtes", "PosDocumentWindow.createPendingNotesList");
	add("FRM_TicketsAparcados", "PosDocumentWindow.createParkedTicketsList");
	add("FRM_CAJASPV", "PosDocumentWindow.createTillsList");
	add("FRM_VenPedidosPdtesSerie", "OrderContext.createPendingOrdersList");
	// The form of one ticket that the till's lists open.
	add("FRM_UnTicket", "PosDocumentWindow");
	add("FRM_COMANDAS", "ComandaWindow");
	add("FRM_COMANZONAS", "ZoneForm");
	add("PRO_NOTASCOBRAR", "PendingNotesPaymentPage");
	add("INF_COMANDAS", "KitchenOrderPrint");
	add("INF_TPVTICKETS", "TicketPrintForm");
	add("INF_TPVFACTURA", "InvoiceTicketListing");
	add("PRO_MAILTPVTICKET", "TicketMailForm");
	add("INF_TPVVENTASPERIODO", "PeriodSalesReport");
	add("FRM_PARTPV", "PosSettingsWindow");
	add("FRM_PREFIJOSPV", "BarcodePrefixWindow");
	// IVA
	add("FRM_IVATIPOS", "VatTypeWindow");
	add("FRM_IVASOP", "SupportedVatRegister");
	add("FRM_IVAREP", "IssuedVatRegister");
	add("FRM_IVASSOP", "VatModuleFrame.createSupportedSeriesList");
	add("FRM_IVA347MAIL", "Mail347Window");
	// The print of an issued invoice is the Print command of its record (VatReportPrinter).
	add("INF_IVAREPPRN", "IssuedVatRegister");
	add("FRM_SIIENVIOS", "SiiDialog");
	add("PRO_SIIENVIAR", "SiiSendFrame");
	add("PRO_TBAIENVIOS", "TicketBaiSenderDialog");
	add("PRO_PARKEYSTORE", "DigitalCertificateConfig");
	add("PRO_DATOSEMPRESA", "CompanyDataWindow");
	// Tesorería
	add("FRM_BANCOS", "BankCard");
	add("FRM_BancosRiesgos", "BankCard");
	add("FRM_PAGOS", "PaymentWindow");
	add("FRM_ORDENESPAGO", "PaymentOrderWindow");
	add("PRO_ORDENESPAGODISCO", "PaymentOrderDiskWindow");
	add("PRO_REMESASREALIZAR", "RemesaModel");
	add("PRO_RIESGOSACTUALIZAR", "RiskUpdateFrame");
	add("FRM_REMESAS", "RemittanceForm");
	add("PRO_REMESASDISCO", "RemittanceFileExport");
	add("INF_REMESASLISTADO", "RemittanceReport");
	add("FRM_COBROS", "CollectionWindow");
	add("INF_COBROSLISTADO", "GestionTypeFormatter");
	add("FRM_TALONARIO", "ChequeRegister");
	add("FRM_PARCYP", "CashBankConfigForm");
	// Trabajos y fabricación
	add("FRM_TRABAJOS", "PreInvoiceDialogs");
	add("FRM_FABRICACION", "FabricacionBase");
	add("FRM_ARTICDESGL", "RawMaterialWindow");
	add("PRO_FABRICACIONFINALIZAR", "ManufacturingFinishJob");
	add("INF_FABRICACION", "ManufactureModule");
	add("FRM_CENTROSTRAB", "WorkCenterForm");
	add("INF_TRABAJOSLISTADO", "JobListReport");
	add("FRM_OPERCLIENTES", "Modulo");
	add("INF_OPERCLIENTES", "WorkerContactProvider");
	add("INF_TRABAJOSPRN", "JobPrintDefinition");
	add("FRM_PARTRAB", "JobSettingsWindow");
	// Utilidades
	add("PRO_DEPURARVENTAS", "SalesCleanupJob");
	add("PRO_DEPURARCOMPRAS", "PurchaseDebugWindow");
	add("PRO_DEPURARALMACEN", "WarehouseDebugWindow");
	add("PRO_DEPURARCOBROS", "CollectionsPurgeTask");
	add("FRM_PARWEB", "WebConfigFrame");
    }
}
