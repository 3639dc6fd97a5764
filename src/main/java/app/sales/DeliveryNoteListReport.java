/*
 * Report job for the purchase delivery note listing. It holds the shared settings and a supplier
 * type filter, creates its filter dialog, and returns PurchaseDetailReport for printed output and
 * DeliveryNoteRows for streamed rows; DeliveryNoteRows gets its records from runQuery.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import lib.io.OutputChannel;

public class DeliveryNoteListReport
  extends ReportJob
{
  ManagementParams context;
  TypeFilter filter;



  /** Crea un objeto para imprimir listados de albaranes de compra. */

  public DeliveryNoteListReport (AppContext2 owner, ManagementParams context)
  {
    super (owner, "Compras - Listado de albaranes");
    this.context = context;

    // The filter is set up before the dialog is created, because the dialog places it in a tab.
    filter = new TypeFilter (getOwner());
    filter.setTypeCount (4);
    filter.setTable ("TIPOSPRO");
    new DeliveryNoteFilterDialog (this);
  }



  @Override
  public ReportSection2 createPrintable (Rectangle rect,
                                         Connection con, DataRow arguments)
  {
    return new PurchaseDetailReport (this, rect, con, arguments);
  }



  @Override
  public RowReader createStreamWriter (OutputChannel output,
                                       Connection con, DataRow arguments)
    throws IOException
  {
    return new DeliveryNoteRows (this, output, con, arguments);
  }



  /**
   * Binds the nine procedure parameters by position, so this order must match INF_COMALBARANES:
   * the index starts at 1 with FECHAINI and ends at 9 with the filter selection. The query is run
   * before it is returned, so callers can read records at once.
   */
  SQLQuery runQuery (Connection con, DataRow data)
  { SQLQuery ret;
    int i;

    ret = new SQLQuery (con, "CALL INF_COMALBARANES (?,?,?,?,?,?,?,?,?)");
    i = 1;
    ret.set (i++, data.getValue ("FECHAINI"));
    ret.set (i++, data.getValue ("FECHAFIN"));
    ret.set (i++, data.getValue ("PROVEEDOR"));
    ret.set (i++, data.getValue ("PROYECTO"));
    ret.set (i++, data.getValue ("PENDIENTES"));

    ret.set (i++, data.getBoolean ("DESGLOSAR"));
    ret.set (i++, data.getBoolean ("DETALLAR"));

    ret.set (i++, filter.getMode());
    ret.set (i++, filter.getSelection());

    ret.run();

    return ret;
  }
}
