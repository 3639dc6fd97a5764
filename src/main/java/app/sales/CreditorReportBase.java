package app.sales;

/**
 * The record reports of the creditors (GEST_INF_FICHAS_ACREEDORES): ACREEDORES with their CONTACTOS
 * data of type A.
 */
public class CreditorReportBase extends ReportConfigBase {

    public CreditorReportBase() {
	super("ACREEDORES", "A");
    }
}
