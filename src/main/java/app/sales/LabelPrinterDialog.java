package app.sales;

/**
 * Clase genérica para la impresión de etiquetas.
 */
public class LabelPrinterDialog extends ReportFrame {

  final LabelReportBase report;

  //*********************************************************************

  protected LabelPrinterDialog(LabelReportBase owner) {
    super(owner);
    this.report = owner;

    // Label reports start with the printer as destination.
    owner.setDestination("Impresora");
    // The labels are printed before the window asks whether they are no longer pending.
    owner.setThreaded(false);
  }

  //*********************************************************************

  protected final void initLayout() {
    // The query fields are bound before configureForm, which sets the start index and attaches its
    // check.
    report.addQueryFields(getParams());
    report.configureForm(this);
    buildPanel();
  }

  protected void buildPanel() {
    FormPanel formPanel = new FormPanel();
    report.layoutFields(formPanel);
    report.addDestination(formPanel);
    getContentPane().add(formPanel);
  }

}
