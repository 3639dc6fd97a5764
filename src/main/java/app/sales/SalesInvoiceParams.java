/*
 * Dialog that collects the invoice listing parameters and writes them into the report's DataRow
 * under the names runQuery reads, such as FECHAINI, CLIENTE and ORDEN. The constructor creates the
 * widgets, binds them, then lays them out with the report's two TypeFilter panels as extra tabs.
 * It reads report.owner and both filters, so SalesInvoiceReport must set those before constructing
 * it. refresh reloads the dialog and then both filters.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class SalesInvoiceParams extends ReportFrame {

  private TextField dateFrom = new DateField();
  private TextField dateTo = new DateField();
  private TextField clientFilter;
  private TextField clientName;
  private TextField paymentFilter;
  private TextField paymentName;
  private CheckBox breakdownCheck;
  private CheckBox rectifiedCheck;
  private CheckBox selectionCheck;
  private ComboBox sortOrder;
  final SalesInvoiceReport report;

  SalesInvoiceParams(SalesInvoiceReport stub) {
    super(stub);
    this.report = stub;
    // The client code field takes its size from the owner's level limit; the payment code field is
    // fixed at 2.
    this.clientFilter = new LookupField(report.owner.getLevelLimit());
    this.clientName = new TextField(40);
    this.paymentFilter = new LookupField(2);
    this.paymentName = new TextField(30);
    this.breakdownCheck = new CheckBox("Desglosar albaranes");
    this.rectifiedCheck = new CheckBox("Detallar facturas rectificadas");
    this.selectionCheck = new CheckBox("Incluir seleccion en listado");
    this.sortOrder = new ComboBox(false);
    setResizable(true);

    // Disabled until the destination listener sees Excel selected.
    this.rectifiedCheck.setEnabled(false);

    sortOrder.clear();
    // Each option value is the column list handed to the query as ORDEN; sorting by client, for
    // example, orders by CLIENTE then invoice year, series and number.
    sortOrder.addOption("Cliente", "CLIENTE,ANYO,SERIE,NUMERO");
    sortOrder.addOption("Factura", "ANYO,SERIE,NUMERO");
    sortOrder.addOption("Fecha", "FECHA,ANYO,SERIE,NUMERO");

    bindFields();
    buildTabs();
  }

  private void bindFields() {
    DataRow p = getParams();
    p.bind("FECHAINI", dateFrom);
    p.bind("FECHAFIN", dateTo);
    p.bind("CLIENTE", clientFilter);
    p.bind("C.NOMBRE", clientName);
    p.bind("FORMAPAGO", paymentFilter);
    p.bind("F.NOMBRE", paymentName);
    p.bind("DESGLOSAR", breakdownCheck);
    p.bind("RECTIFM", rectifiedCheck);
    p.bind("ORDEN", sortOrder);
    p.bind("SELECCION", selectionCheck);
    Dictionaries.bind(this,
        clientFilter, clientName, "CLIENTES", "Cliente");
    addLookup(paymentFilter, paymentName, "FORMASPAGO", "Forma de pago");

    // The selection text is included by default.
    setDefault(selectionCheck, Boolean.TRUE);
  }

  private void buildTabs() {
    FormPanel panel = new FormPanel();
    panel.setBorder(new PanelBorder());
    panel.addRow("Fecha inicio:", dateFrom);
    panel.append(" Fin:");
    panel.addRow(dateTo);
    panel.addRow("Cliente:", clientFilter, clientName);
    panel.addRow("Forma de pago:", paymentFilter, paymentName);
    panel.addGap(4);
    panel.addRow("Ordenación:", sortOrder);
    panel.addRow("", this.breakdownCheck);
    panel.addRow("", this.rectifiedCheck);
    panel.addRow("", this.selectionCheck);
    panel.addGap(4);
    panel.addRow("Destino:", this.report.createOptions(true));

    TabbedPane tabs = new TabbedPane();
    tabs.addTab("Datos", panel);
    tabs.addTab("Clasificación Clientes", report.typesFilter);
    tabs.addTab("Series Facturas", report.seriesFilter);

    getContentPane().add(tabs);
    // Rectified invoice details are only available for Excel output
    report.getDestinationOptions().addChangeListener(new ChangeListener() {

      public void stateChanged(ChangeEvent e) {
        boolean enabled = "Excel".equals(report.getDestinationOptions()
            .getObject());
        rectifiedCheck.setEnabled(enabled);
        // Clearing the box as it is disabled keeps RECTIFM false for other destinations.
        if (!enabled) {
          rectifiedCheck.setSelected(false);
        }
      }
    });
  }

  @Override
  public void refresh() throws ValidationException, EOFException,
      FileNotFoundException, InterruptedIOException, SocketException {
    super.refresh();
    report.typesFilter.refresh();
    report.seriesFilter.refresh();
  }
}
