package app.sales;

/**
 * The cash report of a till ("CajaTPV"), printed when the till is counted and closed and from the
 * registers query, for the till, day and count time (HORA) that the caller gives.
 */
public class CashReportJob extends ReportJob {

    public CashReportJob(AppContext2 context) {
	super(context, "TPV - Informe de caja");
    }

    @Override
    public ReportTemplate createDocument() {
	ReportTemplate template = new CashReportBuilder();
	template.setSheetName(getOwnerName());
	return template;
    }
}
