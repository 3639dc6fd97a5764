/*
 * Duplicates the customer current in parent.linesTable under a new, required code by calling
 * CLIENTE_DUPLICAR. Afterwards it moves the table to the new customer.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import lombok.SneakyThrows;

class DuplicateClientDialog extends DataDialog {
  private LookupField newCode;

  final OrderLinesForm parent;

  DuplicateClientDialog(OrderLinesForm parent) {
    super(parent.getContext(), "Duplicar cliente");
    this.parent = parent;
    newCode = new LookupField(parent.accounting.getLevelLimit());

    FormPanel panel = new FormPanel();
    panel.setBorder(new PanelBorder());
    panel.addRow("Código del cliente duplicado:", newCode);
    getContentPane().add(panel);
    setRequired(newCode, "Código");
  }

  @Override
  public void calculate() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException {
    super.calculate();
    DataRow row = new DataRow("CODIGO");
    row.set("CODIGO", newCode.getObject());
    parent.linesTable.locate(row);
  }

  @Override
  @SneakyThrows
  public void onCalculate() {
    // The first argument is the source customer from the current row, and the second is the new
    // code typed in the dialog.
    try (PreparedStatement stmt = getConnection().prepareStatement("CALL CLIENTE_DUPLICAR (?,?)")) {
      stmt.setObject(1, parent.linesTable.getRow().getValue("CODIGO"));
      stmt.setObject(2, newCode.getObject());
      stmt.executeUpdate();
    }
  }
}
