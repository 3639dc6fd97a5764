/*
 * Lays out and paginates the article needs report from the result set of the owner's stored
 * procedure. Rows with a non-null FAMILIA are family headers, and the others are article lines
 * filled from eight data columns. The query is opened once in the constructor and advanced across
 * getPage calls, so pages must be requested in order, and each call continues where the last one
 * stopped.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;

class ArticleNeedsPages extends ReportSection2
{
   private SQLQuery query;
   private TableBuilder layout;
   /**
    * Taken from PAGINA; when true, a new family header ends the page once any article is already
    * on it.
    */
   private boolean pageBreakPerFamily;
   /**
    * The eight article columns of the first group, kept so the page loop can fill them and so they
    * can be added again after the family group.
    */
   private ArrayList columns;
   final ArticleNeedsReport owner;

   ArticleNeedsPages(ArticleNeedsReport owner, Rectangle area, Connection conn, DataRow fields)
   {
      super(area);
      this.owner = owner;
      pageBreakPerFamily = fields.getBoolean("PAGINA");
      buildColumns();
      query = owner.runQuery(conn, fields);
   }
   
   private void buildColumns()
   {
      DecimalFormatter fmtQuantity = ArticleCodeField.quantityFormat(6, owner.owner);

      layout = new TableBuilder(getArea(), FontStyle.NORMAL);
      layout.addColumn("ARTICULO", FontStyle.BOLD, "Artículo", new TextFormat(15));
      layout.addGap();
      layout.addColumn("NOMBRE", "Nombre");
      layout.addGap();
      layout.addColumn("STOCKUNI", "Stock", fmtQuantity);
      layout.addGap();
      layout.addColumn("PDTSERUNI", "Pdt. servir", fmtQuantity);
      layout.addGap();
      layout.addColumn("PDTRECUNI", "Pdt. recibir", fmtQuantity);
      layout.addGap();
      layout.addColumn("COMPREVISION", "Previsión", fmtQuantity);
      layout.addGap();
      layout.addColumn("STOCKMIN", "S. mínimo", fmtQuantity);
      layout.addGap();
      layout.addColumn("NECESARIO", "Necesario", fmtQuantity);
      columns = layout.getColumns();
      layout.endGroup();

      // Starts the family line at the x position of the NOMBRE column, so the header text lines up
      // with article names.
      layout.addGap(layout.getColumnBounds("NOMBRE").x);
      layout.addColumn("FAMILIA", FontStyle.BOLD, -1);
      layout.endGroup();

      layout.addColumns(columns);
   }

   @Override
   public ReportPage getPage(int pageNumber)
   {
      // Becomes true once an article row is written on this page; returning null when nothing was
      // written marks the end of the report.
      boolean done = false;
      ReportPage page = newPage();
      TableBuilder table = new TableBuilder(layout);
      page.add(table);

      while (query.hasNext() && table.remainingLines() >= 1)
      {
         if (query.get("FAMILIA") != null)
         {
            // A header uses three lines and an article row must follow it, so with fewer than four
            // free lines the family moves to the next page.
            if (table.remainingLines() < 4 || (done && pageBreakPerFamily))
               break;
            table.newLine();
            table.setValue("FAMILIA", (Object) ("Familia:  " + query.get("FAMILIA") + "  :  " + query.get("NOMBRE")));
            table.newLine();
            table.newLine();
            // Moves past the header row, so the row after it is written as an article in this same
            // pass without its FAMILIA being checked.
            query.next();
         }

         ReportJob.fillQueryParams(query, columns, table);
         done = true;
         query.next();
      }

      return done ? page : null;
   }
}
