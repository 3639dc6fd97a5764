package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

import lib.io.DataWriter;

/**
 * Writes a client tariff as delimited rows: one client line, one column-heading line, then one
 * line per query row until the query runs out.
 */
class ClientTariffRows
    extends RowReader
{
  private boolean ivaIncluded;
  private boolean showBarcode;
  private SQLQuery query;


  ClientTariffRows (ArticlePriceReport parent,
                    DataWriter out, Connection con, DataRow data)
    throws IOException
  {
    super (out);

    ivaIncluded = data.getBoolean ("IVAINCL");
    showBarcode = data.getBoolean ("CBARRAS");

    query = parent.createQuery (con, data);

    writeCell ("Cliente:   " + data.get ("CLIENTE") + "  :  " +
                       data.getString ("CLIENTE_NOM"));
    endLine();
    
    writeCell ("Familia");
    writeCell ("Nombre familia");
    writeCell ("Artículo");
    writeCell ("Nombre artículo");
    // The optional barcode and VAT columns are added under the same flags in nextRow, so headings
    // and data cells stay aligned.
    if (showBarcode) writeCell ("Cód. barras");
    writeCell ("Precio");
    writeCell ("Descuento");
    writeCell ("Neto");
    if (ivaIncluded) writeCell ("Iva incluido");
    writeCell ("Tarifa especial");
    endLine();
  }



  @Override
  public boolean nextRow()
    throws IOException
  {
    // The current row is written before the query advances, so false is returned only after the
    // last row has been written.
    if (!query.hasNext()) return false;

    writeCell (query.get ("FAMILIA"));
    writeCell (query.get ("F.NOMBRE"));
    writeCell (query.get ("ARTICULO"));
    writeCell (query.get ("A.NOMBRE"));
    if (showBarcode) writeCell (query.get ("CBARRAS"));
    writeCell (query.get ("PRECIO"));
    writeCell (query.get ("DESCUENTO"));
    writeCell (query.get ("NETO"));
    if (ivaIncluded) writeCell (query.get ("IVAINCL"));
    writeCell (query.get ("TARIFA"));
    endLine();

    query.next();
    return true;
  }
}
