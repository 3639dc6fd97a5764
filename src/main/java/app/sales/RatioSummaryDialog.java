/*
 * Collects the date range and the list of ratio codes for the ratio summary report. The
 * constructor creates two date fields and an editable table of ratio code and name, wires their
 * bindings and validators, then lays them out. Both dates are bound into the parameter row, with
 * defaults and an allowed range taken from the report's accounting parameters. collectRatioCodes
 * later reads the chosen codes back out of the table.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XDate;

/** Diálogo de selección de parámetros para el resumen de ratios. */
class RatioSummaryDialog extends ReportFrame {

  private DateField fromDate, toDate;
  private DataTable2 ratioTable;

  /**
   * Owning report; its config supplies both the default dates and the allowed date range.
   */
  final RatioSummaryReport report;

  RatioSummaryDialog(RatioSummaryReport report) {
    super(report);
    this.report = report;
    fromDate = new DateField();
    toDate = new DateField();
    ratioTable = new DataTable2(getContext());
    setResizable(true);
    setupBindings();
    layoutComponents();
  }

  private void setupBindings() {
    ratioTable.addNumberColumn("CODIGO", " Ratio ", 3);
    ratioTable.addTextColumn("NOMBRE", "Nombre", 40);
    // Runs for each new row; the validators below read the code and name fields of that same row.
    ratioTable.setRowInitializer(row -> {
      TextField code = (TextField)row.getField("CODIGO");
      TextField name = (TextField)row.getField("NOMBRE");
      // When val is true and both code and name are still empty, proposes the code after the one
      // at row getRowCount() - 1: if that row holds 7, the code becomes 8. Nothing is proposed
      // when the table has no rows or that code is null.
      code.setValidator(val -> {
        if (val && code.getObject() == null && name.getObject() == null) {
          int pos = ratioTable.getRowCount() - 1;
          if (pos >= 0) {
            Integer prevCode = (Integer)ratioTable.getValueAt(pos, "CODIGO");
            if (prevCode != null)
              code.setObject(prevCode + 1);
          }
        }
        return true;
      });
      // Links this row's CODIGO field to the RATIOS lookup, titled Ratio.
      ratioTable.addLookup("CODIGO", row, "RATIOS", "Ratio", false);
      // When val is true and no name has been filled in, the code is cleared; returning true lets
      // validation pass either way.
      code.setValidator(val -> {
        if (val && name.getObject() == null)
          code.setObject((Object)null);
        return true;
      });
    });
    // FECHAINI and FECHAFIN are the keys under which the chosen dates reach the report through the
    // parameter row.
    DataRow session = getParams();
    session.bind("FECHAINI", fromDate);
    session.bind("FECHAFIN", toDate);
    // Defaults cover the whole allowed range, from date 0 to date 12 of the accounting parameters.
    setDefault(fromDate, report.config.getDate(0));
    setDefault(toDate, report.config.getDate(12));
    addValidator(this::validateDates);
  }

  private void validateDates() {
    checkDateRange("inicio", fromDate.getDate());
    checkDateRange("fin", toDate.getDate());
  }

  /**
   * Both bounds are inclusive, so a date equal to date 0 or date 12 passes. The SQLException
   * carries the user message and leaves unchecked through rethrow, so this method needs no throws
   * clause.
   */
  private void checkDateRange(String fieldName, XDate value) {
    try {
      if (value.compareTo(report.config.getDate(0)) < 0 ||
          value.compareTo(report.config.getDate(12)) > 0)
        throw new SQLException("La fecha " + fieldName +
          " está comprendida entre '" +
          report.config.getDate(0).getDMY() +
          "' y '" + report.config.getDate(12).getDMY() + "'.");
    }
    catch (SQLException ex) {
      throw rethrow(ex);
    }
  }

  /**
   * Dates sit in a bordered form at the top; the ratio table takes the center space.
   */
  private void layoutComponents() {
    FormPanel form = new FormPanel();
    form.setBorder(new PanelBorder());
    form.addRow("Fecha inicio:", fromDate);
    form.append(" Fecha fin:", toDate);
    getContentPane().add(form, BorderLayout.NORTH);
    getContentPane().add(ratioTable, BorderLayout.CENTER);
  }

  @Override
  public void onOpen() throws ValidationException,
      EOFException, FileNotFoundException,
      InterruptedIOException, SocketException {
    super.onOpen();
    // Reloads the ratio table once the base open handling has finished.
    ratioTable.refresh();
  }

  /**
   * Returns the codes in table row order, including any null ones. An empty table fails with a
   * user message instead of returning an empty array.
   */
  final XArray collectRatioCodes() throws SQLException {
    int paramCount = ratioTable.getRowCount();
    XArray courseCodes = new XArray(paramCount);
    if (paramCount == 0)
      throw new SQLException("Al menos hay que seleccionar un ratio.");
    for (int i = 0; i < paramCount; i++)
      courseCodes.add(ratioTable.getValueAt(i, "CODIGO"));
    return courseCodes;
  }

  /** Relanza la excepción tal cual, sin declararla ni envolverla. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T has no runtime effect, so the original exception object leaves unchanged
    // whether it is checked or not; the RuntimeException return type only lets callers write throw
    // rethrow(ex).
    throw (T) thrown;
  }

}
