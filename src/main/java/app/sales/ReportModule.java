package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import lib.io.OutputChannel;
import lib.util.XArray;

/**
 * Resumen de pedidos de venta (INF_VENPEDIDOS_RESUMEN): lo pedido, servido, anulado y pendiente de
 * cada artículo o cliente, según se elija en OrderServiceDialog; impreso por OrderSummaryPage o
 * exportado por OrderReportRows.
 */
public class ReportModule extends ReportJob
{
  final ManagementParams params;
  private boolean clientMode;

  public ReportModule(AppContext2 context, ManagementParams params)
  {
    super(context, "Ventas - Resumen de pedidos");
    this.params= params;
    new OrderServiceDialog(this);
  }

  /** Si el resumen es por cliente (si no, por artículo). */
  void setClientMode(boolean value)
  {
    clientMode= value;
  }

  @Override
  public ReportSection2 createDefaultPage(Rectangle layout, Connection con, DataRow params)
  {
    return new DefaultPage(layout, getOwnerName(), getTitle() + (clientMode ? " por cliente" : " por artículo"));
  }

  @Override
  public ReportSection2 createPrintable(Rectangle area, Connection con, DataRow row)
  {
    return new OrderSummaryPage(this, area, con, row);
  }

  @Override
  public RowReader createStreamWriter(OutputChannel out, Connection con, DataRow row) throws IOException
  {
    return new OrderReportRows(this, out, con, row);
  }

  /** Los criterios del diálogo, en el orden del procedimiento (el nombre de la familia no va). */
  SQLQuery buildQuery(Connection con, DataRow row)
  {
    XArray args= new XArray();
    for (String name : new String[] { "PEDIDOINI", "PEDIDOFIN", "SERVICIOINI", "SERVICIOFIN", "SERIE",
        "CLIENTE", "FAMILIA", "ARTICULO", "TIPO", "ARTSERIES" })
      args.add(row.getValue(name));
    SQLQuery query= new SQLQuery(con, "CALL INF_VENPEDIDOS_RESUMEN (?,?,?,?,?,?,?,?,?,?)");
    for (int i= 0; i < args.size(); i++) query.set(i + 1, args.get(i));
    query.run();
    return query;
  }
}
