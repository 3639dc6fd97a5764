/*
 * A query task that runs the DEPURAR_VENTAS procedure using the choices made in
 * SalesCleanupOptionsPanel. prepareQuery binds the year/client selector, the client code and nine
 * check-box values, which the panel exposes as package-private fields.
 */
package app.sales;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class SalesCleanupJob extends QueryTask {
  private SalesCleanupOptionsPanel options = new SalesCleanupOptionsPanel(this);

  public SalesCleanupJob(AppContext2 appContext, AccountingParams accountingParams) {
    super(appContext, accountingParams, "Depuración de ventas");
  }

  @Override
  protected PreparedStatement prepareQuery(Connection connection) throws SQLException {
    PreparedStatement statement = connection.prepareStatement("CALL DEPURAR_VENTAS (?,?,?,?,?,?,?,?,?,?,?)");
    // There are eleven placeholders and eleven setObject calls, bound by position. Adding an
    // option means adding both a ? and a setObject at the same position in the order the procedure
    // expects.
    int index = 1;
    statement.setObject(index++, options.clientSelector.getObject());
    statement.setObject(index++, options.clientCode.getObject());
    statement.setObject(index++, options.invoicesCheck.getObject());
    statement.setObject(index++, options.pendingDeliveriesCheck.getObject());
    statement.setObject(index++, options.servedOrdersCheck.getObject());
    statement.setObject(index++, options.pendingOrdersCheck.getObject());
    statement.setObject(index++, options.pendingJobsCheck.getObject());
    statement.setObject(index++, options.noticesCheck.getObject());
    statement.setObject(index++, options.quotesCheck.getObject());
    statement.setObject(index++, options.contractsCheck.getObject());
    statement.setObject(index++, options.posCheck.getObject());
    return statement;
  }

}
