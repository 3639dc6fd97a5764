package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import lib.io.OutputChannel;

import lib.util.XArray;

/**
 * Stock of the articles by supplier (INF_PRO_INVENTARIO), with the units pending to receive from
 * the purchase orders; printable (ArticleTotalsPage) or streamed (PendingReceiptRows).
 */
public class PendingReceiptReport extends ReportJob
{
   final ManagementParams context;
   final TypeFilter helper;

   public PendingReceiptReport(AppContext2 owner, ManagementParams params)
   {
      super(owner, "Inventario por proveedor");
      this.context = params;
      helper = new TypeFilter(owner);
      helper.setTypeCount(5);
      helper.setTable("TIPOSART");
      new PendingReceiptParams(this);
   }

   @Override
   public ReportSection2 createPrintable(Rectangle area, Connection conn, DataRow fields)
   {
      return new ArticleTotalsPage(this, area, conn, fields);
   }

   @Override
   public RowReader createStreamWriter(OutputChannel stream, Connection conn, DataRow fields) throws IOException
   {
      return new PendingReceiptRows(this, stream, conn, fields);
   }

   // Called by ArticleTotalsPage, PendingReceiptRows
   SQLQuery queryPendingReceipt(Connection conn, DataRow fields)
   {
      // The first call builds the stock table from the filters; the second one lists it.
      XArray args = new XArray();
      args.add(fields.getValue("PROVEEDOR"));
      args.add(fields.getValue("ARTINI"));
      args.add(fields.getValue("ARTFIN"));
      args.add(fields.getValue("FAMILIA"));
      args.add(fields.getBoolean("PDTRECUNI"));
      args.add(helper.getMode());
      args.add(helper.getSelection());
      SQLQuery query = new SQLQuery(conn, "CALL INF_PRO_INVENTARIO (?)");
      query.set(1, args);
      query.execute();
      args = new XArray();
      args.add(fields.getBoolean("ARTSERIES"));
      query.set(1, args);
      query.run();
      return query;
   }
}
