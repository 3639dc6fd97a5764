/*
 * Writes the article needs result as plain rows: a header row at construction, then one row per
 * article on each nextRow call. Family header rows from the query are never written on their own.
 * Their code and name are kept in fields and repeated at the start of every article row that
 * follows.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

import lib.io.OutputChannel;

class ArticleNeedsRows extends RowReader
{
   private SQLQuery query;
   /**
    * These stay null until the first family header is read, so article rows before any header
    * carry null family cells.
    */
   private String family;
   private String familyName;

   ArticleNeedsRows(ArticleNeedsReport owner, OutputChannel stream, Connection conn, DataRow fields) throws IOException
   {
      super(stream);
      query = owner.runQuery(conn, fields);
      
      addCell("Familia");
      addCell("Nombre familia");
      addCell("Artículo");
      addCell("Nombre artículo");
      addCell("Stock");
      addCell("Pdt. servir");
      addCell("Pdt. recibir");
      addCell("Previsión");
      addCell("S. mínimo");
      addCell("Necesario");
      endRow();
   }

   @Override
   public boolean nextRow() throws IOException
   {
      // Returning false tells the caller that the result set is exhausted.
      if (!query.hasNext())
         return false;

      if (query.get("FAMILIA") != null)
      {
         family = query.getString("FAMILIA");
         familyName = query.getString("NOMBRE");
         // Skips the header so this call writes the article row that comes after it.
         query.next();
      }

      addCell(family);
      addCell(familyName);
      addCell(query.get("ARTICULO"));
      addCell(query.get("NOMBRE"));
      addCell(query.get("STOCKUNI"));
      addCell(query.get("PDTSERUNI"));
      addCell(query.get("PDTRECUNI"));
      addCell(query.get("COMPREVISION"));
      addCell(query.get("STOCKMIN"));
      addCell(query.get("NECESARIO"));
      
      endRow();
      query.next();
      return true;
   }
}
