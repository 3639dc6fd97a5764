/*
 * Lists per-invoice SII response states for the submission selected in the owner's sendsPanel; the
 * table name and title come from the caller. Rows are keyed by send plus invoice key, with insert
 * and delete off and auto refresh on. showMenu opens the invoice form for the current row.
 */
package app.sales;

import javax.swing.JComponent;

class SiiResponseForm extends FormBase {
  private TextArea observations = new TextArea(2, 2);
  final SiiDialog owner;

  SiiResponseForm(SiiDialog owner, String tableName, String title) {
    super(owner, tableName, title);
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
    row.addColumn("ANYO");
    row.addColumn("SERIE");
    row.addColumn("NUMERO");
    row.addColumn("ESTADO");
    row.bind("OBSERV", observations);
    // ENVIO leads the key, so one invoice can appear once per submission.
    setKeyColumns("ENVIO,ANYO,SERIE,NUMERO");
    // Same master as SiiPaymentsForm: the owner's sendsPanel.
    setMaster(owner.sendsPanel);
  }

  private void initGrid() {
    String k = "ENVIO,ANYO,SERIE,NUMERO";
    CobrosTable t = createTable(9);
    t.addColumn("ANYO", "Año", 4, k);
    t.addColumn("SERIE", "S", 2, k);
    t.addColumn("NUMERO", "Nº", 6, k);
    t.addColumn("ESTADO", "Estado", 30);
  }

  final JComponent buildPanel() {
    var s = new SplitPane(true, getTable(), observations);
    s.setResizeWeight(1.0);
    return s;
  }

  @Override
  public void showMenu() {
    // f declares only ANYO, SERIE and NUMERO, the invoice key handed to the opened form.
    var f = new DataRow("ANYO", "SERIE", "NUMERO");
    f.copyFrom(getRow());
    // The invoice table is this table's name without its three-letter prefix.
    String tablename = getTableName().substring(3);
    getContext().openForm(tablename, f);
  }
}
