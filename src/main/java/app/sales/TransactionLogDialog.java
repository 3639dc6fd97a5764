/*
 * Filter window for the transaction log report. It binds a date range, user and table filters and
 * three operation-type check boxes, all checked by default, into the parameters that
 * TransactionLogReport.buildQuery passes to the stored procedure. An editable grid of column and
 * value pairs is turned by buildFilterMap into the map sent as the last procedure argument.
 * checkSelection rejects a selection with no type checked before the inherited checks run. refresh
 * clears the grid after the inherited refresh.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.SQLException;

import lib.util.XMap;

class TransactionLogDialog extends ReportFrame {

  private TextField dateFrom = new DateField();
  private TextField dateTo = new DateField();

  private TextField userFilter = new TextField(40, true);
  private TextField tableFilter = new TextField(40, true);

  private CheckBox insertCheck = new CheckBox("Insert");
  private CheckBox updateCheck = new CheckBox("Update");
  private CheckBox deleteCheck = new CheckBox("Delete");
  /**
   * Editable grid of column names and values that buildFilterMap reads row by row.
   */
  private DataTable2 changesGrid = new DataTable2(getContext());

  final TransactionLogReport report;

  //**********************************************************************

  TransactionLogDialog(TransactionLogReport owner) {
    super(owner);
    this.report = owner;

    // The window can be resized so the filter grid can grow.
    setResizable(true);
    initFields();

    buildPanel();
  }

  //**********************************************************************

  private void initFields() {
    DataRow params = getParams();
    params.bind("FECHAINI", dateFrom);
    params.bind("FECHAFIN", dateTo);
    params.bind("USUARIO", userFilter);
    params.bind("TABLA", tableFilter);
    params.bind("INSERT", insertCheck);
    params.bind("UPDATE", updateCheck);
    params.bind("DELETE", deleteCheck);

    changesGrid.addColumn("COLUMNA", "Columna", 20);
    changesGrid.addColumn("VALOR", "Valor", 30);
    // The grid columns are declared first and then closed with finishColumns.
    changesGrid.finishColumns();

    // All three operation types start selected.
    setDefault(insertCheck, true);
    setDefault(updateCheck, true);
    setDefault(deleteCheck, true);
  }

  private void buildPanel() {
    FormPanel formPanel = new FormPanel();
    formPanel.setBorder(new PanelBorder());

    formPanel.addRow("Fecha inicio:", dateFrom);
    formPanel.addRow("  Fin:", dateTo);
    formPanel.addRow("Usuario:", userFilter);
    formPanel.addRow("Tabla:", tableFilter);
    formPanel.addRow("Tipo:", insertCheck);
    formPanel.addRow(updateCheck);
    formPanel.addRow(deleteCheck);

    getContentPane().add(formPanel, BorderLayout.NORTH);
    getContentPane().add(changesGrid, BorderLayout.CENTER);
  }

  //**********************************************************************

  @Override
  public void refresh()
   throws ValidationException, EOFException, FileNotFoundException,
          InterruptedIOException, SocketException {
    super.refresh();
    // Runs after the inherited refresh so the grid is emptied as well.
    changesGrid.clear();
  }

  @Override
  public void checkSelection()
   throws EOFException, FileNotFoundException, InterruptedIOException,
          SocketException, SQLException {
    // At least one operation type must be checked; otherwise an SQLException with the message
    // below is thrown and the inherited checks are skipped.
    if (!insertCheck.isSelected() &&
        !updateCheck.isSelected() &&
         !deleteCheck.isSelected()) {
      throw new SQLException("Es necesario seleccionar al menos " +
                              "un tipo.");
    }
    super.checkSelection();
  }

  //**********************************************************************

  final XMap buildFilterMap() {
    // Each grid row becomes one map entry with column and value upper-cased; e.g. "precio" and
    // "abc" become PRECIO and ABC, while nulls are passed through unchanged.
    int rows = changesGrid.getRowCount();
    XMap filters = new XMap();

    for (int i = 0; i < rows; i++) {
      DataRow changeParams = changesGrid.getRow(i);

      String column = changeParams.getString("COLUMNA");
      String value = changeParams.getString("VALOR");

      if (column != null) column = column.toUpperCase();
      if (value != null) value = value.toUpperCase();

      filters.put(column, value);
    }

    return filters;
  }

}
