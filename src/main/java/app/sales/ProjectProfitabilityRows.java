package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

import lib.io.TableWriter;

class ProjectProfitabilityRows 
  extends RowReader 
{
  private SQLQuery query;
  final ProjectProfitabilityReport report;
  
  ProjectProfitabilityRows
    ( ProjectProfitabilityReport owner
    , TableWriter out
    , Connection c
    , DataRow p
    ) throws IOException
  {
    super(out);
    report = owner;
    query = report.buildQuery(c,p);
    // Fifteen headers; writeRow copies exactly fifteen result columns.
    writeCell("Proyecto");
    writeCell("Nombre del proyecto");
    writeCell("Fecha");
    writeCell("Cliente");
    writeCell("Nombre del cliente");
    writeCell("Ventas materiales");
    writeCell("Costes materiales");
    writeCell("Ventas mano de obra");
    writeCell("Costes mano de obra");
    writeCell("Otras ventas");
    writeCell("Otros costes");
    writeCell("Total ventas");
    writeCell("Total costes");
    writeCell("Beneficio");
    writeCell("% beneficio");
    endRow();
  }

  @Override
  public boolean writeRow() throws IOException
  {
    if ( !query.hasNext() ) return false;
    // Columns are read by position, so the procedure's first fifteen columns must follow the
    // header order.
    for(int col = 1; col <= 15; col++)
      writeCell( query.get(col));
    endRow();
    query.next();
    return true;
  }
}
