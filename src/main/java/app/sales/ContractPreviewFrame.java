package app.sales;

/**
 * The window of the contracts' invoicing preview (InvoicePreviewReport): the customer, the customer invoiced and
 * the delivery-note series it is limited to, the date up to which the contracts are billed and the date of the
 * notes, as InvoicePreviewPage passes them to CONTRATOS_FACTURAR and prints them.
 */
class ContractPreviewFrame extends ReportFrame {
    private final LookupField customer = new LookupField(8), invoiced = new LookupField(8);
    private final TextField series = new TextField(2, true), customerName = new TextField(30), invoicedName = new TextField(30), seriesName = new TextField(30);
    private final DateField date = new DateField(), documentDate = new DateField();

    ContractPreviewFrame(InvoicePreviewReport report) {
	super(report);
	DataRow p = getParams();
	p.bind("CLIENTE", customer);
	p.bind("C.NOMBRE", customerName);
	p.bind("CFACTURAR", invoiced);
	p.bind("F.NOMBRE", invoicedName);
	p.bind("VENSERIE", series);
	p.bind("S.NOMBRE", seriesName);
	p.bind("FECHA", date);
	p.bind("FECHADOC", documentDate);
	Dictionaries.bind(this, customer, customerName, "CLIENTES", "Cliente");
	Dictionaries.bind(this, invoiced, invoicedName, "CLIENTES", "Cliente a facturar");
	addLookup(series, seriesName, "VENSERIES", "Serie de albarán");
	// As in the contracts' invoicing (ContractBillingJob), the dates start today and are required.
	setDefault(date, report.params.getGeneralParams().getClampedToday());
	setDefault(documentDate, report.params.getGeneralParams().getClampedToday());
	setRequired(date, "Hasta fecha");
	setRequired(documentDate, "Fecha de albarán");
	FormPanel f = new FormPanel();
	f.setBorder(new PanelBorder());
	f.addRow("Cliente:", customer, customerName);
	f.addRow("Cliente a facturar:", invoiced, invoicedName);
	f.addRow("Serie de albarán:", series, seriesName);
	f.addRow("Hasta fecha:", date);
	f.addRow("Fecha de albarán:", documentDate);
	f.addGap(4);
	f.addRow("Destino:", report.getDestinationOptions());
	getContentPane().add(f);
    }
}
