package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;

import lib.io.TableWriter;

/**
 * Streams one row per tariff line, with headers in the same order as writeRow.
 */
class SupplierPriceListRows extends RowReader 
{
  private SQLQuery query;
  final SupplierPriceListReport report;
  
  SupplierPriceListRows(SupplierPriceListReport owner, TableWriter out, Connection cnx, DataRow p) 
    throws IOException
  {
    super(out);
    report = owner;
    query = owner.buildQuery(cnx,p);  
    writeCell("Proveedor");
    writeCell("Nombre proveedor");
    writeCell("Artículo");
    writeCell("Descripción");
    writeCell("Precio");
    writeCell("% Dto.");
    writeCell("Neto");
    writeCell("Ult. fecha");
    writeCell("Referencia");
    endRow();
  }



  @Override
  public boolean writeRow() throws IOException
  {
    if ( !query.hasNext() ) return false;
    BigDecimal price = query.getBigDecimal("PRECIO");
    BigDecimal discount = query.getBigDecimal("DESCUENTO");
    writeCell( query.get("PROVEEDOR"));
    // Names are read by the aliased labels used in the select list.
    writeCell( query.get("P.NOMBREF"));
    writeCell( query.get("ARTICULO"));
    writeCell( query.get("A.NOMBRE"));
    writeCell(price);
    writeCell(discount);
    // Net is computed here from price and discount; the query does not return it.
    writeCell( AmountMath.applyDiscountRate(price,discount));
    writeCell( query.get("FECHA"));
    writeCell( query.get("REFERENCIA"));
    endRow();
    query.next();
    return true;
  }
}
