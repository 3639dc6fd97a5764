/*
 * Collects the filters for the remittance list: a date range, a bank code with its looked-up name,
 * and a remittance type. All of them are bound into the parameter row that createQuery3 reads.
 */
package app.sales;

/** Diálogo de selección de parámetros para informe de remesas. */
class RemittanceParamsDialog extends ReportFrame {

  private TextField fromDate, toDate;
  private TextField bankField, bankNameField;
  private ComboBox typeCombo;

  final RemittanceReport report;

  RemittanceParamsDialog(RemittanceReport report) {
    super(report);
    this.report = report;
    fromDate = new DateField();
    toDate = new DateField();
    // The bank code field uses the same level limit as the BANCO column of the printed table.
    bankField = new LookupField(report.config.getLevelLimit());
    bankNameField = new TextField(40);
    typeCombo = new ComboBox(false);
    bindFields();
    layoutFields();
  }

  private void bindFields() {
    // The stored codes C, D and G match the ones describeType turns back into labels.
    typeCombo.addOption("Al cobro", "C");
    typeCombo.addOption("Al descuento", "D");
    typeCombo.addOption("Gestión de cobro", "G");
    DataRow session = getParams();
    session.bind("FECHAINI", fromDate);
    session.bind("FECHAFIN", toDate);
    session.bind("BANCO", bankField);
    session.bind("TIPO", typeCombo);
    // Links the bank code field to its name field through the BANCOS dictionary.
    Dictionaries.bind(this, bankField, bankNameField, "BANCOS", "Banco");
  }

  private void layoutFields() {
    FormPanel form = new FormPanel();
    form.addRow("Fecha inicio:", fromDate);
    form.append(" Fin:", toDate);
    form.addRow("Banco:", bankField, bankNameField);
    form.addGap(4);
    form.addRow("Tipo:", typeCombo);
    form.addGap(4);
    // Adds the report's output destination options.
    form.addRow("Destino:", report.createOptions(true));
    getContentPane().add(form);
  }

}
