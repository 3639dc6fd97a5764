package app.sales;

/**
 * The customers' cards ("FichasClientes"): their contact data, their shipping and transport
 * addresses and, when asked for, their sales, pending collections and pending orders.
 */
public class CustomerRecordReport extends ReportBase {

    public CustomerRecordReport(AppContext2 owner, AccountingParams session) {
	super(owner, session, true);
	setReportId("GEST_INF_FICHAS_CLIENTES");
	build();
    }

    @Override
    protected void defineFields(DataRow fields) {
	super.defineFields(fields);
	fields.bind("VENTAS", new CheckBox("Ventas"));
	fields.bind("COBROS", new CheckBox("Cobros pendientes"));
	fields.bind("PEDIDOS", new CheckBox("Pedidos pendientes"));
    }
}
