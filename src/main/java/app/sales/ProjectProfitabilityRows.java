/*
 * Writes the profitability procedure's result as flat rows: a header row of 15 labels, then one
 * row per result row.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

import lib.io.OutputChannel;

class ProjectProfitabilityRows 
  extends RowReader 
{
  private SQLQuery query;
  final ProjectProfitabilityReport report;
  
  ProjectProfitabilityRows
    ( ProjectProfitabilityReport owner
    , OutputChannel out
    , Connection c
    , DataRow p
    ) throws IOException
  {
    super(out);
    report = owner;
    query = report.buildQuery(c,p);
    addCell("Proyecto");
    addCell("Nombre del proyecto");
    addCell("Fecha");
    addCell("Cliente");
    addCell("Nombre del cliente");
    addCell("Ventas materiales");
    addCell("Costes materiales");
    addCell("Ventas mano de obra");
    addCell("Costes mano de obra");
    addCell("Otras ventas");
    addCell("Otros costes");
    addCell("Total ventas");
    addCell("Total costes");
    addCell("Beneficio");
    addCell("% beneficio");
    endRow();
  }

  @Override
  public boolean nextRow() throws IOException
  {
    if ( !query.hasNext() ) return false;
    // Copies result columns 1 to 15 by position, so the header labels match only as long as the
    // procedure keeps this column order.
    for(int col = 1; col <= 15; col++)
      addCell( query.get(col));
    endRow();
    query.next();
    return true;
  }
}
