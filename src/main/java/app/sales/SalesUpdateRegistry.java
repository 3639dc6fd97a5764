/*
 * Lists the sales module's schema upgrades by version, after those of VersionedUpgrade. Versions
 * appear in ascending order and each only once. register pairs a version with a step object, while
 * addVersion passes the version alone. SalesDatabaseUpdater follows the same pattern for 7.3.7.
 */
package app.sales;

/**
 * Actualizaciones correspondientes al módulo de Ventas
 */
public class SalesUpdateRegistry extends VersionedUpgrade {

	/**
	 * Passes the context straight to VersionedUpgrade.
	 */
	public SalesUpdateRegistry(AppContext2 context) {
		super(context);
	}

	@Override
	public void registerSteps() {
		// The inherited steps are registered first, ahead of 7.5.1.
		super.registerSteps();
		// PrintCopiesAndImagesUpdate adds NUMCOPIAS, redefines CANONES.FACTOR and re-encodes
		// images.
		register("7.5.1", new PrintCopiesAndImagesUpdate());
		register("7.5.3", new WebPasswordUpgrade());
		register("7.5.4", new WebCanonArticleUpgrade());
		register("7.6", new WebTablesCreation());
		register("7.6.1", new WebStockUpgrade());
		// The steps of the versions given alone are not in the program: only their numbers are
		// recorded. The accounting steps that stood registered nowhere fill the others (8.1.1 on).
		addVersion("7.6.2");
		addVersion("7.6.3");
		addVersion("7.6.6");
		addVersion("7.6.7");
		addVersion("7.6.8");
		addVersion("7.7.2");
		addVersion("7.7.3");
		addVersion("7.7.7");
		addVersion("7.8");
		addVersion("7.8.1");
		addVersion("7.8.2");
		addVersion("7.8.3");
		// Registration with step objects resumes after the bare versions 7.6.2 to 7.8.3.
		register("7.8.4", new AddWebKeywordsColumns());
		register("7.8.7", new AddHolidayHourCostColumns());
		register("7.8.8", new AddWorkSupplierColumns());
		register("7.8.9", new AddHourlyPriceColumns());
		register("7.9.1", new AddWebParametersColumns());
		register("7.9.2", new AddOrderTicketTables());
		register("7.9.3", new AddLocationColumns());
		register("7.9.4", new CreateOperatorRfidTable());
		register("7.9.5", new AddHiddenArticleColumn());
		register("7.9.6", new DropFaxColumnsAndDrawerSetting());
		// Another run of bare versions, 7.9.7 to 8.1.
		addVersion("7.9.7");
		addVersion("7.9.8");
		addVersion("7.9.9");
		addVersion("8");
		addVersion("8.0.3");
		addVersion("8.0.5");
		addVersion("8.0.6");
		addVersion("8.0.7");
		addVersion("8.0.8");
		addVersion("8.1");
		register("8.1.1", new PagosIvaTribpdtenvMigration());
		register("8.1.2", new QuerycolDefvalMigration());
		register("8.1.5", new RemesasTipoCommentMigration());
		register("8.1.8", new ParcypAccountingFlagsMigration());
		register("8.2.1", new MailConfigMigration());
		register("8.2.2", new Iva347MailDateMigration());
		register("8.2.3", new AddFiscalIdColumns());
		register("8.2.6", new OperationDateMigration());
		register("8.2.7", new ExchangeSchemaCreate());
		register("8.2.8", new ExchangeSchemaRework());
		register("8.2.9", new ExchangeInvoiceSchemaSwap());
		register("8.3", new ExchangeReferenceAdjust());
		register("8.3.1", new ProjectAndCardFeeColumns());
		register("8.3.2", new TicketMailTextAdd());
		register("8.3.3", new CashDrawerHistoryMigration());
		register("8.3.4", new ParivaOperationDateMigration());
		register("8.3.5", new TicketsIvaForeignKeyUpgrade());
		register("8.3.7", new Iva5TaxUpgrade());
		register("8.3.8", new TraspasosBudgetUpgrade());
		register("8.3.9", new ProyecFaceUpgrade());
                // The numbers are not contiguous: 8.4 and 8.5.3, for example, have no entry.
                register("8.4.1", new FabricacionVrftUpgrade());
		register("8.4.2", new VrftQrUpgrade());
		register("8.4.3", new ComandaZonaUpgrade());
		register("8.4.4", new CanonesNacionalUpgrade());
		register("8.4.5", new ClientRiskColumnMigration());
		register("8.4.6", new CommercialInvoiceFormatMigration());
		register("8.4.7", new ParameterFlagsMigration());
		register("8.5.1", new ProjectDateMigration());
		register("8.5.2", new TariffDiscountMigration());
		register("8.5.4", new InvoiceOpeningDateMigration());
		register("8.5.5", new CashRegisterScaleMigration());
		register("8.5.6", new CashRegisterTouchKeypadMigration());
		register("8.5.7", new CashRegisterCardBankMigration());
		register("8.6", new OrderLineVisibilityMigration());
		register("8.6.1", new ContractBillingMigration());
		register("8.6.2", new OrderLineUnitsMigration());
		register("8.6.3", new OrderCustomerMigration());
		register("8.6.4", new ContactFieldsMigration());
		register("8.6.5", new ContractLineAnnualMigration());
		register("8.6.7", new CustomerBillingEmailMigration());
		register("8.6.8", new ExemptionCodeMigration());
		// 8.6.9 is listed last, so it is the highest version this registry knows.
		register("8.6.9", new AddTicketBaiColumns());
	}


}
