/*
 * Exports the supplier price list as flat rows with the supplier code and name repeated on every
 * row, following the query's supplier and article order. The net column uses the same discount
 * calculation as the printed page.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;

import lib.io.OutputChannel;

class SupplierPriceListRows extends RowReader 
{
  private SQLQuery query;
  final SupplierPriceListReport report;
  
  SupplierPriceListRows(SupplierPriceListReport owner, OutputChannel out, Connection cnx, DataRow p) 
    throws IOException
  {
    super(out);
    report = owner;
    query = owner.buildQuery(cnx,p);  
    addCell("Proveedor");
    addCell("Nombre proveedor");
    addCell("Artículo");
    addCell("Descripción");
    addCell("Precio");
    addCell("% Dto.");
    addCell("Neto");
    addCell("Ult. fecha");
    addCell("Referencia");
    endRow();
  }



  @Override
  public boolean nextRow() throws IOException
  {
    if ( !query.hasNext() ) return false;
    // Price and discount are read once and used both for their own cells and for the net.
    BigDecimal price = query.getBigDecimal("PRECIO");
    BigDecimal discount = query.getBigDecimal("DESCUENTO");
    addCell( query.get("PROVEEDOR"));
    addCell( query.get("P.NOMBREF"));
    addCell( query.get("ARTICULO"));
    addCell( query.get("A.NOMBRE"));
    addCell(price);
    addCell(discount);
    addCell( AmountMath.applyDiscountRate(price,discount));
    addCell( query.get("FECHA"));
    addCell( query.get("REFERENCIA"));
    endRow();
    // The cursor advances only after the row is ended, so the next call writes the following row.
    query.next();
    return true;
  }
}
