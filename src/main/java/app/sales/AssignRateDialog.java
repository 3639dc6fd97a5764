/*
 * Dialog that assigns a customer's rate to their pending orders by calling the stored procedure
 * VENPEDIDOS_TARIFACLI. It passes three values: the CODIGO of the row current in the parent's
 * linesTable, the parent's formCode(), and the state of a checkbox that starts checked. The
 * constructor builds and defaults the checkbox before initComponents lays it out.
 */
package app.sales;

import java.sql.PreparedStatement;

import lombok.SneakyThrows;

class AssignRateDialog extends DataDialog {
  private CheckBox updatePendingCheck;
  final OrderLinesForm parent;

  AssignRateDialog(OrderLinesForm parent) {
    super(parent.getContext(), "Asignar tarifa a los pedidos pendientes");
    this.parent = parent;
    updatePendingCheck = new CheckBox("Actualizar albaranes no facturados");

    // The checkbox starts true, so the procedure receives true unless the user clears it.
    setFieldValue(updatePendingCheck, true);
    initComponents();
  }

  private void initComponents() {
    FormPanel panel = new FormPanel();
    panel.setBorder(new PanelBorder());
    panel.addRow(updatePendingCheck);
    panel.addGap(4);
    panel.addRow("Pulse");
    panel.append(Icons.CALCULATE);
    panel.append("para asignar la tarifa del cliente a sus pedidos pendientes");
    getContentPane().add(panel);
  }

  @Override
  @SneakyThrows
  public void onCalculate() {
    try (PreparedStatement stmt = getConnection().prepareStatement("CALL VENPEDIDOS_TARIFACLI (?,?,?)")) {
      // The counter i runs 1 to 3 in the order of the CALL placeholders, so moving any of these
      // lines changes which argument receives which value.
      int i = 1;
      stmt.setObject(i++, parent.linesTable.getRow().getValue("CODIGO"));
      stmt.setObject(i++, parent.formCode());
      stmt.setObject(i++, updatePendingCheck.getObject());
      stmt.executeUpdate();
    }
  }
}
