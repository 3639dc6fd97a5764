/*
 * Lists jobs by calling a stored procedure that takes one map of criteria built from the dialog
 * parameters. The constructor opens the dialog, and createPrintable hands the parameters to
 * JobListPage, which calls queryJobs. buildCriteria turns the selected situation boxes into a code
 * string and may infer the year from the registration date range.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

import lib.util.XDate;
import lib.util.XMap;

public class JobListReport extends ReportJob 
{
  /**
   * Used only to derive a year from the registration dates.
   */
  AccountingParams dateUtil;
  ManagementParams context;
  
  public JobListReport(AppContext2 c, ManagementParams p) 
  {
    super(c, "Listado de trabajos");
    dateUtil = p.getGeneralParams();
    context = p;
    // The dialog is opened as part of building the job.
    new JobListDialog(this).open();
  }
  
  @Override
  public ReportSection2 createPrintable
    ( Rectangle area
    , Connection cnx
    , DataRow p
    ) throws SQLException
  {
    return new JobListPage(this, area, cnx, p);
  }
  
  /**
   * Calls the stored procedure with a single parameter: the map built by buildCriteria.
   */
  SQLQuery queryJobs(Connection cnx, DataRow params)
    throws SQLException
  {
    SQLQuery q;
    q = new SQLQuery(cnx, "CALL INF_TRABAJOS (?)");
    q.set(1,buildCriteria(params));
    q.run();
    return q;
  }
  
  private XMap buildCriteria(DataRow data)
    throws SQLException
  {
    XMap m = new XMap();
    StringBuilder sbSits = new StringBuilder();
    // Codes are appended in this fixed order; for example, ticking SITUACION0 and SITUACIONF gives
    // "0F".
    for(char ch : new char[]{'0','1','2','F','3'})
    {
      if ( data.getBoolean("SITUACION" + ch) ) sbSits.append(ch);
    }
    // With no situation ticked, the SQLException stops the query before the procedure is called.
    if ( sbSits.length() == 0 ) 
    {
      throw new SQLException
        ( "Se debe seleccionar al menos una situación." 
        );    
    }
    Integer year = data.getInteger("ANYO");
    XDate registered0 = data.getDate("REGINI");
    XDate registered1 = data.getDate("REGFIN");
    // sin año indicado, si el rango de registro cae en un solo año se usa ese
    if ( year == null && registered0 != null && registered1 != null )
    {
      // Both dates go through getDaysSinceOpeningTo, and only when the two results are equal is
      // that value used as ANYO.
      int year0 = dateUtil.getDaysSinceOpeningTo(registered0);
      int year1 = dateUtil.getDaysSinceOpeningTo(registered1);
      if ( year0 == year1 ) year = year0;
    }
    // ANYO stays null when no year was given and the dates did not agree or were incomplete.
    m.put("ANYO", year);
    m.put("DEPARTAMENTO", data.getValue("DEPARTAMENTO"));
    m.put("NUMERO", data.getValue("NUMERO"));
    m.put("RESPONSABLE", data.getValue("RESPONSABLE"));
    m.put("CLIENTE", data.getValue("CLIENTE"));
    m.put("PROYECTO", data.getValue("PROYECTO"));
    m.put("SITUACION", sbSits.toString());
    m.put("MOTIVANUL", data.getValue("MOTIVANUL"));
    m.put("TAREA", data.getValue("TAREA"));
    m.put("OBSERV", data.getValue("OBSERV"));
    m.put("FIRMADOS", data.getValue("FIRMADOS"));
    m.put("DETMAT", data.getValue("DETMAT"));
    m.put("DETMOB", data.getValue("DETMOB"));
    m.put("REGINI", registered0);
    m.put("REGFIN", registered1);
    m.put("FININI", data.getValue("FININI"));
    m.put("FINFIN", data.getValue("FINFIN"));
    m.put("FACINI", data.getValue("FACINI"));
    m.put("FACFIN", data.getValue("FACFIN"));
    m.put("DETINI", data.getValue("DETINI"));
    m.put("DETFIN", data.getValue("DETFIN"));
    m.put("ORDEN", data.getValue("ORDEN"));
    return m;
  }
  
  /**
   * True only when the owner has the VALORAR_INF_VENTAS permission.
   */
  final boolean hasSalesValuation()
  {
    return getOwner().hasPermission("VALORAR_INF_VENTAS");
  }
}
