/*
 * Builds the selection dialog for the order report: order and service date ranges, series, client,
 * family and article lookups, and a choice between a client and an article breakdown. The
 * "Detallar series" box is active only for articles, and leaving articles clears it. Every control
 * is bound to a parameter key that OrderReportRows and OrderSummaryPage read. Before running,
 * execute tells the owning module which mode was chosen.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.event.ChangeListener;

/**
   Diálogo de selección del informe de pedidos.
*/

@SuppressWarnings({"serial", "CanBeFinal", "WeakerAccess"})
class OrderServiceDialog extends ReportFrame {

    // Key names bound here are read back by the report classes. The date keys must stay a prefix
    // plus "INI"/"FIN", because OrderSummaryPage builds them from "PEDIDO" and "SERVICIO".
    private DateField orderStart = new DateField();
    private DateField orderEnd = new DateField();
    private DateField serviceStart = new DateField();
    private DateField serviceEnd = new DateField();
    private TextField serieCode = new TextField(2);
    private TextField serieName = new TextField(30);
    private TextField clientCode;
    private TextField clientName;
    private TextField familyCode;
    private TextField familyName;
    private TextField articleCode;
    private TextField articleName;
    private ComboBox typeSelector; /*Cliente, Artículo*/
    private CheckBox detailSeries;
    final ReportModule owner;

    OrderServiceDialog(final ReportModule owner) {
        super(owner);
        this.owner = owner;
        // The client code width comes from the general level limit.
        clientCode = new LookupField(owner.params.getGeneralParams().getLevelLimit());
        clientName = new TextField(40);
        familyCode = new TextField(10);
        familyName = new TextField(30);
        articleCode = new TextField(15);
        articleName = new TextField(45);
        typeSelector = new ComboBox("Tipo");
        detailSeries = new CheckBox("Detallar series");
        typeSelector.clear();
        typeSelector.addOption("Clientes", "CLIENTE");
        typeSelector.addOption("Artículos", "ARTICULO");
        // The box starts disabled and becomes usable only after the article option is chosen.
        detailSeries.setEnabled(false);
        // Switching back to clients also unticks the box, so ARTSERIES cannot stay true for a
        // client report. Any other value throws AssertionError.
        typeSelector.addChangeListener((ChangeListener) event -> {
            switch ((String) typeSelector.getObject()) {
                case "CLIENTE":
                    detailSeries.setEnabled(false);
                    detailSeries.setSelected(false);
                    break;
                case "ARTICULO":
                    detailSeries.setEnabled(true);
                    break;
                default:
                    throw new AssertionError();
            }
        });
        bindFields();
        buildLayout();
    }

    private void bindFields() {
        DataRow row = getParams();
        row.bind("PEDIDOINI", orderStart);
        row.bind("PEDIDOFIN", orderEnd);
        row.bind("SERVICIOINI", serviceStart);
        row.bind("SERVICIOFIN", serviceEnd);
        row.bind("SERIE", serieCode);
        row.bind("CLIENTE", clientCode);
        row.bind("FAMILIA", familyCode);
        // F.NOMBRE holds the family name, which OrderSummaryPage prints next to the family code.
        row.bind("F.NOMBRE", familyName);
        row.bind("ARTICULO", articleCode);
        // TIPO holds "CLIENTE" or "ARTICULO", and the report classes read it to choose their
        // columns.
        row.bind("TIPO", typeSelector);
        row.bind("ARTSERIES", detailSeries);
        Dictionaries.bind(this, clientCode,
          clientName, "CLIENTES", "Cliente");
        addLookup(serieCode, serieName, "VENPEDSER", "Serie");
        addLookup(familyCode, familyName, "FAMILIAS", "Familia");
        addLookup(articleCode, articleName,
          "ARTICULOS", "Artículo");
    }

    private void buildLayout() {
        FormPanel orderPanel = new FormPanel();
        orderPanel.setBorder(new PanelBorder("Pedido"));
        orderPanel.addRow("Fecha inicio:", orderStart);
        orderPanel.addRow("Fin:", orderEnd);

        FormPanel servicePanel = new FormPanel();
        servicePanel.setBorder(new PanelBorder("Servicio"));
        servicePanel.addRow("Fecha inicio:", serviceStart);
        servicePanel.addRow("Fin:", serviceEnd);

        FormPanel typePanel = new FormPanel();
        typePanel.setBorder(new PanelBorder("Tipo"));
        // Indexes 0 and 1 follow the order in which the two options were added in the constructor.
        typePanel.addRow(typeSelector.getButton(0));
        typePanel.addRow(typeSelector.getButton(1));
        typePanel.addRow(" ", detailSeries);

        BoxPanel boxPanel = new BoxPanel(false);
        boxPanel.add(orderPanel);
        boxPanel.add(servicePanel);
        boxPanel.add(typePanel, 1);

        FormPanel mainPanel = new FormPanel();
        mainPanel.setBorder(new PanelBorder());
        mainPanel.addRow("Serie:", serieCode, serieName);
        mainPanel.addRow("Cliente:", clientCode, clientName);
        mainPanel.addRow("Familia:", familyCode, familyName);
        mainPanel.addRow("Artículo:", articleCode, articleName);
        mainPanel.addGap(4);
        mainPanel.addRow("Destino:", owner.createOptions(true));

        // The three date and type boxes sit across the top, and the lookups fill the centre.
        getContentPane().add(boxPanel, BorderLayout.NORTH);
        getContentPane().add(mainPanel, BorderLayout.CENTER);
    }

    @Override
    public void execute() throws ValidationException, EOFException,
      FileNotFoundException, InterruptedIOException, SocketException {
        // The mode is set on the owner before the base execute, so it is in place when the report
        // runs.
        owner.setClientMode("CLIENTE".equals(typeSelector.getObject()));
        super.execute();
    }
}
