package app.sales;

/**
 * Base of the record reports of the clients (GEST_INF_FICHAS_CLIENTES): CLIENTES with their
 * CONTACTOS data of type C.
 */
public class ClientReportBase extends ReportConfigBase {

    public ClientReportBase() {
        super("CLIENTES", "C");
    }
}
