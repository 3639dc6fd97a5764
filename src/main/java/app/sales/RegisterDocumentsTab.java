package app.sales;

import javax.swing.JComponent;

/**
 * Read-only list of the documents taken at one register day (CAJASCOB collections, CAJASALB
 * delivery notes), keyed like the register day plus the time, under the RegistersQueryWindow.
 */
class RegisterDocumentsTab extends FormBase {

  RegisterDocumentsTab(RegistersQueryWindow owner, String table, String title, String document, String caption) {
    super(owner, table, title);
    DataRow fields = getRow();
    for (String column : new String[] { "ALMACEN", "NUMERO", "FECHA", "HORA", document }) fields.addColumn(column);
    setKeyColumns("ALMACEN,NUMERO,FECHA,HORA");
    setMaster(owner.registersTab);
    setInsertEnabled(false);
    setDeleteEnabled(false);
    setEditable(false);
    CobrosTable grid = getTable();
    grid.addColumn("HORA", "Hora", 8);
    grid.addColumn(document, caption, 8);
  }

  final JComponent buildPanel() {
    return getTable();
  }
}
