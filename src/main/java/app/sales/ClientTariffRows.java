/*
 * Writes a client's tariff as rows of cells: a client title row, a header row, then one row per
 * query record. The IVAINCL and CBARRAS parameters add optional columns, and the header row and
 * every data row test the same two flags, so each cell stays under its heading.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

import lib.io.OutputChannel;

class ClientTariffRows
    extends RowReader
{
  private boolean ivaIncluded;
  private boolean showBarcode;
  private SQLQuery query;


  ClientTariffRows (ArticlePriceReport parent,
                    OutputChannel out, Connection con, DataRow data)
    throws IOException
  {
    super (out);

    // Both flags are read once, so the header and all data rows use the same column layout.
    ivaIncluded = data.getBoolean ("IVAINCL");
    showBarcode = data.getBoolean ("CBARRAS");

    query = parent.createQuery (con, data);

    // The title row holds a single cell with the client code and name.
    addCell("Cliente:   " + data.getValue ("CLIENTE") + "  :  " +
                       data.getString ("CLIENTE_NOM"));
    endRow();
    
    addCell("Familia");
    addCell("Nombre familia");
    addCell("Artículo");
    addCell("Nombre artículo");
    if (showBarcode) addCell("Cód. barras");
    addCell("Precio");
    addCell("Descuento");
    addCell("Neto");
    if (ivaIncluded) addCell("Iva incluido");
    addCell("Tarifa especial");
    endRow();
  }



  @Override
  public boolean nextRow()
    throws IOException
  {
    if (!query.hasNext()) return false;

    addCell(query.get ("FAMILIA"));
    addCell(query.get ("F.NOMBRE"));
    addCell(query.get ("ARTICULO"));
    addCell(query.get ("A.NOMBRE"));
    // The barcode cell sits between the article name and the price, as in the header row.
    if (showBarcode) addCell(query.get ("CBARRAS"));
    addCell(query.get ("PRECIO"));
    addCell(query.get ("DESCUENTO"));
    addCell(query.get ("NETO"));
    if (ivaIncluded) addCell(query.get ("IVAINCL"));
    addCell(query.get ("TARIFA"));
    endRow();

    query.next();
    return true;
  }
}
