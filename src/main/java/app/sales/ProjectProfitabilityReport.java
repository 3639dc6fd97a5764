/*
 * Project profitability report job: it creates its dialog and then, for the chosen output, builds
 * either a printed page or a row writer. Both outputs get their data from buildQuery.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import lib.io.OutputChannel;

public class ProjectProfitabilityReport 
  extends ReportJob
{
  AccountingParams helper;
  
  public ProjectProfitabilityReport(AppContext2 c, AccountingParams p)
  {
    super(c,"Informe de rentabilidad de proyectos");
    helper = p;
    // Printed pages use landscape orientation.
    setPortrait(false);
    new ProjectProfitabilityDialog(this);
  }
  
  @Override
  public ReportSection2 createPrintable
    ( Rectangle areaPortrait
    , Connection c
    , DataRow p
    ) 
  {
    return new ProjectProfitPage(this, areaPortrait, c, p);
  }
  
  @Override
  public RowReader createStreamWriter
    ( OutputChannel out
    , Connection c
    , DataRow p
    ) throws IOException
  {
    return new ProjectProfitabilityRows(this, out, c, p);
  }
  
  SQLQuery buildQuery(Connection c, DataRow p)
  {
    // The five parameters are positional; i runs from 1 to 5 in the order client, project start,
    // project end, sales start and sales end, which must match the procedure's parameter order.
    SQLQuery q = new SQLQuery(c,"CALL INF_PROYECTOS_RENTABILIDAD (?,?,?,?,?)");
    int i = 1;
    q.set(i++, p.getValue("CLIENTE"));
    q.set(i++, p.getValue("FECHAINI"));
    q.set(i++, p.getValue("FECHAFIN"));
    q.set(i++, p.getValue("VENTAINI"));
    q.set(i++, p.getValue("VENTAFIN"));
    q.run();
    return q;
  }
  
}
