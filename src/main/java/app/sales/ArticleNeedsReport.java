/*
 * Defines the article needs report job. It creates its dialog and a five-type article
 * classification filter, and it supplies either a printable page section or a row writer for
 * streamed output. Both outputs get their rows from runQuery, which calls the stored procedure
 * INF_NCS_ARTICULOS.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import lib.io.OutputChannel;

public class ArticleNeedsReport extends ReportJob
{
   /**
    * Management parameters, passed on to build the quantity format of the printed columns.
    */
   ManagementParams owner;
   TypeFilter typeFilter;

   public ArticleNeedsReport(AppContext2 owner, ManagementParams params)
   {
      super(owner, "Informe de necesidades de artículos");
      this.owner = params;
      typeFilter = new TypeFilter(owner);
      typeFilter.setTypeCount(5);
      typeFilter.setTable("TIPOSART");
      new ArticleNeedsDialog(this);
   }

   @Override
   public ReportSection2 createPrintable(Rectangle area, Connection conn, DataRow fields)
   {
      return new ArticleNeedsPages(this, area, conn, fields);
   }
   
   @Override
   public RowReader createStreamWriter(OutputChannel stream, Connection conn, DataRow fields) throws IOException
   {
      return new ArticleNeedsRows(this, stream, conn, fields);
   }

   // Called by ArticleNeedsPages, ArticleNeedsRows
   SQLQuery runQuery(Connection conn, DataRow fields)
   {
      SQLQuery query = new SQLQuery(conn, "CALL INF_NCS_ARTICULOS (?,?,?,?,?,?,?)");
      int param = 1;
      
      // Fills placeholders 1 to 5 with dialog values by position; the loop leaves param at 6, so
      // the filter's selected and unselected types fill the sixth and seventh.
      for (; param <= 5; param++)
         query.set(param, fields.getValue(param));
      query.set(param++, typeFilter.getSelected());
      query.set(param++, typeFilter.getUnselected());
      query.run();

      return query;
   }
}
