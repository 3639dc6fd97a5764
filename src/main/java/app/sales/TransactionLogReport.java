/*
 * Transaction log report over the stored procedure INF_WALQUERY. The constructor opens the filter
 * dialog. createPrintable returns TransactionLogRecords, which fetches its rows through
 * buildQuery, and buildQuery fills the procedure arguments from the dialog's parameters and filter
 * grid.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;

/**
 * @note Este informe utiliza el procedimiento almacenado
 *  INF_WALQUERY.
 */
public class TransactionLogReport extends ReportJob {

  public TransactionLogReport(AppContext2 context) {
    super(context, "Registro de transacción");

    new TransactionLogDialog(this);
  }

  //*********************************************************************

  @Override
  public ReportSection2 createPrintable(Rectangle      area,
                                        Connection     c,
                                        DataRow params) {
    return new TransactionLogRecords(this, area, c, params);
  }

  //*********************************************************************

  SQLQuery buildQuery(Connection c, DataRow p) {
    SQLQuery query = new SQLQuery(c,
                                      "CALL INF_WALQUERY (?,?,?,?,?,?,?,?)");
    // The eight placeholders are filled in order: dates, user, table, the three type flags, and
    // then the filter map.
    int i = 1;

    query.set(i++, p.getValue("FECHAINI"));
    query.set(i++, p.getValue("FECHAFIN"));
    query.set(i++, p.getValue("USUARIO"));
    query.set(i++, p.getValue("TABLA"));

    query.set(i++, p.getValue("INSERT"));
    query.set(i++, p.getValue("UPDATE"));
    query.set(i++, p.getValue("DELETE"));

    // The cast relies on the report's frame being the TransactionLogDialog created in the
    // constructor.
    query.set(i++, ((TransactionLogDialog)getFrame()).buildFilterMap());
    query.run();
    return query;
  }

}
