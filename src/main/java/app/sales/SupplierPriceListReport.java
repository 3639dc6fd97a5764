/*
 * Supplier price list job: it creates its dialog and then builds either a printed page or a row
 * writer, both fed by buildQuery. The query joins prices with article names and supplier contact
 * names, sorted by supplier and article, and can be limited to one supplier.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import lib.io.OutputChannel;

/** Listado de tarifas por artículo y proveedor */
public class SupplierPriceListReport 
  extends ReportJob
{
  AccountingParams helper; 
  
  public SupplierPriceListReport(AppContext2 c, AccountingParams p)
  {
    super(c,"Tarifas de artículos por proveedor");
    helper = p;
    new SupplierPriceListDialog(this);
  }
  
  @Override
  public ReportSection2 createPrintable
    ( Rectangle area
    , Connection cnx
    , DataRow p
    )
  {
    return new SupplierPriceListPage(this,area,cnx,p);
  }
  
  @Override
  public RowReader createStreamWriter
    ( OutputChannel out
    , Connection cnx
    , DataRow p
    ) throws IOException
  {
    return new SupplierPriceListRows(this, out, cnx, p);
  }
  
  SQLQuery buildQuery(Connection cnx, DataRow p)
  {
    // FECHA de la tarifa se muestra como última fecha
    StringBuilder sbQry = new StringBuilder();
    sbQry.append("SELECT ARTICULO,PROVEEDOR,REFERENCIA,PRECIO,DESCUENTO,");
    sbQry.append("FECHA,A.NOMBRE,P.NOMBREF ");
    sbQry.append("FROM TARIFASPRO,ARTICULOS A,CONTACTOS P ");
    sbQry.append("WHERE ARTICULO=A.CODIGO ");
    // 'P'=P.TIPO keeps only supplier contacts in the join.
    sbQry.append("AND 'P'=P.TIPO AND PROVEEDOR=P.CODIGO ");
    sbQry.append("ORDER BY PROVEEDOR,ARTICULO");
    // A filter is added only when a supplier was chosen; the appended INDEX PROVEEDOR=? clause
    // holds the only placeholder, so parameter 1 is set only in that case.
    boolean bySupplier = !p.isNull("PROVEEDOR");
    if ( bySupplier )
      sbQry.append(" INDEX PROVEEDOR=?");
    SQLQuery q = new SQLQuery(cnx, sbQry.toString());
    if ( bySupplier )
      q.set(1, p.getValue("PROVEEDOR"));
    q.run();
    return q;
  }
}
