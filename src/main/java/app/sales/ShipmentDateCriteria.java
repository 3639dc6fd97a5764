/*
 * Collects the carrier and date-range criteria for the shipments-by-date report. ATRANSPORTE,
 * FECHAINI and FECHAFIN feed the query, and NOMBRE lets the pages print the agency name beside its
 * code.
 */
package app.sales;

class ShipmentDateCriteria extends ReportFrame {

	final ShipmentDateReport report;
	private TextField carrierField, agencyNameField, dateFromField, dateToField;

	ShipmentDateCriteria(ShipmentDateReport rep) {
		super(rep);
		this.report = rep;

		// The carrier code width comes from the report's level limit, so the report's config must
		// be set before this window is built.
		carrierField = new LookupField(report.config.getLevelLimit());
		agencyNameField = new TextField(40);
		dateFromField = new DateField();
		dateToField = new DateField();

		registerFields();
		buildLayout();
	}

	private void registerFields() {
		DataRow cr = getParams();
		cr.bind("ATRANSPORTE", carrierField);
		cr.bind("NOMBRE", agencyNameField);
		cr.bind("FECHAINI", dateFromField);
		cr.bind("FECHAFIN", dateToField);

		CarrierLinker.link(this, carrierField, agencyNameField, "Agencia transporte");

	}

	private void buildLayout() {
		FormPanel fp = new FormPanel();
		fp.addRow("Agencia transporte:", carrierField, agencyNameField);
		fp.addRow("Fecha inicio:", dateFromField, "  Fin:");
		fp.addRow(dateToField);

		getContentPane().add(fp);
	}

}
