package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

import lib.io.DataWriter;

/**
 * Writes one line per article with its own code and barcode next to the client's reference and
 * barcode. The heading order matches nextRow.
 */
class ArticleBarcodeRows
    extends RowReader
{
  private SQLQuery query;


  ArticleBarcodeRows (DeclarationContext owner,
                      DataWriter out, Connection con, DataRow data)
    throws IOException
  {
    super (out);

    query = owner.createQuery (con, data);

    writeCell ("Código");
    writeCell ("C. barras");
    writeCell ("Artículo");
    writeCell ("Referencia cliente");
    writeCell ("C. barras cliente");
    endLine();
  }



  @Override
  public boolean nextRow()
    throws IOException
  {
    // The row is written before advancing; false comes only once all rows are written.
    if (!query.hasNext()) return false;

    writeCell (query.get ("ARTICULO"));
    writeCell (query.get ("A.CBARRAS"));
    writeCell (query.get ("A.NOMBRE"));
    writeCell (query.get ("REFERENCIA"));
    writeCell (query.get ("CBARRAS"));
    endLine();

    query.next();
    return true;
  }
}
