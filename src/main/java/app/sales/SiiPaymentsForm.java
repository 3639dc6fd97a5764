package app.sales;

import javax.swing.JComponent;

/**
 * Per-payment SII results of a submission. Rows can't be inserted or deleted, only their
 * observations edited.
 */
class SiiPaymentsForm extends FormBase {
  private TextArea observations = new TextArea(2, 2);
  final SiiDialog owner;

  SiiPaymentsForm(SiiDialog owner) {
    super(owner, "SIIPAGOS", "Pagos RECC");
    this.owner = owner;
    setInsertable(false);
    setDeletable(false);
    setAutoRefresh(true);
    initFields();
    initGrid();
  }

  private void initFields() {
    DataRow row = getRecord();
    row.addColumn("ENVIO");
    row.addColumn("PAGO");
    row.addColumn("ESTADO");
    row.put("OBSERV", observations);
    setKey("ENVIO,PAGO");
    setMaster(owner.paymentsDetail);
  }

  private void initGrid() {
    CobrosTable table = createGrid(9);
    table.addCodeColumn("PAGO", "", "ENVIO,PAGO");
    // PAGOSIVA links the payment to its invoice, and PAGOS supplies the due date.
    table.addJoin("PAGO", "PAGO", "PAGOSIVA I");
    table.addJoin("PAGO", "CODIGO", "PAGOS P");
    table.addNumberColumn("I.ANYO", "Año", 4);
    table.addTextColumn("I.SERIE", "S", 2);
    table.addNumberColumn("I.NUMERO", "Nº", 6);
    table.addDateColumn("P.FECHAVEN", " Vencimiento ");
    table.addWideTextColumn("ESTADO", "Estado", 30);
  }

  final JComponent buildPanel() {
    var s = new SplitPane(true, getGrid(), observations);
    s.setResizeWeight(1.0);
    return s;
  }

  /**
   * Opens the IVASOP invoice of the selected payment, using the joined I.* key columns.
   */
  @Override
  public void performAction() {
    var f = new DataRow("ANYO", "SERIE", "NUMERO");
    var src = getGrid().getSelectedRow();
    f.put("ANYO", src.get("I.ANYO"));
    f.put("SERIE", src.get("I.SERIE"));
    f.put("NUMERO", src.get("I.NUMERO"));
    getApp().openRecord("IVASOP", f);
  }
}
