package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Delivery series of one customer, a detail of the lines table linked through its CODIGO. There is
 * one row per customer and series.
 */
class DeliverySeriesForm extends FormBase {
  private TextField seriesCode;
  private TextField seriesName;
  private TextField paymentFormCode;
  private TextField paymentFormName;
  private DecimalField commercialDiscount;
  private DecimalField specialDiscount;
  private DecimalField prompaymentDiscount;

  final OrderLinesForm parent;

  DeliverySeriesForm(OrderLinesForm parent) {
    super(parent, "CLIVENSER", "Series de albaranes");
    this.parent = parent;
    seriesCode = new TextField(2);
    seriesName = new TextField(30);
    paymentFormCode = new LookupField(2);
    paymentFormName = new TextField(30);
    commercialDiscount = new DecimalField(4, 2, false);
    specialDiscount = new DecimalField(4, 2, false);
    prompaymentDiscount = new DecimalField(4, 2, false);

    configure();
  }

  private void configure() {
    DataRow cols = columns();
    // CLIENTE has no field of its own; its value comes through the master link to CODIGO.
    cols.add("CLIENTE");
    cols.add("VENSERIE", seriesCode);
    cols.add("FORMAPAGO", paymentFormCode);
    cols.add("DTOCOM", commercialDiscount);
    cols.add("DTOESP", specialDiscount);
    cols.add("DTOPPAG", prompaymentDiscount);

    setKeyColumns("CLIENTE,VENSERIE");
    setMaster(parent.linesTable, "CODIGO");
    addLookup(seriesCode, seriesName, "VENSERIES", "Serie de albarán");
    addLookup(paymentFormCode, paymentFormName, "FORMASPAGO", "Forma de pago");

    // A new series starts with the customer's own terms: the payment form from CLIENTES.FORMAPAGO
    // and the three discounts from the lines table. Later changes to the customer do not touch
    // series that already exist.
    DataRow customer = parent.linesTable.tableColumns("CLIENTES");
    setDefaultValue(paymentFormCode, customer.field("FORMAPAGO"));
    setDefaultValue((lib.util.DataField) commercialDiscount, (Object) parent.linesTable.commercialDiscount);
    setDefaultValue((lib.util.DataField) specialDiscount, (Object) parent.linesTable.specialDiscount);
    setDefaultValue((lib.util.DataField) prompaymentDiscount, (Object) parent.linesTable.promptPaymentDiscount);

    CobrosTable grid = grid();
    grid.addTextColumn("VENSERIE", "", 2, "CLIENTE,VENSERIE");
    grid.addTextColumn(columnName(seriesName), "Serie", 10);
    grid.addNumericColumn("FORMAPAGO", "", 2);
    grid.addTextColumn(columnName(paymentFormName), "Forma de pago", 15);
    grid.addNumericColumn("DTOCOM", " D.com. ", 4, 2);
    grid.addNumericColumn("DTOESP", " D.esp. ", 4, 2);
    grid.addNumericColumn("DTOPPAG", " D.p.p ", 4, 2);
  }

  final JComponent buildPanel() {
    FormPanel panel = new FormPanel();
    panel.setBorder(new PanelBorder());
    panel.append("Serie de albarán:", seriesCode, seriesName);
    panel.append("Forma de pago:", paymentFormCode, paymentFormName);
    panel.addRow("% dto. comercial:", commercialDiscount);
    panel.append(" Especial:");
    panel.append(specialDiscount);
    panel.append(" Pronto pago:");
    panel.append(prompaymentDiscount);
    panel.append(Icons.enterKey);
    // The prompt-payment discount, marked with the Enter icon, is passed to the parent as its last
    // field.
    parent.setLastFields(new JComponent[]{prompaymentDiscount});

    JPanel container = new JPanel(new BorderLayout());
    container.add(grid(), BorderLayout.CENTER);
    container.add(panel, BorderLayout.SOUTH);
    return container;
  }
}
