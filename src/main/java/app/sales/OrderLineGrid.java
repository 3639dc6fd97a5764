/*
 * A grid over order lines that passes both of its row hooks back to the owning serve window.
 * Selection changes go to handleLineEdit, and each prepared row gets its served quantity from
 * computeServed.
 */
package app.sales;

import java.sql.Connection;

class OrderLineGrid extends CobrosTable {

  final OrderServeWindow owner;

  OrderLineGrid(OrderServeWindow owner, int width, Connection conn, String tableName,
      String lineColumn, int pageScrollChange, boolean disablePageActions) {
    super(width, conn, tableName, lineColumn, pageScrollChange, disablePageActions);
    this.owner = owner;
  }

  @Override
  public boolean onSelectionChange(DataRow line, boolean enabled, boolean silent) {
    return owner.handleLineEdit(line, enabled, silent);
  }

  @Override
  public boolean prepareRow(DataRow line) { // aquí se calcula la cantidad a servir
    owner.computeServed(line);
    // Preparation never rejects a row; only the selection hook can refuse a change.
    return true;
  }
}
