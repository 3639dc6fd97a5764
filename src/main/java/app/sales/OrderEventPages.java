/*
 * Paginates an order event listing. Each page starts with lines describing the active filters,
 * followed by event rows grouped under full-format date headings. Columns are built once in the
 * constructor, and the warehouse column appears only for purchase reports. The query comes from
 * the owner once and advances across getPage calls, so pages must be requested in order.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.text.DateFormat;
import java.util.ArrayList;

import lib.util.ObjectUtil;
import lib.util.XDate;

public class OrderEventPages extends ReportSection2
{
   private SQLQuery query;
   private TableBuilder layout;
   private ArrayList columns;
   /**
    * addTextRows loops until this list is empty, so the filter lines print on the first page and
    * later pages find the list already drained.
    */
   private FilterList textLines = new FilterList();
   private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
   final OrderEventReport owner;
   
   OrderEventPages(OrderEventReport owner, Rectangle area, Connection conn, DataRow fields)
   {
      super(area);
      this.owner = owner;
      buildColumns(fields);
      fillTextLines(fields);
      query = owner.buildQuery(conn);
   }
   
   private void buildColumns(DataRow fields)
   {
      layout = new TableBuilder(getArea(), FontStyle.NORMAL);

      // TEXTO and FECHA each form a one-column group of their own, so a filter line or a date
      // heading is laid out apart from the data columns.
      layout.addColumn("TEXTO", FontStyle.BOLD);
      layout.endGroup();

      layout.addColumn("FECHA", FontStyle.BOLD);
      layout.endGroup();
      
      layout.addColumn("HORA", "Hora", new TimeFormatter());
      layout.addGap();

      layout.addColumn("SUJETO", owner.subjectStyle, -40);
      layout.addGap();

      layout.addColumn("PEDIDO", "Pedido", new TextFormat("1234.WW.123456"));
      layout.addGap(4);
      layout.addColumn("REFERENCIA", "Referencia", -30);

      layout.addGap();
      layout.addColumn("ARTICULO", FontStyle.BOLD, "Artículo", new TextFormat(15));
      layout.addGap();
      layout.addColumn("NOMBRE", "Descripción", -45);

      if (owner.purchase)
      {
         layout.addGap();
         layout.addColumn("ALMACEN", "Alm.", new IntColumnFormat(3));
      }

      layout.addGap();
      layout.addColumn("UNIDADES", "Unidades", ArticleCodeField.quantityFormat(6, owner.owner));
      // Captured before endGroup, these are the data columns filled for each event row; TEXTO and
      // FECHA are not among them.
      columns = layout.getColumns();
      layout.endGroup();
   }
   
   private void fillTextLines(DataRow fields)
   {
      textLines.addRange("Fecha", fields.getValue("FECHAINI"), fields.getValue("FECHAFIN"));
      textLines.addCode("Artículo", fields.getValue("ARTICULO"), fields.getValue("A.NOMBRE"));
      final String subjectLabel = owner.purchase ? "Proveedor" : "Cliente";
      textLines.addCode(subjectLabel, fields.getValue("SUJETO"), fields.getValue("S.NOMBRE"));
      // The warehouse filter line is added only for purchases, matching the warehouse column built
      // for purchases only.
      if (owner.purchase)
         textLines.addCode("Almacen", fields.getValue("ALMACEN"), fields.getValue("AL.NOMBRE"));
      textLines.addFilter(owner.articleLabel, "artículo");
      textLines.close();
   }
   
   private void addTextRows(TableBuilder table)
   {
      while (!textLines.isEmpty())
      {
         table.setValue("TEXTO", (Object) textLines.nextLine());
         table.newLine();
      }
      
      // Adds the data column headings after the filter lines, so on every page the headings sit
      // below any remaining filter text.
      table.addColumns(columns);
   }

   @Override
   public ReportPage getPage(int pageNumber)
   {
      XDate lastDate = null;
      ReportPage page = newPage();
      TableBuilder table = new TableBuilder(layout);
      addTextRows(table);
      page.add(table);
      // The number of free lines once the headings are placed; if it is unchanged after the loop,
      // no row was added and null ends the report.
      int minRows = table.remainingLines();

      while (query.hasNext() && table.remainingLines() > 0)
      {
         // lastDate starts as null on each page, so every page opens with the heading of its first
         // date, even when that date carries on from the previous page.
         if (!ObjectUtil.equal(lastDate, query.get("FECHA")))
         {
            // A heading takes two lines and needs at least one event row under it, so with fewer
            // than three free lines it moves to the next page.
            if (table.remainingLines() < 3)
               break;

            lastDate = query.getDate("FECHA");
            table.newLine();
            table.setValue("FECHA", (Object) dateFormat.format(lastDate));
            table.newLine();
         }

         ReportJob.fillQueryParams(query, columns, table);
         query.next();
      }

      return (minRows == table.remainingLines()) ? null : page;
   }
}
