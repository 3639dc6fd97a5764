/*
 * A two-mode dialog for finishing manufacturing orders. In edit mode the user fills in series,
 * date range, warehouse and finish date. Accepting disables those fields and loads the table with
 * matching rows in situation 1. Accepting again asks for confirmation, then calls the job's
 * procedure with the finish date and the key triples of the selected orders, and reloads the list.
 * Cancelling while selecting returns to edit mode instead of closing.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.JComponent;

import lib.util.XArray;
import lib.util.XDate;
import lombok.SneakyThrows;

class ManufacturingFinishPanel extends BaseDialog {
  private TextField seriesCode = new TextField(2);
  private TextField seriesName = new TextField(30);
  private TextField dateFrom = new DateField();
  private TextField dateTo = new DateField();
  private TextField warehouseCode = new LookupField(3);
  private TextField warehouseName = new TextField(40);
  private TextField finishDate = new DateField();
  private CobrosTable table;
  final ManufacturingFinishJob job;

  ManufacturingFinishPanel(ManufacturingFinishJob job) {
    super(job);
    this.job = job;
    setResizable(true);
    bindFields();
    buildTable();
    buildLayout();
    setEditMode(true);
  }

  private void bindFields() {
    DataRow r = getParams();
    r.bind("SERIE", seriesCode);
    r.bind("FECHAINI", dateFrom);
    r.bind("FECHAFIN", dateTo);
    r.bind("ALMENT", warehouseCode);
    r.bind("FINALIZ", finishDate);
    addLookup(seriesCode, seriesName, "FABSERIES", "Serie");
    addLookup(warehouseCode, warehouseName, "ALMACENES", "Almacén acabados");
    setDefault(finishDate, XDate.CURRENT);
  }

  private void buildTable() {
    table = new CobrosTable(9, getConnection(), "FABRICACION", "ANYO,SERIE,NUMERO",
        1, true);
    String keys = "SITUACION,ANYO,SERIE,NUMERO";
    table.addColumn("ANYO", "Año", 4, keys);
    table.addColumn("SERIE", "S", 2, keys);
    table.addColumn("NUMERO", " Número ", 6, keys);
    table.addColumn("FECHA", "Fecha");
    table.addColumn("ALMENT", "", 3);
    // The warehouse name column comes from ALMACENES under the alias E, joined on ALMENT = CODIGO.
    table.addJoin("ALMENT", "CODIGO", "ALMACENES E");
    table.addColumn("E.NOMBRE", "Almacén de acabados", 30);
    table.build();
  }

  private void buildLayout() {
    FormPanel filterPanel = new FormPanel();
    filterPanel.setBorder(new PanelBorder());
    filterPanel.addRow("Serie:", seriesCode, seriesName);
    filterPanel.addRow("Fecha inicio:", dateFrom, "  Fin:");
    filterPanel.addRow(dateTo);
    filterPanel.addRow("Almacén de acabados:", warehouseCode, warehouseName);
    filterPanel.addRow("Fecha finalización:", finishDate, Icons.CALENDAR);
    registerFields(new JComponent[]{finishDate});
    getContentPane().add(filterPanel, java.awt.BorderLayout.NORTH);
    getContentPane().add(table, java.awt.BorderLayout.CENTER);
  }

  @Override
  public boolean canClose() {
    // The enabled state of the series field doubles as the mode flag. Cancelling in selection
    // mode does not close the dialog: it returns to edit mode.
    if (seriesCode.isEnabled()) {
      return true;
    }
    else {
      setEditMode(true);
      return false;
    }
  }

  @Override
  public void accept() throws EOFException, FileNotFoundException,
      InterruptedIOException, SocketException, SQLException {
    // The same flag is used here: the first accept runs the search and the second finishes the
    // selection.
    if (seriesCode.isEnabled()) {
      setEditMode(false);
    }
    else {
      finish();
    }
  }

  private void setEditMode(boolean enabled) {
    TextField[] fields = {seriesCode, dateFrom, dateTo, warehouseCode, finishDate};
    for (TextField f : fields) {
      f.setEnabled(enabled);
    }
    // The fields and the table are never enabled together. Clearing the table on return to edit
    // mode means no earlier selection can be finished.
    table.setEnabled(!enabled);
    if (enabled) {
      table.clear();
      UiUtil.requestFocus(seriesCode);
    }
    else {
      applyFilter();
    }
  }

  private void applyFilter() {
    // The situation filter is always applied. The text condition below adds only the fields that
    // hold a value.
    DataRow filter = new DataRow("SITUACION");
    filter.set("SITUACION", "1");
    final String condition = " AND ";
    StringBuilder where = new StringBuilder();
    Object value;
    if ((value = seriesCode.getObject()) != null) {
      where.append(condition + "SERIE='" + String.valueOf(value).replace("'", "''") + "'");
    }
    if ((value = dateFrom.getObject()) != null) {
      where.append(condition + "FECHA>='" + value + "'");
    }
    if ((value = dateTo.getObject()) != null) {
      where.append(condition + "FECHA<='" + value + "'");
    }
    if ((value = warehouseCode.getObject()) != null) {
      where.append(condition + "ALMENT=" + value);
    }
    // The leading " AND " is stripped. For example, " AND SERIE='A' AND ALMENT=3" becomes
    // "SERIE='A' AND ALMENT=3". When no field is set the result is null.
    table.setFilter(where.length() == 0 ? null : where.substring(condition.length()));
    table.setFilter(filter);
    table.reload();
  }

  private void finish() throws EOFException, FileNotFoundException,
      InterruptedIOException, SocketException, SQLException {
    if (!table.hasSelection()) {
      // An empty selection is reported as an SQLException, one of the exceptions accept declares.
      throw new SQLException("No ha seleccionado ninguna fabricación.");
    }
    if (Dialogs.confirm(this, job.getTitle(),
        "¿Desea finalizar las fabricaciones seleccionadas?",
        "Sí", "No", Dialogs.QUESTION)) {
      runTask(this::executeFinish);
      // The table is reloaded with the same criteria after the task.
      applyFilter();
    }
  }

  /**
   * SneakyThrows lets database exceptions leave this method without a throws clause, so it can be
   * passed to runTask as a method reference.
   */
  @SneakyThrows
  private void executeFinish() {
    ArrayList<DataRow> selection = table.getSelectedRows();
    // Each element is a three-item XArray of ANYO, SERIE and NUMERO for one selected row.
    XArray array = new XArray(selection.size());
    for (DataRow r : selection) {
      XArray id = new XArray(3);
      id.add(r.getValue("ANYO"));
      id.add(r.getValue("SERIE"));
      id.add(r.getValue("NUMERO"));
      array.add(id);
    }
    try (PreparedStatement statement = getConnection().prepareStatement(
        "CALL " + job.procedureName() + " (?,?)")) {
      statement.setObject(1, finishDate.getObject());
      statement.setObject(2, array);
      statement.executeUpdate();
    }
  }

}
