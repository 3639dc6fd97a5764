package app.sales;

class ShipmentDateCriteria extends ReportFrame {

	final ShipmentDateReport report;
	private TextField carrierField, agencyNameField, dateFromField, dateToField;

	ShipmentDateCriteria(ShipmentDateReport rep) {
		super(rep);
		this.report = rep;

		carrierField = new LookupField(report.config.getLevelLimit());
		agencyNameField = new TextField(40);
		dateFromField = new DateField();
		dateToField = new DateField();

		registerFields();
		buildLayout();
	}

	private void registerFields() {
		DataRow cr = u_();
		// These keys must match those read by createQuery and buildGroups.
		cr.a("ATRANSPORTE", carrierField);
		cr.a("NOMBRE", agencyNameField);
		cr.a("FECHAINI", dateFromField);
		cr.a("FECHAFIN", dateToField);

		// Links the carrier code to the name field, so the name follows the chosen code.
		CarrierLinker.a(this, carrierField, agencyNameField, "Agencia transporte");

	}

	private void buildLayout() {
		FormPanel fp = new FormPanel();
		fp.a("Agencia transporte:", carrierField, agencyNameField);
		fp.a("Fecha inicio:", dateFromField, "  Fin:");
		fp.a(dateToField);

		getContentPane().add(fp);
	}

}
