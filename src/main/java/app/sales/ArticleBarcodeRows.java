/*
 * Writes the same article and barcode listing as rows of cells: the constructor writes one header
 * row, and each nextRow call writes one query record and advances the cursor.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

import lib.io.OutputChannel;

class ArticleBarcodeRows
    extends RowReader
{
  private SQLQuery query;


  ArticleBarcodeRows (ReportJob owner,
                      OutputChannel out, Connection con, DataRow data)
    throws IOException
  {
    super (out);

    query = owner.createQuery (con, data);

    addCell("Código");
    addCell("C. barras");
    addCell("Artículo");
    addCell("Referencia cliente");
    addCell("C. barras cliente");
    endRow();
  }



  @Override
  public boolean nextRow()
    throws IOException
  {
    // Returning false tells the caller that every record has been written.
    if (!query.hasNext()) return false;

    addCell(query.get ("ARTICULO"));
    addCell(query.get ("A.CBARRAS"));
    addCell(query.get ("A.NOMBRE"));
    addCell(query.get ("REFERENCIA"));
    addCell(query.get ("CBARRAS"));
    endRow();

    query.next();
    return true;
  }
}
