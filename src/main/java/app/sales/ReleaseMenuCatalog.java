/*
 * Maps each permission code to the program that serves it: the constructor makes one add call per
 * entry, giving the code first and then the target, grouped by area. A target is usually a bare
 * class name, and sometimes a class name followed by a dot and a member of that class. A few calls
 * pass one or two more arguments after the target. The targets are plain strings rather than class
 * references, so the compiler does not check them: renaming a class or member means changing the
 * string here by hand.
 */
package app.sales;

/**
 * The programs of the companies, sales, purchases, warehouse, POS, VAT, treasury and work areas,
 * by the code of their permission: FRM_ for a window, PRO_ for a process, INF_ for a report.
 */
public class ReleaseMenuCatalog extends MenuCatalog {

    /**
     * Every registration happens in this constructor. Nothing else is set up, so a new program is
     * added by appending one more add call under its area's heading. Codes that end up reaching
     * the same class are spread across the areas; searching for the class name finds all the codes
     * that open it.
     */
    public ReleaseMenuCatalog() {
	// Empresa y configuración
	add("FRM_EMPRESAS", "CompanyModule");
	add("FRM_GEMPRESAS", "VatReportOptions");
	add("FRM_USUARIOS", "UsersWindow");
	// The users' own list, which the users' form searches with (its table, SYS.USERS).
	add("FRM_SYS.USERS", "UsersWindow.buildUsersDefinition");
	add("FRM_MENPERMISOS", "MenuPermissionsDialog");
	add("FRM_MONEDAS", "CurrencyWindow");
	add("FRM_MEMBRETES", "LetterheadWindow");
	add("FRM_LOGOTIPOS", "LogoWindow");
	add("PRO_ACTUALIZARBD", "DatabaseUpdate");
	add("PRO_MAILTEST", "MailTest");
	add("INF_WALQUERY", "TransactionLogReport");
	add("PRO_COPIAREMPRESA", "CompanyCopyDialog");
	// Ventas
	add("FRM_CLIENTES", "OrderLinesForm");
	add("FRM_CLIENTESCONSULTA", "ContractWindow");
	add("FRM_CLIENTEST", "CustomerTypeForm");
	add("FRM_TIPOSCLI", "CustomerTypeFrame");
	add("FRM_CONTACTOSEG", "FollowUpForm");
	add("FRM_REPRESENTANTES", "RepCommissionDialog");
	add("INF_FICHASCLIENTES", "CustomerRecordReport");
	add("INF_CLIENTESCONSUMO", "CustomerSettings");
	add("INF_FICHASREPRESENTANTES", "RepresentativeRecordReport");
	add("FRM_TARIFAS", "SpecialTariffWindow");
	add("FRM_PRESUPUESTOS", "BudgetForm2");
	add("FRM_VENPEDIDOS", "OrderContext");
	add("PRO_PRESUPFRACCIONAR", "DocumentEditor");
	add("FRM_PRESUPSERIES", "BudgetSeriesWindow");
	add("FRM_VENPEDSER", "OrderSeriesForm");
	add("FRM_VENSERIES", "DeliverySeriesForm2");
	add("FRM_VENALBARANES", "SalesDeliveryNotesWindow");
	// This code reaches a member of SalesDeliveryNotesWindow through the dotted form, while
	// FRM_VENALBARANES reaches the class itself. One class therefore backs two distinct codes.
	add("FRM_VenAlbaranesPdtesCliente", "SalesDeliveryNotesWindow.createPendingListing");
	add("FRM_VENFACTURAS", "InvoiceWindow");
	add("FRM_CONTRATOS", "ContractForm");
	add("FRM_PROYECTOS", "ProjectForm");
	add("PRO_VENFACTURASAUTO", "AutoBillingDialog");
	add("PRO_IMPORTARVENPEDIDOS", "ImportacionPedidos");
	add("PRO_IMPORTARVENALBARANES", "ImportacionAlbaranes");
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
	add("PRO_CONTRATOSFACTURAR", "ContractBillingJob");
	add("INF_CONTRATOSPARTES", "ShipmentPreviewReport");
	add("PRO_CONTRATOSPARTES", "ContractPartsJob");
	add("INF_CONTRATOSAVISOS", "ContractNoticePrinting");
	add("INF_PROYECTOSRENTABILIDAD", "ProjectProfitabilityReport");
	add("INF_VENALBPRN", "PendingPrintReport");
	add("INF_VENALBLISTADO", "DeliveryNoteListing");
	add("INF_VENFACLISTADO", "SalesInvoiceReport");
	add("INF_VENFACPRN", "SalesInvoicePrintForm");
	add("INF_VENPEDEVENTOS", "OrderEventReport");
	add("INF_COMISIONESVENTAS", "SalesCommissionExport");
	add("INF_REPVENARTICULOS", "SalesByRepReport");
	add("INF_VENTASMENSUALESCLIENTE", "MonthlyClientSalesReport");
	add("INF_VENTASASEGURADAS", "InsuredSalesReport");
	// A third string argument goes to add along with the class name. The next two entries pass a
	// different string, so these three reports are not told apart by the code and class alone.
	add("INF_VENPEDPENDIENTES", "PendingOrdersReport", "servir");
	add("INF_VENPEDLISTADO", "OrderListingReport", "Ventas");
	add("INF_VENPEDDESFASE", "OrderDateLagReport", "Ventas");
	add("INF_VENPEDRESUMEN", "ReportModule");
	add("INF_PRESUPDESVIACIONES", "BudgetDeviationReport");
	add("PRO_RECIBOSGENERAR", "SalesSession");
	// ReceiptsListing is a ReportJob whose parameter window asks for the customer, a due-date
	// start and end, and the output destination. It builds a ReceiptsReport for the printable
	// area.
	add("INF_RECIBOSLISTADO", "ReceiptsListing");
	add("FRM_RECIBOS", "ReceiptOwner");
	add("FRM_PARVENTAS", "SalesSettingsWindow");
	// Compras
	add("FRM_PROVEEDORES", "SupplierForm");
	add("FRM_PROVEEDOREST", "SupplierTypesForm");
	add("FRM_ACREEDORES", "SalesScreen");
	add("FRM_ACREEDOREST", "CreditorTypeWindow");
	add("INF_FICHASACREEDORES", "CreditorRecordReport");
	add("INF_FICHASPROVEEDORES", "SupplierRecordReport");
	add("FRM_PROVEEDORESCONSULTA", "SalesForm");
	add("FRM_ACREEDORESCONSULTA", "CreditorInquiry");
	// The same class serves two codes, and the two entries differ only by this boolean, false here
	// and true on the next line.
	add("INF_CONTACTOSLISTADO", "ContactListing", false);
	add("INF_CONTACTOSDETALLE", "ContactListing", true);
	add("FRM_COMOFERTAS", "PurchaseOfferWindow");
	add("FRM_COMPEDIDOS", "PurchaseOrderWindow");
	add("FRM_COMALBARANES", "PurchaseDeliveryNotesWindow");
	add("FRM_COMPREVISION", "PurchaseForecastWindow");
	add("PRO_MAILCOMOFERTAS", "EnvioOfertasCompra");
	add("PRO_MAILCOMPEDIDOS", "EnvioPedidosCompra");
	add("PRO_IMPORTARCOMPEDIDOS", "PurchaseOrderImportWindow");
	add("PRO_IMPORTARCOMALBARANES", "DeliveryNoteImportWindow");
	add("INF_COMPEDDESFASE", "DeviationReport");
	add("INF_COMART", "PurchaseArticleReport");
	add("FRM_COMFACTURAS", "PurchaseInvoiceWindow");
	add("FRM_TARIFASPRO", "SupplierReferenceWindow");
	add("INF_PROTARIFAS", "SupplierPriceListReport");
	add("INF_COMPRO", "SupplierReport");
	add("PRO_COMPRECIOSACTUALIZAR", "PriceUpdateAction");
	add("PRO_MAILCOMFACTURAS", "EnvioFacturasCompra");
	add("INF_COMFACPRN", "InvoicePrintForm");
	add("INF_COMOFERTASFICHAS", "PurchaseOfferFrame");
	add("INF_PRESUPUESTOSFICHAS", "QuoteCardsJob");
	add("INF_COMPEDIDOSFICHAS", "PurchaseOrderCardsJob");
	add("INF_COMALBLISTADO", "DeliveryNoteListReport");
	add("INF_COMFACLISTADO", "PurchaseInvoiceList");
	add("FRM_PARCOMPRAS", "PurchaseSettingsWindow");
	// Almacén
	add("FRM_ARTICULOS", "ArticleStockForm");
	// This is the second code for ArticleStockForm after FRM_ARTICULOS. Renaming that class means
	// changing both strings, plus the dotted one under FRM_ARTSERIES.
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
	add("FRM_ARTSERTIP", "SerialSettingsFrame");
	add("FRM_TARIFASART", "ArticleRates");
	add("FRM_PARGEST", "StoreSettingsWindow");
	add("PRO_IMPORTARAJUSTES", "WarehouseSettingsImportJob");
	add("PRO_IMPORTARDESGLOSES", "ArticleBreakdownImportAction");
	add("PRO_IMPORTARETIQUETAS", "ArticleLabelImportAction");
	add("PRO_IMPORTARFOTOS", "PhotoImportAction");
	add("INF_FAMLISTADO", "FamilyListing");
	add("INF_CANLISTADO", "CanonListReport");
	add("INF_ARTICDESGL", "MaterialBreakdownReport");
	add("INF_NCS_ARTICULOS", "ArticleNeedsReport");
	add("INF_CLITARIFAS", "ArticlePriceReport");
	add("INF_VENTAS_ARTICULOS", "ArticleSalesReport");
	add("INF_VENTAS_MENSUALES", "MonthlyArticleSalesReport");
	add("INF_AJUSLISTADO", "StockAdjustmentReport");
	add("INF_TRAZABILIDAD", "TraceReport");
	add("INF_ETIQBULTOS", "LabelPrinting");
	add("INF_PRO_INVENTARIO", "PendingReceiptReport");
	add("FRM_IDIOMAS", "LanguageWindow");
	add("PRO_PRECIOSACTUALIZAR", "PriceRecalcWindow");
	add("PRO_FAMILIASMARGENES", "FamilyMarginWindow");
	add("PRO_ETIQUETASPVP", "LabelPriceWindow");
	add("PRO_STOCKCERO", "StockZeroWindow");
	add("PRO_IMPORTARRECUENTOS", "StockCountImport");
	add("INF_ALMRECUENTO", "StockCountReport");
	add("INF_ALMCOMPROBACION", "StockCheckReport");
	add("INF_CADUCIDADES", "ExpiryReport");
	add("INF_TRASPASOS", "TransferListReport");
	// TPV
	add("PRO_TPV", "PosScreen");
	add("FRM_TICKETS", "PosDocumentWindow");
	// Three codes reach three different members of PosDocumentWindow through the dotted form. The
	// class itself is registered under FRM_TICKETS.
	add("FRM_TicketsDiaTipo", "PosDocumentWindow.createDayTicketsList");
	add("FRM_NotasPdtes", "PosDocumentWindow.createPendingNotesList");
	add("FRM_TicketsAparcados", "PosDocumentWindow.createParkedTicketsList");
	add("FRM_CAJASPV", "CashRegisterWindow");
	// Both of these codes reach members of OrderContext, the class that FRM_VENPEDIDOS registers
	// on its own.
	add("FRM_VenPedidosPdtesSerie", "OrderContext.createPendingOrdersList");
	add("FRM_VenPedidosPdtes", "OrderContext.createCustomerPendingOrdersList");
	// The lists of the contacts and of an article's series that the windows ask for by name.
	add("FRM_CONTACTOS", "CustomerList.createContactList");
	// This entry repeats the target of FRM_CONTACTOS exactly, so both codes lead to the same
	// member.
	add("FRM_ContactosPorTipo", "CustomerList.createContactList");
	add("FRM_ARTSERIES", "ArticleStockForm.createSeriesDialog");
	// The form of one ticket that the till's lists open.
	add("FRM_UnTicket", "TicketLookup");
	add("FRM_COMANDAS", "ComandaWindow");
	add("FRM_COMANZONAS", "ZoneForm");
	add("PRO_NOTASCOBRAR", "PendingNotesPaymentPage");
	add("INF_COMANDAS", "KitchenOrderPrint");
	add("INF_TPVTICKETS", "TicketPrintForm");
	add("INF_TPVNOTASCOBRAR", "NotesReceiptForm");
	add("INF_TPVFACTURA", "InvoiceTicketListing");
	add("PRO_MAILTPVTICKET", "TicketMailForm");
	add("INF_TPVVENTASPERIODO", "PeriodSalesReport");
	add("FRM_PARTPV", "PosSettingsWindow");
	add("FRM_PREFIJOSPV", "BarcodePrefixWindow");
	// RegistersQueryWindow builds the register days tab first and lays out its header only after
	// all five tabs exist. FRM_CAJASCPV below names the same class.
	add("FRM_CAJASPVH", "RegistersQueryWindow");
	// The permission of the registers query's miscellaneous receipts and payments tab.
	add("FRM_CAJASCPV", "RegistersQueryWindow");
	add("INF_CAJATPV", "CashReportJob");
	// The collection of invoices at the till, from the POS window's menu.
	add("PRO_CAJASCOB", "CashCollectionPage");
	add("INF_NOTASCOBRAR", "PendingNotesListing");
	add("PRO_TPVCANJEAR", "TpvTicketsWindow");
	add("FRM_TICKETSLIN", "TicketLineSearchDialog");
	add("INF_TPVROLLO", "TicketRollForm");
	add("INF_TPVVENTAS", "SalesReportDefinition");
	add("INF_TPVVENDEDOR", "SellerSalesReport");
	// IVA
	add("FRM_IVATIPOS", "VatTypeWindow");
	// The register's own list, not the customs view of IVASOP that its class gives too.
	add("FRM_IVASOP", "SupportedVatRegister.createSupportedVatDef");
	add("FRM_IVAREP", "IssuedVatRegister");
	add("FRM_IVASSOP", "VatModuleFrame.createSupportedSeriesList");
	// This four-argument form passes two extra strings after the class name. INF_IVAREPLISTADO and
	// INF_IVASOPLISTADO use the same form.
	add("FRM_IVASREP", "VatModuleFrame", "IVASREP", "Series de IVA repercutido");
	add("FRM_IVA347MAIL", "Mail347Window");
	add("INF_IVA", "VatReportDialog2");
	add("INF_IVAEVOLUCION", "IvaEvolutionReport");
	// VatReport2 is registered twice, once here and once on the next line, with different pairs of
	// strings. The pair is all that separates the two listings.
	add("INF_IVAREPLISTADO", "VatReport2", "IVAREP", "repercutido");
	add("INF_IVASOPLISTADO", "VatReport2", "IVASOP", "soportado");
	add("PRO_IVARENUMERAR", "VatRenumberFrame");
	add("PRO_IMPORTARIVA", "VatImportWindow");
	add("FRM_PARMAIL", "MailConfigForm");
	add("FRM_PARIVA", "VatSettingsWindow");
	// The print of an issued invoice is the Print command of its record (VatReportPrinter).
	add("INF_IVAREPPRN", "IssuedVatRegister");
	add("FRM_SIIENVIOS", "SiiDialog");
	add("PRO_SIIENVIAR", "SiiSendFrame");
	add("PRO_TBAIENVIOS", "TicketBaiSenderDialog");
	add("FRM_VRFTCAD", "InvoiceScreen");
	add("PRO_PARKEYSTORE", "DigitalCertificateConfig");
	add("PRO_DATOSEMPRESA", "CompanyDataWindow");
	add("PRO_EXPORTARDOCIVAREP", "IvaRepercutidoExport");
	add("PRO_EXPORTARDOCIVASOP", "IvaSoportadoExport");
	// Tesorería
	add("FRM_BANCOS", "BankCard");
	// BankCard also backs FRM_BANCOS, the line above, so both codes reach the same class.
	add("FRM_BancosRiesgos", "BankCard");
	add("FRM_PAGOS", "PaymentWindow");
	add("FRM_ORDENESPAGO", "PaymentOrderWindow");
	add("PRO_ORDENESPAGOREALIZAR", "PaymentOrdersWindow");
	add("PRO_ORDENESPAGODISCO", "PaymentOrderDiskWindow");
	add("PRO_PAGOSCLIREALIZAR", "CustomerPaymentWindow");
	add("PRO_REMESASREALIZAR", "RemesaModel");
	add("PRO_RIESGOSACTUALIZAR", "RiskUpdateFrame");
	add("FRM_REMESAS", "RemittanceForm");
	add("PRO_REMESASDISCO", "RemittanceFileExport");
	add("INF_REMESASLISTADO", "RemittanceReport");
	add("INF_REMESABANCO", "BankRemittanceReport");
	add("FRM_COBROS", "CollectionWindow");
	add("PRO_COBROSAGRUPAR", "PendingCollectionsGrouping");
	add("INF_COBROSLISTADO", "GestionTypeFormatter");
	add("FRM_TALONARIO", "ChequeRegister");
	add("PRO_TALONARIOCARGAR", "ChequesFrame");
	add("FRM_PARCYP", "CashBankConfigForm");
	// Trabajos y fabricación
	add("FRM_TRABAJOS", "PreInvoiceDialogs");
	add("FRM_FABRICACION", "FabricacionBase");
	add("FRM_FABSERIES", "ManufacturingSeriesWindow");
	add("FRM_ARTICDESGL", "RawMaterialWindow");
	add("PRO_FABRICACIONFINALIZAR", "ManufacturingFinishJob");
	add("INF_FABRICACION", "ManufactureModule");
	add("FRM_CENTROSTRAB", "WorkCenterForm");
	add("FRM_CATEGORIAS", "CategoryWindow");
	add("INF_TRABAJOSLISTADO", "JobListReport");
	add("FRM_OPERCLIENTES", "Modulo");
	add("INF_OPERCLIENTES", "WorkerContactProvider");
	add("INF_TRABAJOSPRN", "JobPrintDefinition");
	add("FRM_PARTRAB", "JobSettingsWindow");
	add("PRO_MAILTRABAJOS", "JobMailForm");
	add("FRM_OPERARIOS", "WorkerWindow");
	add("FRM_FESTIVOS", "HolidayWindow");
	add("INF_OPERARIOSHORAS", "WorkerHoursReport");
	add("INF_REGISTROHORARIO", "TimeRecordReport");
	add("PRO_MAILREGISTROHORARIO", "TimeRecordMailPage");
	add("FRM_PARPERSONAL", "PersonnelSettingsWindow");
	// Utilidades
	add("PRO_DEPURARVENTAS", "SalesCleanupJob");
	add("PRO_DEPURARCOMPRAS", "PurchaseDebugWindow");
	add("PRO_DEPURARALMACEN", "WarehouseDebugWindow");
	add("PRO_DEPURARCOBROS", "CollectionsPurgeTask");
	add("PRO_DEPURAROPERHORAS", "HoursDebugWindow");
	add("PRO_COPIASEGURIDAD", "BackupDialog");
	add("PRO_ACTUALIZARPROGRAMA", "UpdateDialog");
	add("PRO_DISKUSAGE", "DiskUsagePanel");
	add("FRM_QUERYDEF", "ModuleOwner");
	add("PRO_CIERREEJERCICIO", "YearClosing");
	// This is the last registration. Entries for a new area go before the end of the constructor,
	// under a heading comment like the others.
	add("FRM_PARWEB", "WebConfigFrame");
    }
}
