/*
 * Defines the order listing report for either purchases or sales, chosen by the title. "Compras"
 * and "Ventas" each set the order table, series table, partner field, partner table and labels,
 * and any other title throws AssertionError. The job creates a seven-type partner classification
 * filter and the dialog. It supplies a printable section, a default page header titled by status
 * and a row writer. runQuery builds the INF_PEDIDOS call, whose argument count depends on the
 * order table.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import lib.io.OutputChannel;

public class OrderListingReport extends ReportJob
{
   ManagementParams owner;
   TypeFilter typeFilter;
   
   /**
    * These are set only in the constructor; the dialog and runQuery compare ordersTable with
    * VENPEDIDOS to tell sales from purchases.
    */
   final String ordersTable;
   final String serviceTable;
   final String partnerField;
   final String partnerTable;
   final String partnerLabel;
   final String partnerPlural;

   public OrderListingReport(AppContext2 owner, ManagementParams params, String title)
   {
      super(owner, title + " - Listado de pedidos");
      this.owner = params;
      // Local because the type table is needed only to configure the filter below.
      String typeTable;
      
      if (title.equals("Compras"))
      {
         ordersTable = "COMPEDIDOS";
         serviceTable = "COMPEDSER";
         typeTable = "TIPOSPRO";
         partnerField = "PROVEEDOR";
         partnerTable = "PROVEEDORES";
         partnerLabel = "Proveedor";
         partnerPlural = "proveedores";
      }
      else if (title.equals("Ventas"))
      {
         ordersTable = "VENPEDIDOS";
         serviceTable = "VENPEDSER";
         typeTable = "TIPOSCLI";
         partnerField = "CLIENTE";
         partnerTable = "CLIENTES";
         partnerLabel = "Cliente";
         partnerPlural = "clientes";
      }
      else
         throw new AssertionError();
      
      typeFilter = new TypeFilter(getOwner());
      typeFilter.setTypeCount(7);
      typeFilter.setTable(typeTable);
      new OrderListingDialog(this);
   }

   @Override
   public ReportSection2 createPrintable(Rectangle area, Connection conn, DataRow fields)
   {
      return new OrderListLayout(this, area, conn, fields);
   }
   
   @Override
   public ReportSection2 createDefaultPage(Rectangle area, Connection conn, DataRow fields)
   {
      String title = getTitle();
      // For example, with the title "Ventas", TRUE gives "Ventas - Listado de pedidos pendientes",
      // FALSE ends in "servidos", and null leaves the title unchanged.
      Boolean pending = (Boolean) fields.getValue("PENDIENTES");
      if (pending != null)
         title += (pending ? " pendientes" : " servidos");
      return new DefaultPage(area, getOwnerName(), title);
   }
   
   @Override
   public RowReader createStreamWriter(OutputChannel stream, Connection conn, DataRow fields) throws IOException
   {
      return new OrderListRows(this, stream, conn, fields);
   }

   SQLQuery runQuery(Connection conn, DataRow fields)
   {
      StringBuilder query = new StringBuilder();
      // Purchases use 17 placeholders, and sales add an 18th for the representative.
      query.append("CALL INF_PEDIDOS (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?");
      if (ordersTable.equals("VENPEDIDOS"))
         query.append(",?");
      query.append(")");
      SQLQuery stmt = new SQLQuery(conn, query.toString());
      int param = 1;

      // Values are set in placeholder order, and the sales-only representative after the partner
      // moves each later value one position along.
      stmt.set(param++, ordersTable);
      stmt.set(param++, fields.getValue("FECHAINI"));
      stmt.set(param++, fields.getValue("FECHAFIN"));
      stmt.set(param++, fields.getValue("SERIE"));
      stmt.set(param++, fields.getValue(partnerField));
      if (ordersTable.equals("VENPEDIDOS"))
         stmt.set(param++, fields.getValue("REPRESENTANTE"));
      stmt.set(param++, fields.getValue("PROYECTO"));
      stmt.set(param++, fields.getValue("PENDIENTES"));
      stmt.set(param++, fields.getValue("FSERVICIOINI"));
      stmt.set(param++, fields.getValue("FSERVICIOFIN"));
      stmt.set(param++, fields.getValue("ORDENFSERV"));
      stmt.set(param++, fields.getValue("DESGLPDT"));
      stmt.set(param++, fields.getValue("DESGLSER"));
      stmt.set(param++, fields.getValue("INVISIBLE"));
      stmt.set(param++, fields.getValue("DETALLAR"));
      stmt.set(param++, fields.getValue("OBSINT"));
      // The filter's selected and unselected types always fill the last two placeholders.
      stmt.set(param++, typeFilter.getSelected());
      stmt.set(param++, typeFilter.getUnselected());
      stmt.run();
      return stmt;
   }
}
