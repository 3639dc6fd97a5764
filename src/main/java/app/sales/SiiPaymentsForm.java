/*
 * Shows the RECC payment entries of the submission selected in the owner's sendsPanel (SIIPAGOS),
 * keyed by send and payment. Insert and delete are off and auto refresh is on. The grid joins
 * PAGOSIVA for the invoice key and PAGOS for the due date. showMenu opens the received-VAT form
 * (IVASOP) at the current row's invoice.
 */
package app.sales;

import javax.swing.JComponent;

class SiiPaymentsForm extends FormBase {
  private TextArea observations = new TextArea(2, 2);
  final SiiDialog owner;

  SiiPaymentsForm(SiiDialog owner) {
    super(owner, "SIIPAGOS", "Pagos RECC");
    this.owner = owner;
    setInsertEnabled(false);
    setDeleteEnabled(false);
    setAutoRefresh(true);
    initFields();
    initGrid();
  }

  private void initFields() {
    DataRow row = getRow();
    row.addColumn("ENVIO");
    row.addColumn("PAGO");
    row.addColumn("ESTADO");
    row.bind("OBSERV", observations);
    setKeyColumns("ENVIO,PAGO");
    setMaster(owner.sendsPanel);
  }

  private void initGrid() {
    CobrosTable table = createTable(9);
    table.addColumn("PAGO", "", "ENVIO,PAGO");
    // Both joins start from PAGO: PAGOSIVA matches on its PAGO column, and PAGOS matches on
    // CODIGO.
    table.addJoin("PAGO", "PAGO", "PAGOSIVA I");
    table.addJoin("PAGO", "CODIGO", "PAGOS P");
    table.addColumn("I.ANYO", "Año", 4);
    table.addColumn("I.SERIE", "S", 2);
    table.addColumn("I.NUMERO", "Nº", 6);
    table.addColumn("P.FECHAVEN", " Vencimiento ");
    table.addColumn("ESTADO", "Estado", 30);
  }

  final JComponent buildPanel() {
    var s = new SplitPane(true, getTable(), observations);
    s.setResizeWeight(1.0);
    return s;
  }

  @Override
  public void showMenu() {
    // The invoice key is read from the grid row's joined I. columns, because the form row holds no
    // ANYO, SERIE or NUMERO.
    var f = new DataRow("ANYO", "SERIE", "NUMERO");
    var src = getTable().getCurrentRow();
    f.set("ANYO", src.getValue("I.ANYO"));
    f.set("SERIE", src.getValue("I.SERIE"));
    f.set("NUMERO", src.getValue("I.NUMERO"));
    getContext().openForm("IVASOP", f);
  }
}
