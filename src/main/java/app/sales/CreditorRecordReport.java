package app.sales;

/** The creditors' cards ("FichasAcreedores"): their contact data. */
public class CreditorRecordReport extends ReportBase {

    public CreditorRecordReport(AppContext2 owner, AccountingParams session) {
	super(owner, session, false);
	setReportId("GEST_INF_FICHAS_ACREEDORES");
	build();
    }
}
