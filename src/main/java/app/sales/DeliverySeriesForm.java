/*
 * Detail form over CLIVENSER that holds, for each customer, delivery-note series with a payment
 * form and commercial, special and prompt-payment discounts. Rows are tied to the customer in
 * parent.linesTable through its CODIGO. New rows take their payment form and discounts from that
 * customer. buildPanel returns the grid above an edit panel for the parent to place.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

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
    DataRow cols = getRow();
    // CLIENTE is added unbound; setMaster fills it from linesTable's CODIGO. With the key CLIENTE,
    // VENSERIE, each customer holds at most one row per series.
    cols.addColumn("CLIENTE");
    cols.bind("VENSERIE", seriesCode);
    cols.bind("FORMAPAGO", paymentFormCode);
    cols.bind("DTOCOM", commercialDiscount);
    cols.bind("DTOESP", specialDiscount);
    cols.bind("DTOPPAG", prompaymentDiscount);

    setKeyColumns("CLIENTE,VENSERIE");
    setMaster(parent.linesTable, "CODIGO");
    addLookup(seriesCode, seriesName, "VENSERIES", "Serie de albarán");
    addLookup(paymentFormCode, paymentFormName, "FORMASPAGO", "Forma de pago");

    // The payment form default is the customer row's FORMAPAGO field, and the three discount
    // defaults come from linesTable.
    DataRow customer = parent.linesTable.getClientRow("CLIENTES");
    setDefault(paymentFormCode, customer.getField("FORMAPAGO"));
    setDefault((lib.util.ValueSource) commercialDiscount, (Object) parent.linesTable.commercialDiscount);
    setDefault((lib.util.ValueSource) specialDiscount, (Object) parent.linesTable.specialDiscount);
    setDefault((lib.util.ValueSource) prompaymentDiscount, (Object) parent.linesTable.promptPaymentDiscount);

    CobrosTable grid = getTable();
    grid.addColumn("VENSERIE", "", 2, "CLIENTE,VENSERIE");
    grid.addColumn(columnOf(seriesName), "Serie", 10);
    grid.addColumn("FORMAPAGO", "", 2);
    grid.addColumn(columnOf(paymentFormName), "Forma de pago", 15);
    grid.addDecimalColumn("DTOCOM", " D.com. ", 4, 2);
    grid.addDecimalColumn("DTOESP", " D.esp. ", 4, 2);
    grid.addDecimalColumn("DTOPPAG", " D.p.p ", 4, 2);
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
    panel.append(Icons.ENTER);
    // Registers the prompt-payment discount as the last field, matching the Enter icon appended
    // after it.
    parent.registerLastFields(new JComponent[]{prompaymentDiscount});

    JPanel container = new JPanel(new BorderLayout());
    container.add(getTable(), BorderLayout.CENTER);
    container.add(panel, BorderLayout.SOUTH);
    return container;
  }
}
