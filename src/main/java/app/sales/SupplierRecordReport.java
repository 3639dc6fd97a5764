package app.sales;

/** The suppliers' cards ("FichasProveedores", the supplier card's Imprimir): their contact data. */
public class SupplierRecordReport extends ReportBase {

    public SupplierRecordReport(AppContext2 owner, AccountingParams session) {
	super(owner, session, false);
	setReportId("GEST_INF_FICHAS_PROVEEDORES");
	build();
    }
}
