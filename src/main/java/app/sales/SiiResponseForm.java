package app.sales;

import javax.swing.JComponent;

class SiiResponseForm extends FormBase {
  private TextArea observations = new TextArea(2, 2);
  final SiiDialog owner;

  /**
   * Shared by issued and supported results. The caller gives the table name and title.
   */
  SiiResponseForm(SiiDialog owner, String tableName, String title) {
    super(owner, tableName, title);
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
    row.addColumn("ANYO");
    row.addColumn("SERIE");
    row.addColumn("NUMERO");
    row.addColumn("ESTADO");
    row.put("OBSERV", observations);
    setKey("ENVIO,ANYO,SERIE,NUMERO");
    // Same master as SiiPaymentsForm: the owner's paymentsDetail.
    setMaster(owner.paymentsDetail);
  }

  private void initGrid() {
    String k = "ENVIO,ANYO,SERIE,NUMERO";
    CobrosTable t = createGrid(9);
    t.addNumberColumn("ANYO", "Año", 4, k);
    t.addTextColumn("SERIE", "S", 2, k);
    t.addNumberColumn("NUMERO", "Nº", 6, k);
    t.addWideTextColumn("ESTADO", "Estado", 30);
  }

  final JComponent buildPanel() {
    var s = new SplitPane(true, getGrid(), observations);
    s.setResizeWeight(1.0);
    return s;
  }

  @Override
  public void performAction() {
    var f = new DataRow("ANYO", "SERIE", "NUMERO");
    // Copies only ANYO,SERIE,NUMERO from the current result row.
    f.copyFrom(getRecord());
    // The invoice table is this table's name without its three-letter prefix.
    String tablename = getTableName().substring(3);
    getApp().openRecord(tablename, f);
  }
}
