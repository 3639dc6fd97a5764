/*
 * Prints the supplier price list so that each page holds rows of only one supplier. A page starts
 * with a highlighted supplier heading and column headers, then prints article rows until the
 * supplier changes or the page is full. The cursor is shared between calls, so the next page
 * starts at the first row not yet printed.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

class SupplierPriceListPage 
  extends ReportSection2 
{
  private SQLQuery query;
  private TableBuilder table;
  private ArrayList columns;
  private Integer currentSupplier;
  final SupplierPriceListReport report;

  SupplierPriceListPage(SupplierPriceListReport owner, Rectangle area, Connection cnx, DataRow p)
  {
    super(area);
    report = owner;
    buildColumns();
    query = report.buildQuery(cnx,p);
  }
  
  private void buildColumns()  
  {
    table = new TableBuilder(getArea(),FontStyle.COMPACT);
    table.addColumn("ARTICULO", FontStyle.CODE, "Artículo", new TextFormat(15));
    table.addGap();
    table.addColumn("NOMBRE","Descripción");
    table.addGap();
    table.addColumn("PRECIO","Precio",new DecimalFormatter(8));
    table.addGap();
    table.addColumn("DESCUENTO","% Dto.",new DecimalFormatter(5,2));
    table.addGap();
    table.addColumn("NETO","Neto",new DecimalFormatter(9,2));
    table.addGap();
    table.addColumn("FECHA","Ult. fecha",new DateFormatter(true));
    table.addGap();
    table.addColumn("REFERENCIA",FontStyle.CODE, "Referencia",new TextFormat(15));
    // Captured before the heading group, so printHeaders covers only the data columns.
    columns = table.getColumns();
    table.endGroup();
    table.addColumn("RESALTADO",FontStyle.HIGHLIGHT);
    table.endGroup();
  }

  @Override
  public ReportPage getPage(int pageNum) 
  {
    ReportPage p = newPage();
    TableBuilder pageTable = new TableBuilder(table);
    p.add(pageTable);
    // Becomes true after the first row; from then on a change of supplier ends the page. For
    // example, after supplier 10's rows, a row for supplier 12 breaks the loop and the next page
    // opens with 12's heading.
    boolean matches = false;
    // The heading and headers print once per page, so a supplier that spills over gets them again
    // on the next page.
    boolean addColumns = true;
    while ( query.hasNext() && pageTable.remainingLines()>0 ) 
    {
      Integer supplier = (Integer) query.get("PROVEEDOR");
      if ( matches && currentSupplier!=null && !currentSupplier.equals(supplier) ) break;
      if ( addColumns )
      {
        addColumns = false;
        currentSupplier = supplier;
        pageTable.setValue
          ( "RESALTADO"
          , "Proveedor:    "+supplier+"    "+(String)query.get("P.NOMBREF")
          );
        // The heading line is followed by a blank line before the headers.
        pageTable.newLine();
        pageTable.newLine();
        
        // repetir columnas
        pageTable.printHeaders(columns);
      }
      BigDecimal pr = query.getBigDecimal("PRECIO");
      BigDecimal dto = query.getBigDecimal("DESCUENTO");
      pageTable.setValue("ARTICULO", query.get("ARTICULO"));
      pageTable.setValue("NOMBRE", query.get("A.NOMBRE"));
      pageTable.setValue("PRECIO", pr);
      pageTable.setValue("DESCUENTO", dto);
      // The net price comes from price and discount, computed the same way as in the row export.
      pageTable.setValue("NETO",AmountMath.applyDiscountRate(pr,dto));
      pageTable.setValue("FECHA", query.get("FECHA"));
      pageTable.setValue("REFERENCIA", query.get("REFERENCIA"));
      pageTable.newLine("ARTICULO","REFERENCIA");
      matches = true;
      query.next();
    }
    // A page with no rows returns null, which ends the report.
    return matches?p:null;    
  }
}
