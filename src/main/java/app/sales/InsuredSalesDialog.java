/*
 * Builds the selection dialog for the insured-sales report: a date range, an insurer, an optional
 * client, an invoice-detail flag and a client-classification tab. Each control is bound to a key
 * in the dialog's parameter row. InsuredSalesReport.buildQuery, InsuredSalesPage and
 * InsuredSalesRows later read those keys. The classification filter is owned by the report, so
 * this dialog and the query share the same instance.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;

@SuppressWarnings({"CanBeFinal", "WeakerAccess", "serial"})
class InsuredSalesDialog extends ReportFrame {

    private DateField dateFrom = new DateField();
    private DateField dateTo = new DateField();
    private TextField insurerCode = new LookupField(2);
    private TextField insurerName = new TextField(40);
    private TextField clientCode;
    private TextField clientName;
    private CheckBox detailCheck;

    final InsuredSalesReport owner;

    InsuredSalesDialog(InsuredSalesReport owner) {
        super(owner);
        this.owner = owner;
        // The client code width comes from the report's level limit. This field is created in the
        // constructor, before buildSelectionTab places it.
        clientCode = new LookupField(owner.sourceOptions.getLevelLimit());
        clientName = new TextField(40);
        detailCheck = new CheckBox("Detallar facturas");
        setResizable(true);
        buildSelectionTab();
        bindFields();
    }

    private void buildSelectionTab() {
        FormPanel selectionPanel = new FormPanel();
        selectionPanel.setBorder(new PanelBorder());
        selectionPanel.addRow("Fecha inicio:", dateFrom);
        selectionPanel.append(" Fin:");
        selectionPanel.append(dateTo);
        selectionPanel.addGap(4);

        selectionPanel.addRow("Aseguradora:", insurerCode, insurerName);
        selectionPanel.addRow("Cliente:", clientCode, clientName);
        selectionPanel.addGap(4);
        selectionPanel.addRow("", detailCheck);

        selectionPanel.addGap(4);
        selectionPanel.addRow("Destino:", owner.createOptions(true));

        TabbedPane tabs = new TabbedPane();
        tabs.addTab("Selección", selectionPanel);
        // This is the report's own filter object, so whatever is selected here is what buildQuery
        // later reads as mode and selection.
        tabs.addTab("Clasificación de clientes", owner.clientClassification);

        getContentPane().add(tabs);
    }

    private void bindFields() {
        // FECHAINI, FECHAFIN, SEGUROCOD, CLIENTE and DETALLAR feed the procedure call. NOMBRE, the
        // insurer name, becomes the printed page title.
        DataRow row = getParams();
        row.bind("FECHAINI", dateFrom);
        row.bind("FECHAFIN", dateTo);
        row.bind("SEGUROCOD", insurerCode);
        row.bind("NOMBRE", insurerName);
        row.bind("CLIENTE", clientCode);
        row.bind("DETALLAR", detailCheck);
        addLookup(insurerCode, insurerName, "VENSEGUROS", "Aseguradora ventas");
        Dictionaries.bind(this,
          clientCode, clientName, "CLIENTES", "Cliente");
        // The insurer code is required and is validated with the label "Aseguradora ventas". The
        // client can be left empty.
        setRequired(insurerCode, "Aseguradora ventas");
    }

    @Override
    public void onOpen() throws ValidationException, EOFException,
      FileNotFoundException, InterruptedIOException, SocketException {
        super.onOpen();
        // The classification list is reloaded on every open, after the base open has run, so newly
        // added client types appear.
        owner.clientClassification.refresh();
    }
}
