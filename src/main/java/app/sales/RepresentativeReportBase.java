package app.sales;

/**
 * Base of the record reports of the representatives (GEST_INF_FICHAS_REPRESENTANTES):
 * REPRESENTANTES with their CONTACTOS data of type R.
 */
public class RepresentativeReportBase extends ReportConfigBase {

    public RepresentativeReportBase() {
        super("REPRESENTANTES", "R");
    }
}
